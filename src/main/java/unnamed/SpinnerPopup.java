/*
 * Modal busy popup that animates a spinner while a background thread requests repaints. The
 * constructor sizes and centres the box by style and fits the text; paint draws one of three
 * layouts by style and advances frame each time it runs, so the animation moves at the repaint
 * rate run sets. start launches the repaint loop and stop ends it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.MainCanvas;

public class SpinnerPopup implements Runnable
{	
	String text;
	/**
	 * Animation step: 1 to count+2 for the cell row, 28 to 31 for the style 5 icon.
	 */
	private int frame=1;
	/**
	 * volatile so run sees the null written by stop and leaves its loop.
	 */
	private volatile Thread thread = null;
	public int width;
	public int height;
	public static int lineHeight;
	public static int gap=MainCanvas.lastIndex+6;
	private MainCanvas screen;
	private int x=0;
	private int y=0;
	private int baseline=0;
	public int style;
	/**
	 * count is how many 16-pixel cells fit; x0 is the left edge of that row, centred in the box.
	 */
	int count;
	int x0;
	/**
	 * Set once the style 5 strip is painted; setText clears it so the strip is drawn again.
	 */
	boolean drawn=false;
	
	public SpinnerPopup(MainCanvas screen, int style, String text)
	{
		this.screen=screen;
		this.text=text;
		this.style=style;
		
		lineHeight=MainCanvas.bufferGraphics.getFont().getHeight()+2;
		// Styles 1, 2 and 4 fill the screen above the bottom bar with a 2-pixel margin, style 5 is
		// a strip of header height, and others take 7/8 of the width and 15/16 of bottomBarY.
		if(this.style==1||this.style==2||this.style==4)
		{
			width=MainCanvas.screenWidth-4;
			height=MainCanvas.screenHeight-MainCanvas.bottomBarHeight-4;
		}
		else if(this.style==5)
		{
			frame=28;
			width=MainCanvas.screenWidth;
			height=MainCanvas.lastIndex+6;
		}
		else
		{
			width=(MainCanvas.screenWidth/8)*7;
			height=(MainCanvas.bottomBarY/16)*15;
		}
		setText(text);
		x=MainCanvas.screenWidth/2-width/2;
		y=MainCanvas.bottomBarHeight+MainCanvas.bottomBarY/2-height/2;
		baseline=y+height/2;
		
		// E.g. width 200: count = 190/16 = 11 cells, and x0 = x + (200 - 176)/2 = x + 12.
		count=(width-10)/16;
		x0=x+(width-count*16)/2;
		
	}
	
	public void setText(String s)
	{
		// Style 5 also marks the strip as stale and asks for a repaint, since while current its
		// text is drawn only once.
		if(style==5)
		{
			text=CanvasUtils.truncateWithEllipsis(s,width-12-12,MainCanvas.bufferGraphics);
			drawn=false;
			screen.requestRepaint(Integer.MAX_VALUE);
		}
		else
			text=CanvasUtils.truncateWithEllipsis(s,width-36-12,MainCanvas.bufferGraphics);
	}

	public void paint(Graphics g,boolean currentPopup)
	{
		synchronized(this)
		{
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			if(style==5)
			{
				if(currentPopup)
				{
					// While this is the current popup, strip and text are drawn once per setText;
					// only the icon at the right is redrawn each tick.
					if(!drawn)
					{
						drawn=true;
						g.setClip(0,MainCanvas.screenHeight-height,MainCanvas.screenWidth,height);
						CanvasUtils.tileBackground(g, 0,MainCanvas.screenHeight-height,MainCanvas.screenWidth,height);
						
						g.setColor(0xffffff);
						
						g.drawString(text,4,MainCanvas.screenHeight-height+1,Graphics.TOP|Graphics.LEFT);
					}
				}
				else
				{
					drawn=true;
					g.setClip(0,MainCanvas.screenHeight-height,MainCanvas.screenWidth,height);
					CanvasUtils.tileBackground(g, 0,MainCanvas.screenHeight-height,MainCanvas.screenWidth,height);
					
					g.setColor(0xffffff);
					
					g.drawString(text,4,MainCanvas.screenHeight-height+1,Graphics.TOP|Graphics.LEFT);
				}
				if(frame>31)
					frame=28;
				CanvasUtils.drawSpriteIcon(g, frame, MainCanvas.screenWidth-2-12,MainCanvas.screenHeight-MainCanvas.stripHeight/2-6-1,Graphics.TOP|Graphics.LEFT);
				frame++;
				g.setClip(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
				
			}
			else if(style==3||style==2)
			{
				if(currentPopup)
				{
					g.setClip(0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);
					CanvasUtils.tileBackground(g, 0,0,MainCanvas.screenWidth,MainCanvas.screenHeight);	
				}
				g.setClip(x-1,y-1,width+2,height+2);
				g.setColor(CanvasUtils.getIntResource(44));
				g.drawLine(x,y-1,x+width-1,y-1);
				g.fillRect(x-1,y,width+2,height);
				g.drawLine(x,y+height,x+width-1,y+height);
				
				g.setColor(CanvasUtils.getIntResource(45));
				g.fillRect(x,y,width,height);
				
				int xx=(MainCanvas.screenWidth-4-36-g.getFont().stringWidth(text)-4)/2;
				g.setColor(CanvasUtils.getIntResource(46));
				g.drawString(text,xx+4,baseline-19-gap/2,Graphics.TOP|Graphics.LEFT);
				
				g.drawImage(CanvasUtils.getImage(131), xx+g.getFont().stringWidth(text)+6,baseline-39,Graphics.TOP|Graphics.LEFT);
				drawSpinner(g,x, baseline);
			}
			else
			{

				// Styles outside 1 to 5 draw nothing.
				if(style==1||style==4)
				{
					int xx=0;
					int yy=0;
					
					if(style==4)
					{
						CanvasUtils.drawFramedBox(g, 0, 0, 2,MainCanvas.screenWidth,MainCanvas.screenHeight,false,true);
						
						g.setClip(2,2, MainCanvas.screenWidth-4,MainCanvas.screenHeight-4);
						Image m=CanvasUtils.getImage(122);
						// Image 122 ends at baseline when it fits in the upper half less 4 pixels,
						// else it starts at the top; the text follows it and the spinner sits gap
						// below the text.
						if(m.getHeight()<=MainCanvas.screenHeight/2-4)
						{
							g.drawImage(m,MainCanvas.screenWidth/2-m.getWidth()/2,baseline, Graphics.BOTTOM|Graphics.LEFT);
							yy=baseline;
						}
						else
						{
							g.drawImage(m,MainCanvas.screenWidth/2-m.getWidth()/2,2,Graphics.TOP|Graphics.LEFT);
							yy=2+m.getHeight();
						}
						xx=(MainCanvas.screenWidth-4-g.getFont().stringWidth(text)-4)/2;
						g.setColor(CanvasUtils.getIntResource(46));
						g.drawString(text,xx+4,yy,Graphics.TOP|Graphics.LEFT);
						
						yy+=gap;
						
					}
					else
					{
						CanvasUtils.drawFramedBox(g, 0, 0, 2,MainCanvas.screenWidth,MainCanvas.screenHeight,false,false);

						g.setClip(2,2, MainCanvas.screenWidth-4,MainCanvas.screenHeight-4);
						xx=(MainCanvas.screenWidth-4-36-g.getFont().stringWidth(text)-4)/2;
						g.setColor(CanvasUtils.getIntResource(46));
						g.drawString(text,xx+4,baseline-19-gap/2,Graphics.TOP|Graphics.LEFT);
						g.drawImage(CanvasUtils.getImage(131), xx+g.getFont().stringWidth(text)+6,baseline-39,Graphics.TOP|Graphics.LEFT);
						yy=baseline;
					}
					
					drawSpinner(g,x, yy);
					CanvasUtils.drawCorners(g, 0, 0, 2,MainCanvas.screenWidth,MainCanvas.screenHeight);
				}
			}
		}
	}
	
	private void drawSpinner(Graphics g,int xx, int yy)
	{
		for(int i=1;i<=count;i++)
		{
			// the three cells around the current frame are highlighted
			if(frame-2==i||frame-1==i||frame==i)
				CanvasUtils.drawSpriteIcon(g, 65+(i<frame?(i<frame-1?(i<frame-2?0:0):1):2), x0+16*(i-1),yy,Graphics.TOP|Graphics.LEFT);
			else
				CanvasUtils.drawSpriteIcon(g, 64, x0+16*(i-1),yy,Graphics.TOP|Graphics.LEFT);
		}
		
		// Resets once the trailing cell passes the last: with count 11, frames 1 to 13 show and 14
		// becomes 1.
		frame++;
		if(frame-2>count)
		{
			frame=1;
		}

	}

	public synchronized void start() {
		thread = new Thread(this);
		thread.start();
	}
	public synchronized void stop() {
		thread = null;
	}
	public void run()
	{
		Thread currentThread = Thread.currentThread();
		try
		{
		// Exits once thread no longer refers to this thread, after stop or another start; any
		// exception also ends it.
		while (currentThread==thread)
		{
			// Style 5 ticks every 500 ms, others every 150 ms; frame itself advances in paint.
			if(style==5)
				Thread.sleep(500);
			else	
				Thread.sleep(150);
			screen.requestRepaint(16);
		}
		}catch(Exception e){}
	}
}
