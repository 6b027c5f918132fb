/*
 * Holds a badge's title, link and icon, or only an id, which otherwise stays -1.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Badge {
	public String title;
	public Image icon;
	public String url;
	public int id=-1;
	
	public Badge(String title, String url, Image icon){
		this.title=title;
		this.url=url;
		this.icon=icon;
	}
	public Badge(int id){
		this.id=id;
	}
}
