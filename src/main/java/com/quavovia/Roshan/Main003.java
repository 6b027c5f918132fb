package com.quavovia.Roshan;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Splash canvas with a title, a footer, wrapped text and an optional timed progress bar. It
 * reports the end through listener.endBanner, either from a command or from the timeout.
 */
public final class Main003 extends Canvas implements CommandListener, Runnable {

	// -------------------------------------------------------------------
	// public members - change them to configure the banner activity
	// -------------------------------------------------------------------
	
	// the title of the banner (may be empty):
	
	public String title =						"";

	// the footer of the banner (may be empty):
	
	public String footer =						"";

	// the main text of the banner (may be empty):
	
	public String text =						"";
	
	// the alignment of lines in the text:
	// 0 - center, 1 - left, 2 - right
	
	public int justify =						0;
	
	// the banner will be displayed for this time (in seconds):
	
	public int time =							0;

	// the text of the Exit command (if empty Exit command will not be added to the Middlet):
	
	public String exitCommandName =				"";
	
	// the type of the Exit command - usually Command.EXIT:
	
	public int exitCommandType =				0;

	// the text of the Continue command (if empty Continue command will not be added to the Middlet):
	
	public String continueCommandName =			"";
	
	// the type of the Continue command - usually Command.OK:
	
	public int continueCommandType =			0;

	// the color for the background of the canvas:
	
	public int canvasColor =					0;
	
	// the color for the text of the title:

	public int titleColor =						0;
	
	// the color for the background of the title:

	public int titleBgColor =					0;
	
	// the color for the main text:

	public int textColor =						0;
	
	// the color for the background of the main text:

	public int textBgColor =					0;

	// the color for the border of the main text:
	
	public int textBorderColor =				0;
	
	// the color for the progressbar:
	
	public int progressbarColor =				0;
	
	// the color for the background of the progressbar:
	
	public int progressbarBgColor =				0;
	
	// the color for the border of the progressbar:
	
	public int progressbarBorderColor =			0;

	// end of public members -----------------------------------------------
	
	public Main003(Main004 listener) { this.listener = listener; }

	/**
	 * All public fields must be set before this call; layout is computed once from the size at
	 * this moment.
	 */
	public final void start(MIDlet midlet) {
		// create Continue command if provided:
		if (continueCommandName.length() != 0) {
			continueCommand = new Command(continueCommandName, continueCommandType, 0);
			addCommand(continueCommand);
		}
		// create Exit command if provided:
		if (exitCommandName.length() != 0) {
			exitCommand = new Command(exitCommandName, exitCommandType, 0);
			addCommand(exitCommand);
		}
		// add Continue and Exit commands to the Middlet:
		setCommandListener(this);
		// init screen size related variables:
		int sw = getWidth(), sh = getHeight();
		// bannerY is the bottom of the title strip and footerY the top of the footer strip; each
		// strip is the font height plus 2.
		bannerY = 0; footerY = sh;
		if (title.length() != 0 || footer.length() != 0) {
			titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			// if the font doesn't fit - the bold medium font is requested again:
			if (titleFont.stringWidth(title) > sw+8 || titleFont.stringWidth(footer) > sw+8)
				titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			if (title.length() != 0) bannerY += titleFont.getHeight()+2;
			if (footer.length() != 0) footerY -= titleFont.getHeight()+2;
		}
		// Without a timer the bar strip has zero height and text may reach down to the footer.
		progressbarY = footerY;
		if (time != 0) {
			// reserve area for progressbar:
			progressbarY -= 8;
			// start progressbar thread:
			progressbarThread = new Thread(this);
			progressbarThread.start();
		}
		// create text if provided:
		if (text.length() != 0) {
			// 16 is due to 8 pixels margin around text:
			int th = progressbarY-bannerY-16;
			textStrings = new Vector();
			// using medium text font:
			textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			// Tries 2/3 of the width with 20 pixels spare, medium then small font. The last
			// attempt uses the full width minus margins, and its result is kept even if the text
			// was cut off.
			if (!splitString(textFont, sw*2/3, th-20, text, textStrings)) {
				// using small text font:
				textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				// still too large:
				if (!splitString(textFont, sw*2/3, th-20, text, textStrings)) {
					// best fit in centered 8 pixel margins:
					splitString(textFont, sw-16, th, text, textStrings);
				}
			}
			// For example, 3 lines of a 15 pixel font give textHeight 45.
			int n = textStrings.size(); textHeight = n*textFont.getHeight();
			for (int i = 0; i != n; ++i) {
				int w = textFont.stringWidth((String)textStrings.elementAt(i));
				if (w > textWidth) textWidth = w;
			}
			// Centers the widest line; for sw 176 and textWidth 120, textX is 28.
			textX = (sw-textWidth)/2; textY = (th-textHeight)/2+bannerY+8;
		}
		Display.getDisplay(midlet).setCurrent(this);
	}
	
