/*
 * Keeps a scrollable log of chat messages for one conversation and paints it on a canvas.
 * addMessage word-wraps each message into display lines, embedding colour runs as ¤number¤…¤ and
 * inline images as ±name±, and paint parses those markers back while drawing. topLine and
 * bottomLine mark an inclusive window over lines, and scrollMode picks whether paint anchors that
 * window at the top or the bottom of the view. addMessage and the scroll methods keep these fields
 * consistent as lines are added, trimmed to 50, or scrolled. The remaining accessors read fields
 * of the attached Element data.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.CanvasUtils;

public class ChatLog {
	/**
	 * Computed once when the class is first loaded from MainCanvas statics, so those screen sizes
	 * must already be set by then; later changes to them are not seen here.
	 */
	public static int viewHeight=MainCanvas.bottomBarY-4;
	public static int viewWidth=MainCanvas.screenWidth-4;
	// the wrapped message lines
	public Vector lines;
	private int lineHeight;
	/**
	 * Inclusive indices into lines. addMessage and the page methods set bottomLine-topLine to
	 * linesPerPage when there are enough lines, so the window holds one line more than fits and
	 * the clip hides part of one end, depending on scrollMode.
	 */
	public int topLine = 0;
	public int bottomLine = 0;
	/**
	 * Upper bound on stored wrapped lines; addMessage drops the oldest lines beyond it.
	 */
	private final int maxLines = 50;
	private int kind;
	public String title = null;
	private int position=0;
	public Element data=null;
	/**
	 * Values of scrollMode: SCROLL_TOP draws from topLine downward starting at the view top,
	 * SCROLL_BOTTOM draws from bottomLine upward starting at the view bottom.
	 */
	public static int SCROLL_TOP=0;
	public static int SCROLL_BOTTOM=1;
	public int scrollMode=SCROLL_TOP;
	
	private static final int wrapWidth = viewWidth-13;
	private static final int spaceWidth = MainCanvas.smallFont.stringWidth(" ");
	
	/**
	 * Static, so it is shared by every ChatLog; paint resets it before drawing and leaves it just
	 * past the last drawn line for the scroll-indicator checks.
	 */
	private static int drawY = 0;
	private MainCanvas screen;
	public static int pending=0;
	/**
	 * Set by every constructor from viewHeight / rowHeight and shared by all instances; for
	 * example a view 120 high with rows of 12 gives 10.
	 */
	public static int linesPerPage;
	
	/**
	 * Each accessor below returns null, or -1 for the int ones, when no Element is attached.
	 */
	public String getLabel()  {
            return (data != null ? data.label : null);
        }
	
	public int getId()  {
            return (data != null ? (int)data.startIndex : -1);
        }
	
	public int getPosition()  {
            return position;
        }
	
    public void setPosition(int p)  {
            position = p;
        }
	
	public int getKey() {
            return (data != null ? data.width : -1);
        }
	
	public String getName() {
            return (data != null ? data.name : null);
        }
	
	public String getHost() {
            return (data != null ? data.tag : null);
        }

	public String getAlias() {
            return (data != null ? data.alias : null);
        }
	
	public String getEmail() {
            return (data != null ? data.description : null);
        }
	
	public String getProfile() {
            return (data != null ? data.content : null);
        }
	
    /**
     * Compares value with the data field chosen by fieldId, using the same codes as
     * getDisplayValue (1 name, 4 alias, 5 tag, 6 description, 8 content). An unknown code, a null
     * argument, missing data or a null field all give false, and the match is exact and
     * case-sensitive.
     */
    public boolean matchesField(int fieldId, String value) {
        if (data == null || value == null)
            return false;
		
        String v;
		
        switch (fieldId) {
            case 1:
                v = data.name;
                return (v != null ? value.equals(v) : false);
            case 5:
                v = data.tag;
                return (v != null ? value.equals(v) : false);
            case 6:
                v = data.description;
                return (v != null ? value.equals(v) : false);
            case 4:
                v = data.alias;
                return (v != null ? value.equals(v) : false);
            case 8:
                v = data.content;
                return (v != null ? value.equals(v) : false);
            default:
                return false;
        }
    }
	
	
	public int getChatType()  {
            return kind;
        }
		
    public void setKind(int kind)   {
            this.kind = kind;
        }
	
	public void setTitle(String t)   {
            title = t;
        }

    /**
     * Returns the accessor value chosen by kind, using the codes shared with matchesField; any
     * other kind gives null.
     */
    public String getDisplayValue()  {
            switch (kind) {
                case 1: return getName();
                case 4: return getAlias();
                case 5: return getHost();
                case 6: return getEmail();
                case 8: return getProfile();
                default: break;
            }
            return null;
        }
	
	/**
	 * Starts with an empty log scrolled to the top; it also overwrites the shared static
	 * linesPerPage, which every instance then uses.
	 */
	public ChatLog(Element data, int kind, String chat_name, int loc, MainCanvas s) {
            this.data=data;
            this.kind=kind;
            this.screen = s;
            this.title=chat_name;
            this.position=loc;
            lines = new Vector();
            lineHeight = MainCanvas.rowHeight;
            ChatLog.linesPerPage = (ChatLog.viewHeight) / lineHeight;
	}
	
	/**
	 * Draws the frame, then the lines from topLine to bottomLine inclusive inside a clip of the
	 * view area, parsing the markers addMessage embedded. The lock on this instance is the same
	 * monitor the synchronized addMessage and the scroll methods use, so drawing never sees a
	 * half-updated window.
	 */
	public void paint(Graphics g) {
	    synchronized(this) {
            boolean needImages = false;
            CanvasUtils.drawFramedBox(g, 0, MainCanvas.bottomBarHeight, 2, MainCanvas.screenWidth, (MainCanvas.screenHeight - MainCanvas.bottomBarHeight), true, false);
            g.setClip(2,MainCanvas.bottomBarHeight+2,MainCanvas.screenWidth-4,viewHeight);
            if (lines.size()>0) {
                g.setFont(MainCanvas.smallFont);
                // Start index and first y depend on the anchor: top mode begins with topLine at
                // the view's top edge, bottom mode begins with bottomLine one row above the view's
                // bottom edge and walks upward.
                int i =  (scrollMode==SCROLL_TOP)? topLine: bottomLine;
                drawY = (scrollMode==SCROLL_TOP)? MainCanvas.bottomBarHeight+2: MainCanvas.bottomBarHeight+2+viewHeight-lineHeight;
                int spot = 0;
                // colour toggle state, kept across lines
                boolean colIsN = false;
                g.setColor(CanvasUtils.getIntResource(6));
                int pos = 0;
                int colour = g.getColor();
                int newpos = 5; // left margin
                while (scrollMode==SCROLL_TOP ? i <= bottomLine : i >= topLine) {
                    String line = lines.elementAt(i).toString();
                    pos=0;
                    newpos = 5; // left margin
                    spot = 0;

                    // Positions of the next colour marker and image marker; whichever comes first
                    // decides whether the text before it ends at a colour switch (next 0), an
                    // image (next 1), or runs to the line end (next 2).
                    int col = line.indexOf("\u00a4",spot);
                    int img = line.indexOf("±",spot);
                    int next;
                    String pre;
                    while (pos<line.length()) {
                        if (col<0) {
                            if (img<0) next = 2;
                            else next = 1;
                        } else {
                            if (img<0) next = 0;
                            else if (col>img) next = 1;
                            else if (img>col) next = 0;
                            else next = 2;
                        }

                        switch(next) {
                            case 0: pre = line.substring(pos,col); break;
                            case 1: pre = line.substring(pos,img); break;
                            default: pre = line.substring(pos,line.length()); break;
                        }
                        // x advances by the drawn text width so the next piece starts right after
                        // it.
                        g.drawString(pre, newpos, drawY, Graphics.TOP | Graphics.LEFT); newpos+=MainCanvas.smallFont.stringWidth(pre);
                        pos += pre.length();
                        if (next==0) {
                            // The first marker of a pair opens a colour run whose number lies up
                            // to the next marker; the following marker closes it and restores the
                            // base colour. For ¤255¤hi¤ the text before is empty, colour 255 is
                            // set, pos jumps past the second marker, hi is drawn, and the third
                            // marker resets the colour.
                            spot = col;
                            if (colIsN) {
                                colour = CanvasUtils.getIntResource(6);
                                g.setColor(colour);
                                colIsN = false;
                            } else {
                                spot = line.indexOf("\u00a4",col+1);
                                colour = Integer.parseInt(line.substring(col+1,spot));
                                g.setColor(colour);
                                colIsN = true;
                            }
                            pos = spot+1;
                        } else if (next==1) {
                            // The image name lies between this marker and the closing one; pos
                            // later skips past the closing marker.
                            int p2 = line.indexOf("±",img+1);
                            String imgName = line.substring(img+1,p2);

                            if (screen.fontSize==1) { // images enabled
                                if (screen.imageCache2.containsKey(imgName)) {
                                    ItemData sim = screen.getEmoticon(imgName);
                                    g.drawImage(sim.icon, newpos, drawY, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    // Only the first uncached image in a paint is looked up or
                                    // requested; later ones get just a placeholder box, and
                                    // needImages makes the worker wake once after drawing.
                                    if (!needImages) {
                                        needImages = true;
                                        ItemData sim = screen.getEmoticon(imgName);
                                        if (sim != null) {
                                            g.drawImage(sim.icon, newpos, drawY, Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            // placeholder box while the image is requested
                                            g.setColor(CanvasUtils.getIntResource(113));
                                            g.setStrokeStyle(Graphics.DOTTED);
                                            g.drawRect(newpos,drawY,MainCanvas.iconSize,MainCanvas.iconSize);
                                            // Restores the run colour and solid stroke after the
                                            // dotted box so the following text keeps its colour.
                                            g.setColor(colour);
                                            g.setStrokeStyle(Graphics.SOLID);
                                            screen.requestEmoticon(imgName, 1);
                                        }
                                    } else { 
                                        g.setColor(CanvasUtils.getIntResource(113));
                                        g.setStrokeStyle(Graphics.DOTTED);
                                        g.drawRect(newpos,drawY,MainCanvas.iconSize,MainCanvas.iconSize);
                                        g.setColor(colour);
                                        g.setStrokeStyle(Graphics.SOLID);
                                    }
                                }
                                // Each image takes iconSize plus one pixel, the same width
                                // addMessage reserves when wrapping.
                                newpos+=MainCanvas.iconSize+1;
                            } else { // images turned off
                                g.drawString(imgName, newpos, drawY, Graphics.TOP | Graphics.LEFT);
                                newpos+=MainCanvas.smallFont.stringWidth(imgName);
                            }
                            pos = p2+1;
                        }
                        // Re-scans from pos for both markers; once the line is consumed the inner
                        // loop ends.
                        if (pos<line.length()) {
                            img = line.indexOf("±",pos);
                            col = line.indexOf("\u00a4",pos);
                        } else break;
                    }
                    if (scrollMode==SCROLL_TOP) { drawY += lineHeight; i++; } else { drawY -= lineHeight; i--; }
                }
                // The top-right icon marks lines above: either topLine is past 0, or in bottom
                // mode the first line was drawn above the view and clipped.
                if (topLine>0 || (topLine==0&&scrollMode!=SCROLL_TOP&&drawY<MainCanvas.bottomBarHeight+2)) { CanvasUtils.drawSettingsIcon(g,MainCanvas.screenWidth-2-12,MainCanvas.bottomBarHeight+2); }
                // Likewise the bottom-right icon marks lines below, including the case where in
                // top mode the last line ran past the view's bottom edge.
                if (bottomLine<lines.size()-1 || (bottomLine==lines.size()-1&&scrollMode!=SCROLL_BOTTOM&&drawY>MainCanvas.bottomBarHeight+viewHeight+2)) { CanvasUtils.drawWarningIcon(g,MainCanvas.screenWidth-2-12,MainCanvas.screenHeight-2-12); }
            }
            CanvasUtils.drawCorners(g, 0, MainCanvas.bottomBarHeight, 2, MainCanvas.screenWidth, (MainCanvas.screenHeight - MainCanvas.bottomBarHeight));
            // Wakes the worker only after drawing so it can act on the image request made above,
            // with the result shown on a later paint.
            if (needImages)
                screen.wakeWorker();
	    }
	}
	
	
	
	/**
	 * Returns how many leading characters of what fit within width pixels in the font of g, or -1
	 * for null; the whole length is returned when it all fits. Otherwise it starts from an
	 * estimate scaled by width/possible and steps one character at a time. For example, with width
	 * 50 and an 80-pixel string the integer division gives 0, so e starts at 0 and grows until the
	 * prefix is wider than 50, then backs off one.
	 */
	public synchronized int fitCharCount(String what, int width, Graphics g) {
            if (what == null)
                return -1;
            int possible = g.getFont().stringWidth(what);
            if (possible <= width)
                return what.length();
            int e = (width / possible) * what.length();
            if (g.getFont().stringWidth(what.substring(0,e)) <= width) { // too small
                do {
                    e++; possible = g.getFont().stringWidth(what.substring(0,e));
                } while (possible <= width);
                e--;
                return e;
            } else { // too big
                do {
                    e--; possible = g.getFont().stringWidth(what.substring(0,e));
                } while (possible <= width);
                e++;
                return e;
            }
        }
	
	
	/**
	 * Wraps one message into display lines, appends them, then trims the log and adjusts the
	 * window. ct picks the nick colour resource when colN is -1; plr 6 skips the nick prefix and
	 * colours the text with colO or resource 5; otherwise colO colours the body and -1 leaves it
	 * uncoloured. A coloured line is wrapped as ¤colour¤text¤, so paint's colour toggle ends each
	 * line in the off state.
	 */
	public synchronized void addMessage(int ct, String from, String posted, String highlight, short plr, int colN, int colO) {
	    synchronized(lines) {
            if (screen.fontSize==0) {
                highlight = null; // only mark image words when images are enabled
            }
            posted = posted.trim();
            int oldSize = lines.size(); // for lines-per-page code

            /* l = start of the current line, l2 = start of the coloured part */
            int l = 0, l2 = l;
            int pos=0, newpos=0,  charCntL1 = 0;
            int colour = colO;
	
            Vector wl = new Vector();
	
            int i;
            // Replaces marker characters in the user text with spaces so typed text cannot open
            // colour or image runs that paint would parse.
            posted = posted.replace('\u00a4',' ');
            posted = posted.replace('±',' ');
	
            if (plr==(short)6) {
                if (colO!=-1) colour = colO;
                else colour = CanvasUtils.getIntResource(5);
            } else if (from != null) {
                // The nick is cut to half the wrap width and given its own colour run; charCntL1
                // counts the added characters and newpos starts at the nick's width. For a short
                // nick bob and colN 255, posted becomes ¤255¤bob: ¤ followed by the text, so
                // charCntL1 is 11.
                String nw = CanvasUtils.truncateWithEllipsis(from,(wrapWidth/2),MainCanvas.bufferGraphics);
                nw+=": ";
                int oldLength = posted.length();
                posted = "\u00a4"+Integer.toString((colN != -1) ? colN : CanvasUtils.getIntResource(ct))+"\u00a4"+nw+"\u00a4"+ posted;
                charCntL1 = posted.length()-oldLength;
                newpos = MainCanvas.smallFont.stringWidth(nw);
            }
            // mark each highlight word in the message as an image
            if (highlight != null && highlight.length() > 0) {
                // Splits the trimmed highlight list on single spaces, then scans posted and wraps
                // each occurrence of any word in image markers, skipping past the inserted word so
                // it is not matched again; a smile becomes a ±smile±.
                String trimmed = highlight.trim();
                int start = 0;
                do {
                    i = trimmed.indexOf(" ", start);
                    if (i > 0) {
                        wl.addElement(trimmed.substring(start,i));
                        start = i+1;
                    } else { wl.addElement(trimmed.substring(start,trimmed.length())); break; }
                } while (i > 0);
                for (i=0; i<posted.length(); i++)
		{
                    for (int j=0; j<wl.size(); j++) {
                        String W = wl.elementAt(j).toString();
                        if (posted.startsWith(W, i)) {
                            posted = posted.substring(0,i)+"±"+W+"±"+posted.substring(i+W.length(),posted.length());
                            i+=W.length();
                            break;
                        }
                    }
                }
            }
			
                // Wrapping starts after the nick markup, whose width is already in newpos; l2
                // marks where the body's colour run must begin on the first line.
                l2 = charCntL1;
                pos = (charCntL1==0)? pos : l2;
            // Tokens end at the next space or image marker; next uses the same 0/1/2 choice as
            // paint, with 0 here meaning a space.
            int col=posted.indexOf(" ",pos);
            int img=posted.indexOf("±",pos);
            int next;
            while (pos<posted.length()) {
                if (col<0) {
                    if (img<0) next = 2;
                    else next = 1;
                } else {
                    if (img<0) next = 0;
                    else if (col>img) next = 1;
                    else if (img>col) next = 0;
                    else next = 2;
                }
                int end = (next==0)?col:((next==1)?img:posted.length());
                if (pos<end) {
                    String portion = posted.substring(pos,end);
                    int measured = MainCanvas.smallFont.stringWidth(portion);
                    // A word that fits is added to the current line. One too wide for the rest of
                    // the line but narrow enough for a whole line closes the current line at pos
                    // and starts the next one.
                    if (newpos+measured <= wrapWidth) {
                        newpos+=measured;
                        pos += portion.length();
                    } else {
                        if (measured <= wrapWidth) {
                            // Emits the current line; a first line still holding the nick prefix
                            // keeps that prefix ahead of the body's colour run.
                            if (colour != -1) { // want to colour
                                if (l2==0) { lines.addElement("\u00a4"+Integer.toString(colour)+"\u00a4"+posted.substring(l, pos)+"\u00a4"); } else {
                                    lines.addElement(posted.substring(l,l2)+"\u00a4"+Integer.toString(colour)+"\u00a4"+posted.substring(l2, pos)+"\u00a4");
                                }
                                l2 = pos;
                            } else { lines.addElement(posted.substring(l, pos)); }
                            l = pos;
                            pos += portion.length();
                            newpos=measured;
                        } else {
                            // A word wider than wrapWidth is split: each pass fills the rest of
                            // the line with as many characters as fitCharCount allows and emits
                            // that piece, until the remainder fits and starts the next line.
                            do {
                                if (wrapWidth < newpos) {
                                    if (colour != -1) { // want to colour
                                        if (l2==0) { lines.addElement("\u00a4"+Integer.toString(colour)+"\u00a4"+posted.substring(l, pos)+"\u00a4"); } else {
                                        lines.addElement(posted.substring(l,l2)+"\u00a4"+Integer.toString(colour)+"\u00a4"+posted.substring(l2, pos)+"\u00a4");
                                        }
                                        l2 = pos;
                                    } else { lines.addElement(posted.substring(l, pos)); }
                                    l = pos;
                                    newpos = 0;
                                }
                                int charCnt = fitCharCount(posted.substring(pos,end),(wrapWidth-newpos),MainCanvas.bufferGraphics);
                                if (colour != -1) { // want to colour
                                    if (l2==0) { lines.addElement("\u00a4"+Integer.toString(colour)+"\u00a4"+posted.substring(l, pos+charCnt)+"\u00a4"); } else {
                                        lines.addElement(posted.substring(l,l2)+"\u00a4"+Integer.toString(colour)+"\u00a4"+posted.substring(l2, pos+charCnt)+"\u00a4");
                                    }
                                    l2 = pos+charCnt;
                                } else { lines.addElement(posted.substring(l, pos+charCnt)); }
                                l = pos+charCnt;
                                pos += charCnt;
                                newpos = 0;
                            } while (MainCanvas.smallFont.stringWidth(posted.substring(pos,end)) > wrapWidth);
                            newpos = MainCanvas.smallFont.stringWidth(posted.substring(pos,end));
                            l = pos; pos = end;
                        }
                    }
                }
                if (next==1) {
                    // An image takes iconSize plus one pixel; if it does not fit, the line is
                    // closed before the opening marker so the whole ±name± moves to the next line.
                    // Either way pos then jumps past the closing marker.
                    if (newpos+MainCanvas.iconSize+1 < wrapWidth) {
                        newpos+=MainCanvas.iconSize+1;
                        pos+=1;
                    } else {
                        if (colour != -1) { // want to colour
                            if (l2==0) { lines.addElement("\u00a4"+Integer.toString(colour)+"\u00a4"+posted.substring(l, pos)+"\u00a4"); } else {
                                lines.addElement(posted.substring(l,l2)+"\u00a4"+Integer.toString(colour)+"\u00a4"+posted.substring(l2, pos)+"\u00a4");
                            }
                            l2 = pos;
                        } else { lines.addElement(posted.substring(l, pos)); }
                        l = pos;
                        newpos=MainCanvas.iconSize+1;
                        pos++;
                    }
                    int asked = posted.indexOf("±",pos);
                    pos = asked+1;
                }
                if (next==0) {
		// the measured width doesn't include the space itself, so add it
                    newpos+=spaceWidth;
                    pos++;
                }
                // At the end of the text, everything from l becomes the final line, coloured the
                // same way as the other lines.
                if (next==2||pos>=posted.length()) {
                    // add the remaining text as the last line
                    if (colour != -1) {
                        if (l2==0) { lines.addElement("\u00a4"+Integer.toString(colour)+"\u00a4"+posted.substring(l, posted.length())+"\u00a4"); } else {
                            lines.addElement(posted.substring(l,l2)+"\u00a4"+Integer.toString(colour)+"\u00a4"+posted.substring(l2, posted.length())+"\u00a4");
                        }
                    } else { lines.addElement(posted.substring(l, posted.length())); }
                    break;
                }
                img=posted.indexOf("±",pos);
                col=posted.indexOf(" ",pos);
            }

			// when at the bottom, stay scrolled to the bottom;
			// otherwise keep the view on the current lines when old lines are dropped
            if ((bottomLine==oldSize-1)||oldSize == 0) {
                while (lines.size() > maxLines)  lines.removeElementAt(0);
                bottomLine=lines.size()-1;
                // Follows the tail: for example 8 lines with linesPerPage 10 give topLine -2, so
                // the view resets to 0 in top mode; 30 lines give topLine 19 and bottomLine 29 in
                // bottom mode.
                topLine=bottomLine-linesPerPage;
                if (topLine<0) {
                    topLine=0;
                    scrollMode=SCROLL_TOP;
                } else scrollMode=SCROLL_BOTTOM;
            } else {
                if (lines.size()>maxLines) {
                    // rem is the number of lines dropped; both indices shift down by it so the
                    // same lines stay in view, unless the top would fall below 0, when the view
                    // jumps to the first page.
                    int rem = lines.size()-maxLines;
                    do {
                        lines.removeElementAt(0);
                    } while (lines.size()>maxLines);
                    if (topLine-rem<0) {
                        topLine=0; bottomLine=linesPerPage; scrollMode=SCROLL_TOP;
                    } else {
                        bottomLine-=rem;
                        topLine-=rem;
                    }
                }
            }
	    }
	}
		
    /**
     * The first press in bottom mode only re-anchors to the top, bringing topLine fully into view;
     * further presses move the window up one line until topLine is 0. Returns false only for an
     * empty log.
     */
    public boolean scrollUp()
    {
        synchronized(this) {
            if (lines.size()>0) {
                if (topLine>0 && scrollMode==SCROLL_TOP) {  topLine--; bottomLine--;  }
                scrollMode=SCROLL_TOP;
                return true;
            }
        }
        return false;
    }
		
    /**
     * Mirror of scrollUp: in bottom mode the window moves down one line while more lines remain;
     * in either mode it then switches to bottom mode once the window's lines are as tall as the
     * view. For example 11 lines of 12 pixels give 132, which fills a 120 view.
     */
    public boolean scrollDown()
    {
        synchronized(this) {
            if (lines.size() > 0) {
                if (bottomLine<lines.size()-1 && scrollMode==SCROLL_BOTTOM) { topLine++; bottomLine++; }
                int n = 0, i = topLine;
                do {
                    n += lineHeight;
                    i++;
                } while (i <= bottomLine);
                if (n>=viewHeight) { scrollMode=SCROLL_BOTTOM; // the shown lines fill the whole view
                }
                return true;
            }
            return false;
        }
    }
		
    /**
     * Returns false when nothing changes. For example with linesPerPage 10 and topLine 25 in top
     * mode the window becomes 15 to 25; from topLine 4 it becomes 0 to 10.
     */
    public boolean pageUp()
    {
	//if the topline is 0 we're at the top, so only switch to scroll mode top
	//if scroll locked to bottom, switch to scroll mode top
	//otherwise move up one page
		
        synchronized(this) {
            if (topLine==0) {
                if (scrollMode==SCROLL_TOP) return false;
                else { scrollMode=SCROLL_TOP; return true; }
            } else {
                if (scrollMode==SCROLL_BOTTOM) { scrollMode=SCROLL_TOP; return true; }
                else {
                    if (topLine-linesPerPage<0) {
                        topLine=0; bottomLine=linesPerPage;
                    } else {
                        topLine-=linesPerPage;
                        bottomLine=topLine+linesPerPage;
                    }
                }
            }
            return true;
        }
    }
		
    /**
     * Returns false when already at the end in bottom mode or when every line fits on one page.
     * For example with 40 lines, linesPerPage 10 and bottomLine 25 in bottom mode the window
     * becomes 25 to 35; from bottomLine 33 it clamps to 29 to 39.
     */
    public boolean pageDown()
    {
	//if the bottomline is the last line, only switch to scroll mode bottom when there's more than a page
	//if scroll locked to top, switch to scroll mode bottom
	//otherwise move down one page
		
        synchronized(this) {
            if (bottomLine==lines.size()-1) {
                if (scrollMode==SCROLL_BOTTOM) return false;
                else {
                    if (lines.size()-1<linesPerPage) return false;
                    else if (lines.size()-1==linesPerPage) {
                        if (scrollMode==SCROLL_BOTTOM) return false;
                        else { scrollMode=SCROLL_BOTTOM; return true; }
                    } else { scrollMode=SCROLL_BOTTOM; return true; }
                }
            } else {
                if (scrollMode==SCROLL_TOP) { scrollMode=SCROLL_BOTTOM; return true; }
                else {
                    if (bottomLine+linesPerPage > lines.size()-1) {
                        bottomLine=lines.size()-1; topLine=bottomLine-linesPerPage;
                    } else {
                        bottomLine+=linesPerPage; topLine=bottomLine-linesPerPage;
                    }
                }
            }
            return true;
        }
    }
		
    /**
     * Returns false if already at the top in top mode. With no more lines than fit on a page,
     * bottomLine is the last index, such as 4 for 5 lines.
     */
    public boolean scrollToTop()
    {
        synchronized(this) {
            if (topLine==0 && scrollMode==SCROLL_TOP) return false;
            scrollMode=SCROLL_TOP;
            topLine=0;
            bottomLine=(lines.size()>linesPerPage)? linesPerPage : lines.size()-1;
            return true;
        }
    }
		
		
    /**
     * Returns false if already at the end in bottom mode; a log shorter than a page falls back to
     * top mode at 0 so paint still starts at the view's top edge.
     */
    public boolean scrollToBottom()
    {
        synchronized(this) {
            if (scrollMode==SCROLL_BOTTOM && bottomLine==lines.size()-1) return false;
            //do not go here if we are already

            scrollMode=SCROLL_BOTTOM;
            bottomLine=lines.size()-1;
            topLine=bottomLine-linesPerPage;
            if (topLine<0) {
                topLine=0;
                scrollMode=SCROLL_TOP;
            }
		
            return true;
        }
    }
						
}
