/*
 * A run of text that captures the font style, size and colour of a Graphics at construction and
 * redraws itself with a proportional font of that style and size.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.CanvasUtils;

public class TextSegment 
{
	public int style=0;
	public String text;
	public int color;
	public int size;
	public int maxWidth=-1;

	TextSegment(Graphics g,String text)
	{
		this.style=g.getFont().getStyle();
		this.text=text;
		this.color=g.getColor();
		this.size=g.getFont().getSize();
		this.maxWidth=-1;
	}
	
	public void draw(Graphics g,int x,int y,boolean isLink, boolean isSelected)
	{
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,style,size));
		// Links ignore the stored colour: a filled box one pixel wider on each side, blue or a
		// resource colour when selected, under white or resource-coloured text.
		if(isLink)
		{
			if(isSelected)
				g.setColor(CanvasUtils.getIntResource(59));
			else 
				g.setColor(0x0000ff);
			
			g.fillRect(x-1,y,g.getFont().stringWidth(text)+2,g.getFont().getHeight());
			
			g.setStrokeStyle(Graphics.SOLID);
			
			if(isSelected)
				g.setColor(CanvasUtils.getIntResource(60));
			else 
				g.setColor(0xffffff);
			g.drawString(text,x,y,Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			g.setColor(color);
			g.drawString(text,x,y,Graphics.TOP|Graphics.LEFT);
			
		}	
	}
}
