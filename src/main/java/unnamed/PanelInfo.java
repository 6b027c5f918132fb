/*
 * Plain record for a panel entry, filled by one of three constructors: two set a titled entry
 * whose label copies the title, one of them also setting flag, and the third sets a list entry
 * with count, kind, items and position.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class PanelInfo {

	public String subtitle;
	public String title;
	public String label;
	public Image icon;
	public int position;
	public boolean enabled;
	public int id;
	public boolean flag=false;
	public int kind;
	public int count;
	public NamedPair[] items;
	
	
	public PanelInfo(boolean enabled, String title, int index, String subtitle) 
	{
		this.enabled=enabled;
		this.title=title;
		this.id=index;
		this.subtitle=subtitle;
		this.label=this.title;
	}
	public PanelInfo(boolean enabled,boolean calculateSubtitle, String title, int index, String subtitle) 
	{
		this.enabled=enabled;
		this.title=title;
		this.id=index;
		this.subtitle=subtitle;
		
		this.flag=calculateSubtitle;
		this.label=this.title;
	}	
	
	/**
	 * Leaves title, subtitle and label null.
	 */
	public PanelInfo(boolean enabled, int index, int count, int kind, NamedPair[] items, boolean calculateHotspots, int position) 
	{
		this.enabled=enabled;
		this.id=index;
		this.count=count;
		this.items=items;
		this.flag=calculateHotspots;
		this.position=position;
		this.kind=kind; 
	}
}