    /**
     * A clip lying wholly inside the bar strip comes from the repaint in run, so only the bar is
     * redrawn.
     */
    protected final void paint(Graphics g) {
		// if only progressbar should be repainted:
		if (time != 0) {
			int clipY = g.getClipY(), clipY2 = clipY+g.getClipHeight();
			if (clipY >= progressbarY && clipY < footerY && clipY2 >= progressbarY && clipY2 <= footerY) {
				drawProgressbar(g); return;
			}
		}
		int sw = getWidth(), sh = getHeight();
		// clear canvas:
		g.setColor(canvasColor);
		g.fillRect(0, 0, sw, sh);
		if (text.length() != 0) {
			g.setColor(textBgColor);
			// The box reaches 4 pixels beyond the text; the two outlines at 4 and 5 pixels form a
			// 2 pixel border.
			g.fillRoundRect(textX-4, textY-4, textWidth+8, textHeight+8, 6, 6);
			g.setColor(textBorderColor);
			g.drawRoundRect(textX-4, textY-4, textWidth+7, textHeight+7, 6, 6);
			g.drawRoundRect(textX-5, textY-5, textWidth+9, textHeight+9, 6, 6);
			int n = textStrings.size(), th = textFont.getHeight(), y = textY-1;
			int a, x = textX;
			switch (justify) {
				// The x anchor moves to the middle or right edge of the text block to match the
				// alignment.
				case 0 : a = Graphics.HCENTER|Graphics.TOP; x += textWidth/2; break;
				case 1 : a = Graphics.LEFT|Graphics.TOP; break;
				case 2 : a = Graphics.RIGHT|Graphics.TOP; x += textWidth; break;
				default : a = 0; break;
			}
			g.setColor(textColor); g.setFont(textFont);
			for (int i = 0; i != n; ++i, y += th) {
				g.drawString((String)textStrings.elementAt(i), x, y, a);
			}
		}
		if (title.length() != 0) {
			g.setColor(titleBgColor);
			// Same height reserved for bannerY in start; the title is drawn 1 pixel below the top.
			g.fillRect(0, 0, sw, titleFont.getHeight()+2);
			g.setColor(titleColor); g.setFont(titleFont);
			g.drawString(title, sw/2, 1, Graphics.TOP|Graphics.HCENTER);
		}
		// if determined - draw footer:
		if (footer.length() != 0) {
			// The footer reuses the title colors and font.
			g.setColor(titleBgColor);
			g.fillRect(0, footerY, sw, titleFont.getHeight()+2);
			g.setColor(titleColor); g.setFont(titleFont);
			g.drawString(footer, sw/2, footerY+1, Graphics.TOP|Graphics.HCENTER);
		}
		// if a time is set - draw progressbar:
		if (time != 0) drawProgressbar(g);
	}
	
