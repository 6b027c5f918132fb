/*
 * Drop-down list of NamedPair items: drawItem paints the closed field showing the selected item's
 * key and records its position, and paint draws the open list anchored at that y. moveUp and
 * moveDown shift cursor inside the window firstVisible..lastVisible, wrapping at the ends;
 * markSelected commits cursor to selected and restoreSelection rebuilds the window around it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.MainCanvas;

	class ScrollList2{
		String text;
		int x,y;
		Vector items;
		int selected=0;
		/**
		 * cursor is the highlighted row while open and selected is the committed choice; the
		 * window bounds are inclusive item indices spanning at most PageLoader.visibleRows.
		 */
		int cursor=0;
		int width;
		int firstVisible=0;
		int lastVisible=0;
		int color;
		
		ScrollList2(String s, int xx, int yy, int i, int w, Vector v, int c)
		{
			text=s;
			x=xx;
			y=yy;
			selected=i;
			items=v;
			width=w;
			color=c;
		}
		
		public void drawItem(Graphics g,int xx, int yy, int w, int h, boolean selectedItem)
		{
			// Stored so paint can open the list at this field's y.
			x=xx;y=yy;
			//draw Empty box
			CanvasUtils.drawBorder(g,xx,w,yy,h,CanvasUtils.getIntResource(52),CanvasUtils.getIntResource(53));
			
			if(selectedItem)
				CanvasUtils.drawOutlineBox(g, xx, w, yy, h);

			//draw right icon
			CanvasUtils.drawSpriteIcon(g, 6,w-2-12,yy+PageLoader.itemHeight/2-6+1,Graphics.TOP|Graphics.LEFT);
			
			//draw string
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(color);
			g.drawString(CanvasUtils.truncateWithEllipsis((((NamedPair)(items.elementAt(selected))).key),w-xx-4-12,g),xx+2,yy+1,Graphics.TOP|Graphics.LEFT);
		}
		
		public void paint(Graphics g)
		{
			int size=PageLoader.visibleRows*PageLoader.itemHeight;
			
			int xx=MainCanvas.screenWidth-width-4;
			int yy=0;
			int ww=xx;
			int hh=0;
			
			// A list shorter than the screen opens at the field's y, moved up whole rows until its
			// bottom is below the limit; e.g. itemHeight 20, y 200, five items, screenHeight 300,
			// bottomBarHeight 20: 300 is not below 300, so one row up gives yy 180. Longer lists
			// are centred on a visibleRows-high block.
			if(items.size()*PageLoader.itemHeight<MainCanvas.screenHeight)
			{
				// shift the list up until it ends above the bottom edge
				int count=0;
				while(y+items.size()*PageLoader.itemHeight-count*PageLoader.itemHeight>=MainCanvas.screenHeight+MainCanvas.bottomBarHeight-PageLoader.itemHeight)
					count++;
					yy=y-count*PageLoader.itemHeight;
			}			
			else
				yy=(MainCanvas.screenHeight)/2-size/2+2;
			
			// hh and startY keep the top for the frame and the upper indicator after yy advances
			// per row.
			hh=yy;
			int startY=yy;
			for(int i=firstVisible;i<=lastVisible;i++)
			{
				if(i==cursor)
					g.setColor(CanvasUtils.getIntResource(55)); 
				else
					g.setColor(CanvasUtils.getIntResource(54)); 
				g.fillRect(xx,yy,width,PageLoader.itemHeight);
				
				if(i==cursor)
					{
						g.setColor(CanvasUtils.getIntResource(56)); 
					}
			        else
			        	g.setColor(CanvasUtils.getIntResource(57));
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawString(CanvasUtils.truncateWithEllipsis(((NamedPair)items.elementAt(i)).key,width-4-PageLoader.itemHeight,g),xx+4+12,yy,Graphics.TOP|Graphics.LEFT);
				
				if(i==selected)
					CanvasUtils.drawSpriteIcon(g,1,xx+PageLoader.itemHeight/2-6,yy+(PageLoader.itemHeight-12)/2,Graphics.TOP|Graphics.LEFT);
				
				yy+=PageLoader.itemHeight;
			}
			
			System.out.println("firstVisible = "+firstVisible+" lastVisible = "+lastVisible);
			// Indicator icons show that items lie above or below the window.
			if(firstVisible!=0)
				CanvasUtils.drawSettingsIcon(g,MainCanvas.screenWidth-2-13,startY);
			if(lastVisible!=items.size()-1)
				CanvasUtils.drawWarningIcon(g,MainCanvas.screenWidth-2-13,yy-11);
			
			g.setColor(CanvasUtils.getIntResource(58));
			
			g.drawRect(ww,hh,width,(lastVisible-firstVisible+1)*PageLoader.itemHeight);
		}
		
		public void moveDown()
		{
			// At the window's bottom the window scrolls by one; at the last item the cursor wraps
			// to the first and the window restarts at 0.
			if(cursor==lastVisible)
				{
					if(lastVisible==items.size()-1)
					{
						firstVisible=0;
						cursor=0;
						clampLastFromTop();
						
					}
					else
					{cursor+=1;lastVisible+=1;
					clampTopFromLast();
					}
				}
				else
					cursor+=1;
		}
		public void moveUp()
		{
			// Mirror of moveDown: wraps from the first item to the last and places the window so
			// it ends there.
			if(cursor==firstVisible)
				{
					if(firstVisible==0)
					{
						cursor=items.size()-1;
						lastVisible=items.size()-1;
						clampTopFromLast();
						
					}
					else
					{
						cursor-=1;
						firstVisible-=1;
						clampLastFromTop();
					}
				}
				else
					cursor-=1;
		}
		
		public void markSelected() 
		{
			synchronized(this)
			{
				selected=cursor;
			}
		}
		
		public void restoreSelection()
		{
			cursor=selected;
					// A selection within the first visibleRows keeps the window at the top;
					// otherwise the selection becomes the bottom row.
					if(cursor<PageLoader.visibleRows)
					{
						firstVisible=0;
						clampLastFromTop();
						
					}
					else
					{
						lastVisible=cursor;
						clampTopFromLast();
					}
		}
		
		private void clampTopFromLast()
		{
			// firstVisible = max(0, lastVisible - visibleRows + 1); e.g. visibleRows 5 and
			// lastVisible 7 give 3.
			if((lastVisible-(PageLoader.visibleRows-1))<=0)
				firstVisible=0;
			else
				firstVisible=lastVisible-(PageLoader.visibleRows-1);
		}
		private void clampLastFromTop()
		{
			// lastVisible = min(size - 1, firstVisible + visibleRows - 1), so short lists end at
			// their last item.
			if((firstVisible+(PageLoader.visibleRows-1))>=items.size()-1)
				lastVisible=items.size()-1;
			else
				lastVisible=firstVisible+(PageLoader.visibleRows-1);
		}
	}