    /**
     * The thread is stopped and joined first, so the timeout cannot also call endBanner.
     */
    public final void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) { stopProgressbar(); listener.endBanner(false); }
		else if (command == continueCommand) { stopProgressbar(); listener.endBanner(true); }
	}

	public final void run() {
		// the thread will be stopped when user selects any command
		// or when the timeout occurs:
		int elapsed = 0;
		while (!progressbarStop) {
			// An interruption only shortens this tick.
			try { Thread.sleep(100); } catch (InterruptedException e) { }
			// progressbar is updated 10 times a second:
			elapsed += 100;
			// For time 5, each 100 ms tick adds 2 percent, reaching 100 after 5000 ms.
			if ((percent = elapsed*100/(time*1000)) > 100) percent = 100;
			repaint(0, progressbarY, getWidth(), footerY-progressbarY);
			// checking again prevents the timeout action while the user
			// selects Exit or Continue command just in the moment the timeout occurs:
			if (progressbarStop) break;
			// endBanner runs on the progress thread, not the event thread.
			if (percent == 100) { listener.endBanner(true); return; }
		}
	}
	
	/**
	 * After join returns, run has exited and will call nothing more. Without a timer there is no
	 * thread to stop.
	 */
	private final void stopProgressbar() {
		if (time != 0) { progressbarStop = true; try { progressbarThread.join(); } catch (InterruptedException e) { } }
	}
	
	/**
	 * Inside an 8 pixel strip there is a 6 pixel border inset 2 pixels and a 4 pixel inner bar. At
	 * sw 176 and 50 percent the fill is 85 pixels wide.
	 */
	private final void drawProgressbar(Graphics g) {
		// clear area for progressbar:
		int sw = getWidth();
		g.setColor(canvasColor);
		g.fillRect(0, progressbarY, sw, 8);
		g.setColor(progressbarBorderColor);
		g.fillRect(2, progressbarY, sw-4, 6);
		g.setColor(progressbarBgColor);
		g.fillRect(3, progressbarY+1, sw-6, 4);
		g.setColor(progressbarColor);
		g.fillRect(3, progressbarY+1, (sw-6)*percent/100, 4);
	}
	
	/**
	 * Greedy word wrap into v, which is cleared first. The limit is height divided by font height
	 * lines. It returns false when more text remains after that many lines. A word wider than
	 * width is cut at the last character that fits.
	 */
	public static final boolean splitString(Font f, int width, int height, String s, Vector v) {
		v.removeAllElements();
		int n = height/f.getHeight(), l = s.length(), fi = 0, li, lw, wi, ww;
		char c;
		// find the end of the first word:
		for (li = 0; li != l; ++li) {
			if ((c = s.charAt(li)) == '\n' || c == ' ') break;
		}
		while ((lw = f.substringWidth(s, fi, li-fi)) > width) --li;
		// the loop ends when the whole text is placed or no more lines fit:
		for (;;) {
			// the rest of the text fits in the current line:
			if (li == l) { v.addElement(s.substring(fi, li)); return true; }
			// A newline forces a break; leading spaces on the next line are kept.
			if ((c = s.charAt(li)) == '\n') {
				// stop if the maximum number of lines is reached:
				if (v.size() == n) return false;
				v.addElement(s.substring(fi, li));
				fi = ++li;
				for (li = fi; li != l; ++li) {
					if ((c = s.charAt(li)) == '\n' || c == ' ') break;
				}
				while ((lw = f.substringWidth(s, fi, li-fi)) > width) --li;
				continue;
			}
			// ww covers the spaces before the next word too, so the gap counts toward the line
			// width.
			for (wi = li; wi != l && s.charAt(wi) == ' '; ++wi)
				;
			for (; wi != l; ++wi) {
				if ((c = s.charAt(wi)) == '\n' || c == ' ')
					break;
			}
			ww = f.substringWidth(s, li, wi-li);
			if (lw+ww > width) {
				if (v.size() == n) return false;
				v.addElement(s.substring(fi, li));
				// if li points to a space then the next line starts after it,
				// and any further spaces are skipped:
				if (s.charAt(li) != ' ') fi = li; else fi = li+1;
				for (; fi != l && s.charAt(fi) == ' '; ++fi)
					;
				for (li = fi; li != l; ++li) {
					if ((c = s.charAt(li)) == '\n' || c == ' ')
						break;
				}
				while ((lw = f.substringWidth(s, fi, li-fi)) > width) --li;
			}
			else { li = wi; lw += ww; }
		}
	}

	private Main004 listener;
	
    	private Command continueCommand = null;
	private Command exitCommand =     null;
	    
	private Font titleFont = null;
	private Font textFont =  null;
			        
	private Vector textStrings = null;
    
	private int bannerY;
	private int progressbarY;
	private int footerY;
	private int textX;
	private int textY;
	private int textWidth;
	private int textHeight;

	/**
	 * Kept within 0 to 100; written by the progress thread and read in paint.
	 */
	private int percent = 0;
	    
	private Thread progressbarThread = null;
	private boolean progressbarStop = false;

}
