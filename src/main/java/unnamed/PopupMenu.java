/*
 * Holds and paints one pop-up surface, and the constructor used picks its role. The roles are a
 * bottom-anchored option menu sized from its entries (paintMenu), a scrolling panel of
 * word-wrapped text (paintPanel), a waiting dialog or bottom status strip animated by its own
 * thread (paintDialog, run), and a row list walked with moveUp and moveDown (paintList). The same
 * int fields mean different things in each role, so read a field through the constructor that set
 * it. In the menu, scrollIndex..cursor is the visible window and focusIndex the highlighted row;
 * paintList shows topIndex..scrollIndex and highlights cursor. Entries live in the items Vector,
 * and most mutators and the menu and panel painters hold its lock while touching it.
 */
package unnamed;

import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupMenu implements Runnable {
    /**
     * run keeps looping only while this field still refers to the running thread; volatile makes
     * the null written by stop visible to that thread.
     */
    private volatile Thread thread;
    private MainCanvas canvas;
    /**
     * Row height in menus and panels (font row plus 6); in a dialog it is the top y of the box
     * instead.
     */
    private int itemHeight;
    /**
     * First visible row for paintList. A menu uses it as its body height, a panel as its width,
     * and a dialog as one font row's height.
     */
    private int topIndex;
    /**
     * Height of the title band drawn above menu and panel rows.
     */
    private int titleHeight;
    /**
     * Holds ListItem rows for menus and lists, but plain wrapped String lines for a panel, which
     * paintPanel reads through toString.
     */
    public Vector items;
    public boolean titleDrawn;
    public String title;
    /**
     * Maximum menu body height (whole rows) in a menu, panel width in a panel, and x of the first
     * animation icon in a dialog.
     */
    public int listWidth;
    /**
     * Width cap for textWidth in a menu, visible text height in a panel, marked row in paintList,
     * and vertical centre of the box in a dialog.
     */
    public int contentHeight;
    /**
     * Last visible row in menus and panels, highlighted row in paintList, and number of 16-pixel
     * animation icons in a dialog.
     */
    public int cursor;
    public int scrollIndex;
    /**
     * Highlighted menu row. A panel uses it as the colour-set selector, and a dialog as the left x
     * of the box.
     */
    public int focusIndex;
    /**
     * Menu anchor y passed by the caller, -1 to mark a panel, or the dialog box width.
     */
    public int boxWidth;
    /**
     * Rows that fit at once in a menu or panel; in a dialog, the layout code (1 to 5) chosen by
     * the caller.
     */
    public int kind;
    /**
     * Room list paging (replies 701/702): complete once the page count arrived, extended when the
     * search entries are listed as well, cancelled when the list was left before it completed.
     */
    public boolean complete, extended, cancelled;
    /**
     * Current menu width, grown by measureWidth and setTitle; in a panel it is the 12-pixel inset
     * of the scroll markers, and in a dialog the animation step or strip sprite frame.
     */
    int textWidth;

    /**
     * Only clears the field; the thread is not interrupted, so run exits when its current sleep
     * ends and it rechecks the field.
     */
    public synchronized void stop() {
        thread = null;
    }

    /**
     * Puts paintList's highlight back on the marked row and builds a window around it. With
     * visibleRows 5, contentHeight 7 and 12 items, cursor becomes 7, so scrollIndex is 7 and
     * clampStart gives topIndex 3, showing rows 3..7.
     */
    public void restoreCursor()
    {
        this.cursor = this.contentHeight;
        // When the marked row fits in the first page, the window starts at row 0 and clampEnd
        // finds its end; otherwise the window is made to end on the marked row.
        if(this.cursor < PageLoader.visibleRows)
        {
            this.topIndex = 0;
            this.clampEnd();
            return;
        } else
        {
            this.scrollIndex = this.cursor;
            this.clampStart();
            return;
        }
    }

    /**
     * Moves paintList's highlight up one row, scrolling the window when the highlight is on its
     * first row. From row 0 it wraps to the last item, with the window ending there.
     */
    public void moveUp()
    {
        // Inside the window, only the highlight moves; the branch below runs only at the window's
        // top edge.
        if(this.cursor == this.topIndex)
        {
            if(this.topIndex != 0)
            {
                this.cursor--;
                this.topIndex--;
                this.clampEnd();
                return;
            }
            this.cursor = this.items.size() - 1;
            this.scrollIndex = this.items.size() - 1;
            this.clampStart();
            return;
        } else
        {
            this.cursor--;
            return;
        }
    }

    /**
     * Mirror of moveUp. At the window's bottom edge the window scrolls down one row, and from the
     * last item it wraps to row 0 with the window rebuilt from the top.
     */
    public void moveDown()
    {
        if(this.cursor == this.scrollIndex)
        {
            if(this.scrollIndex == this.items.size() - 1)
            {
                this.topIndex = 0;
                this.cursor = 0;
                this.clampEnd();
                return;
            }
            this.cursor++;
            this.scrollIndex++;
            this.clampStart();
            return;
        } else
        {
            this.cursor++;
            return;
        }
    }

    /**
     * Resets a menu to its first page with the first row focused. clampCursor runs last and
     * recomputes cursor from scrollIndex 0 and kind, so with 10 items and kind 6 the window ends
     * as 0..5 whatever the inner block did to cursor. The nested lock on the same object is
     * reentrant.
     */
    public void scrollToTop()
    {
        synchronized(this)
        {
            this.scrollIndex = 0;
            synchronized(this)
            {
                if(this.cursor >= 0)
                {
                    if(this.scrollIndex > 0)
                    {
                        this.scrollIndex = 0;
                        this.cursor--;
                    }
                } else
                {
                    this.scrollIndex++;
                    this.cursor = 0;
                }
                this.focusIndex = 0;
            }
            this.clampCursor();
        }
    }

    /**
     * Page step for a menu, keeping focus one row above the window's bottom where possible. With
     * kind 6, 10 items, window 1..6 and focus 5, the window would jump to 7..12, so it is pulled
     * back to 4..9 with focus on 9. With focus 2 in window 0..5, focus goes to 5 and the window
     * moves to 1..6.
     */
    public void pageDown()
    {
        synchronized(this.items)
        {
            // Lists shorter than kind never scroll, so the page step only moves the focus to the
            // last row.
            if(this.items.size() >= this.kind)
            {
                // Focus already at the window's second-last row, or the window already at the end:
                // jump a whole page instead of one row.
                if(this.focusIndex == this.cursor - 1 || this.focusIndex == this.items.size() - 1 || this.cursor == this.items.size() - 1)
                {
                    this.scrollIndex = this.cursor + 1;
                    this.clampCursor();
                    this.focusIndex = this.cursor - 1;
                    // The new page would run past the end, so the window is aligned to end on the
                    // last item and that item is focused.
                    if(this.scrollIndex + this.kind > this.items.size())
                    {
                        this.cursor = this.items.size() - 1;
                        this.scrollIndex = this.cursor - this.kind + 1;
                        this.focusIndex = this.items.size() - 1;
                        return;
                    }
                } else
                {
                    this.focusIndex = this.cursor;
                    this.scrollIndex++;
                    this.clampCursor();
                    return;
                }
            } else
            {
                this.focusIndex = this.items.size() - 1;
                return;
            }
        }
    }

    /**
     * Mirror of pageDown, keeping focus one row below the window's top. With kind 6, window 4..9
     * and focus 7, focus goes to 4 and the window to 3..8. A second press computes scrollIndex -2,
     * so the window is clamped to 0..5 with focus on 0.
     */
    public void pageUp()
    {
        synchronized(this.items)
        {
            if(this.items.size() >= this.kind)
            {
                if(this.focusIndex == this.scrollIndex + 1 || this.focusIndex == 0 || this.scrollIndex == 0)
                {
                    this.cursor = this.scrollIndex;
                    this.scrollIndex = this.cursor - this.kind + 1;
                    this.focusIndex = this.scrollIndex + 1;
                    if(this.scrollIndex < 0)
                    {
                        this.scrollIndex = 0;
                        this.cursor = this.kind - 1;
                        this.focusIndex = 0;
                        return;
                    }
                } else
                {
                    this.focusIndex = this.scrollIndex;
                    this.scrollIndex--;
                    this.clampCursor();
                    return;
                }
            } else
            {
                this.focusIndex = 0;
                return;
            }
        }
    }

    /**
     * Moves menu focus up one row. The window scrolls only when focus sits on its second row and
     * rows remain above, so one row of look-ahead stays visible. From row 0 it wraps to the last
     * item; with 10 items and kind 6 the window becomes 4..9.
     */
    public void selectPrevious()
    {
        synchronized(this.items)
        {
            // With zero or one entry nothing can move.
            if(this.items.size() > 1)
            {
                if(this.focusIndex != 0)
                {
                    if(this.focusIndex > this.scrollIndex + 1)
                    {
                        this.focusIndex--;
                    } else
                    if(this.focusIndex == this.scrollIndex + 1)
                        if(this.scrollIndex != 0)
                        {
                            this.scrollIndex--;
                            this.focusIndex--;
                            this.cursor--;
                        } else
                        {
                            this.focusIndex--;
                        }
                } else
                {
                    this.cursor = this.items.size() - 1;
                    this.focusIndex = this.cursor;
                    if(this.items.size() > this.kind)
                        this.scrollIndex = this.cursor - this.kind + 1;
                    else
                        this.scrollIndex = 0;
                }
            }
        }
    }

    /**
     * Moves menu focus down one row, scrolling when focus reaches the window's second-last row and
     * rows remain below. With kind 6 and window 0..5, focus 4 shifts the window to 1..6 with focus
     * 5. From the last item it wraps to the first page.
     */
    public void selectNext()
    {
        synchronized(this.items)
        {
            if(this.items.size() > 1)
            {
                if(this.focusIndex != this.items.size() - 1)
                {
                    if(this.focusIndex < this.cursor - 1)
                    {
                        this.focusIndex++;
                    } else
                    if(this.focusIndex == this.cursor - 1)
                        if(this.cursor != this.items.size() - 1)
                        {
                            this.scrollIndex++;
                            this.focusIndex++;
                            this.cursor++;
                        } else
                        {
                            this.focusIndex++;
                        }
                } else
                {
                    this.scrollIndex = 0;
                    this.focusIndex = 0;
                    this.clampCursor();
                }
            }
        }
    }

    /**
     * Appends a menu row and updates the menu's width and body height to fit it; see the comment
     * on getIconIndex for how the numbers are used.
     */
    public void addItem(int id, String label, byte type, String rightText, int iconIndex, boolean checked, String hint)
    {
        synchronized(this.items)
        {
            // The row is added before layoutItem runs because layoutItem compares the new item
            // count with kind.
            this.items.addElement(new ListItem(id, label, type, rightText, iconIndex, null, hint, checked));
            this.layoutItem(id, label, rightText, checked, hint);
            return;
        }
    }

    public void addFlaggedItem(int id, String label, byte type, String rightText, int iconIndex, boolean checked, String hint, boolean flag)
    {
        synchronized(this.items)
        {
            this.items.addElement(new ListItem(-1, label, type, null, iconIndex, null, checked, true));
            this.layoutItem(-1, label, null, checked, null);
            return;
        }
    }

    public void replaceItem(int index, int id, String label, byte type, String rightText, int iconIndex, String hint, boolean checked)
    {
        synchronized(this.items)
        {
            // measureWidth is called instead of layoutItem, because replacing a row leaves the row
            // count, and so the body height, unchanged.
            this.items.setElementAt(new ListItem(id, label, (byte)1, rightText, iconIndex, null, false), index);
            this.measureWidth(id, label, rightText, false, null);
            return;
        }
    }

    public void insertItem(int pos, int index, String label, byte type, String rightText, String hint, boolean checked, String description, boolean flag)
    {
        synchronized(this.items)
        {
            this.items.insertElementAt(new ListItem(-1, label, (byte)1, "", -1, hint, false), index);
            this.layoutItem(-1, label, null, false, null);
            return;
        }
    }

    public void addLabeledItem(String label, String hint, String rightText)
    {
        synchronized(this.items)
        {
            this.items.addElement(new ListItem(-1, label, (byte)1, rightText, -1, hint, false));
            this.layoutItem(-1, label, null, false, null);
            return;
        }
    }

    public void addCheckItem(String label, String description, boolean checked)
    {
        synchronized(this.items)
        {
            this.items.addElement(new ListItem(label, description, checked));
            this.layoutItem(-1, label, null, false, null);
            return;
        }
    }

    /**
     * A null label adds no row. Vector.lastElement throws NoSuchElementException when no entry
     * precedes it.
     */
    public void addEntry(String label, String hint)
    {
        synchronized(this.items)
        {
            if(label == null)
            {
                // A null label marks the previous entry as ending a group.
                ((ListItem)this.items.lastElement()).divider = true;
            } else
            {
                this.items.addElement(new ListItem(label, hint, false));
                this.layoutItem(-1, label, null, false, null);
            }
        }
    }

    /**
     * Fills a panel: text is split into lines that fit the panel width (topIndex) less 4 pixels
     * and the 12-pixel marker inset, and each line becomes a row. The visible height and the last
     * visible row are then set from whichever is smaller, the line count or kind. With kind 8 and
     * 20 lines, 8 rows show and cursor is 7.
     */
    public void setWrappedText(String text)
    {
        synchronized(this.items)
        {
            if(text != null)
            {
                Vector lines = CanvasUtils.wrapText(text, MainCanvas.bufferGraphics.getFont(),this.topIndex - 4 - this.textWidth, " ,.;?!", 0);
                for(int i = 0; i < lines.size(); i++)
                    this.items.addElement((String)lines.elementAt(i));

                if(this.items.size() <= this.kind)
                {
                    this.contentHeight = this.items.size() * this.itemHeight;
                    this.cursor = this.items.size() - 1;
                } else
                {
                    this.contentHeight = this.kind * this.itemHeight;
                    this.cursor = this.kind - 1;
                }
            }
        }
    }

    /**
     * Widens a menu so its bold title plus 8 pixels of padding fits, never past the cap in
     * contentHeight. Once textWidth has reached the cap the title is not measured against it. With
     * a 100-pixel title and a 180 cap, textWidth rises to 108 if it was smaller.
     */
    public void setTitle(String title)
    {
        this.title = title;
        int width = 8 + MainCanvas.boldFont.stringWidth(title);
        if(this.textWidth != this.contentHeight)
        {
            if(width <= this.contentHeight)
            {
                if(width > this.textWidth)
                    this.textWidth = width;
            } else
            {
                this.textWidth = this.contentHeight;
            }
        }
    }

    /**
     * Sets the dialog's text, cut with an ellipsis to the room the layout leaves. The strip (kind
     * 5) keeps 24 pixels of margin, and the box layouts keep 48 for padding and the image drawn
     * after the text.
     */
    public void setMessage(String msg)
    {
        // A panel (made by PopupMenu(int, String), with no canvas and no box width) shows the
        // message as its text, as showMessage fills one.
        if(this.canvas == null && this.boxWidth == -1)
        {
            this.setWrappedText(msg);
            return;
        }
        if(this.kind == 5)
        {
            this.title = CanvasUtils.truncateWithEllipsis(msg, (this.boxWidth - 12) - 12, MainCanvas.bufferGraphics);
            // Clearing titleDrawn makes paintDialog redraw the strip's text on the next paint
            // instead of reusing the old one.
            this.titleDrawn = false;
            this.canvas.requestRepaint(Integer.MAX_VALUE);
        } else
        {
            this.title = CanvasUtils.truncateWithEllipsis(msg, (this.boxWidth - 36) - 12, MainCanvas.bufferGraphics);
        }
    }

    /**
     * Animation loop: requests a repaint every 500 ms for the status strip or every 150 ms for the
     * box dialogs, until stop clears the thread field. Any exception, including an interrupt
     * during sleep, ends the loop without notice.
     */
    public void run()  {
        Thread current = Thread.currentThread();
        try
        {
            while(current == thread)
            {
                if(this.kind == 5)
                {
                    Thread.sleep(500);
                } else
                {
                    Thread.sleep(150);
                }
                this.canvas.requestRepaint(0x10);
            }
        }
        catch(Exception exn) { }
    }

    /**
     * Scrolls a panel window down one line, moving both ends together; returns false without
     * change when the last line is already visible.
     */
    public boolean advance()
    {
        if(this.cursor == this.items.size() - 1)
        {
            return false;
        } else
        {
            this.scrollIndex++;
            this.cursor++;
            return true;
        }
    }

    /**
     * Sets the menu window's last visible row from its first: the last item when everything fits,
     * otherwise scrollIndex + kind - 1. Callers must set scrollIndex first.
     */
    private void clampCursor()
    {
        if(this.items.size() <= this.kind)
            this.cursor = this.items.size() - 1;
        else
            this.cursor = this.scrollIndex + this.kind - 1;
    }

    /**
     * Ends paintList's window visibleRows-1 rows after topIndex, but never past the last item.
     * With topIndex 3, visibleRows 5 and 6 items, it ends at 5 rather than 7.
     */
    private void clampEnd()
    {
        if(this.topIndex + (PageLoader.visibleRows - 1) < this.items.size() - 1)
            this.scrollIndex = this.topIndex + (PageLoader.visibleRows - 1);
        else
            this.scrollIndex = this.items.size() - 1;
    }

    /**
     * Starts paintList's window visibleRows-1 rows before scrollIndex, but never above row 0.
     */
    private void clampStart()
    {
        if(this.scrollIndex - (PageLoader.visibleRows - 1) > 0)
            this.topIndex = this.scrollIndex - (PageLoader.visibleRows - 1);
        else
            this.topIndex = 0;
    }

    /**
     * After measuring the width, the body grows by one row until the item count exceeds kind; from
     * then on it stays at the full height held in listWidth.
     */
    private void layoutItem(int id, String label, String rightText, boolean checked, String hint)
    {
        this.measureWidth(id, label, rightText, checked, hint);
        if(this.items.size() > this.kind)
            this.topIndex = this.listWidth;
        else
            this.topIndex += this.itemHeight;
    }

    /**
     * Returns false for an empty menu; otherwise returns the focused row's submenu flag.
     */
    public boolean isSelectable()
    {
        if(this.items.size() == 0)
            return false;
        else
            return this.isEnabledAt(this.focusIndex);
    }

    /**
     * Counterpart of advance: scrolls a panel window up one line, returning false when it is
     * already at the top.
     */
    public boolean scrollBack()
    {
        if(this.scrollIndex != 0)
        {
            this.scrollIndex--;
            this.cursor--;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Type 2 rows are painted in their own colour by paintMenu.
     */
    public boolean isSpecial(int index)
    {
        if(((ListItem)this.items.elementAt(index)).type == 2)
            return true;
        else
            return false;
    }

    /**
     * The same flag draws the info icon and reserves extra right padding in paintMenu.
     */
    private boolean isEnabledAt(int index)
    {
        return ((ListItem)this.items.elementAt(index)).submenu;
    }

    // A row's first number (addItem's id argument) is the sprite it shows, -1 for none; the fifth
    // is the value the menu's handler acts on (a presence code, a network, an action 100-107, ...).
    private int getIconIndex(int index)
    {
        return ((ListItem)this.items.elementAt(index)).icon;
    }

    /**
     * Returns the value stored in the row, not its position.
     */
    public int getIdAt(int index)
    {
        return ((ListItem)this.items.elementAt(index)).value;
    }

    public String getLabelAt(int index)
    {
        return ((ListItem)this.items.elementAt(index)).text;
    }

    public String getDescriptionAt(int index)
    {
        return ((ListItem)this.items.elementAt(index)).secondaryText;
    }

    public String getRightTextAt(int index)
    {
        return ((ListItem)this.items.elementAt(index)).rightText;
    }

    private String getHintAt(int index)
    {
        return ((ListItem)this.items.elementAt(index)).leftText;
    }

    PopupMenu(String title, boolean titleDrawn)
    {
        this.title = title;
        this.titleDrawn = titleDrawn;
    }

    PopupMenu(String title, int x, int boxWidth, int y, int listWidth, Vector items, int textWidth)
    {
        this.title = title;
        this.boxWidth = boxWidth;
        this.listWidth = listWidth;
        this.textWidth = textWidth;
    }

    /**
     * Captures the context's current font style, colour and font size into listWidth,
     * contentHeight and cursor.
     */
    PopupMenu(Graphics gc, String mode)
    {
        this.listWidth = gc.getFont().getStyle();
        this.title = mode;
        this.contentHeight = gc.getColor();
        this.cursor = gc.getFont().getSize();
    }

    /**
     * Each call starts a new animation thread and makes it the current one, so a thread started
     * earlier leaves its loop at its next check.
     */
    public synchronized void startThread()
    {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public int getCount()
    {
        return this.items.size();
    }

    public String getTitle()
    {
        return this.title;
    }

    // Draws a row of sprite icons with a three-frame highlight that advances on each call.
    private void drawAnimation(Graphics gc, int y)
    {
        for(int i = 1; i <= this.cursor; i++)
            if(this.textWidth - 2 == i || this.textWidth - 1 == i || this.textWidth == i)
                CanvasUtils.drawSpriteIcon(gc, this.textWidth - 2 != i ? this.textWidth - 1 != i ? 67 : 66 : 65, this.listWidth + 16 * (i - 1), y, 20);
            else
                CanvasUtils.drawSpriteIcon(gc, 64, this.listWidth + 16 * (i - 1), y, 20);

        this.textWidth++;
        if(this.textWidth - 2 > this.cursor)
            this.textWidth = 1;
    }

    /**
     * Width a menu row needs: label plus 4 pixels, or plus 20 for an icon row, plus 20 if checked.
     * Then add right text plus 8, or otherwise hint plus 20 for its box. Example: icon, 50-pixel
     * label, 30-pixel right text gives 108. textWidth only grows, up to the cap in contentHeight,
     * and measuring stops once the cap is reached.
     */
    private void measureWidth(int id, String label, String rightText, boolean checked, String hint)
    {
        if(this.textWidth < this.contentHeight)
        {
            int width;
            if(id != -1)
                width = 20 + MainCanvas.smallFont.stringWidth(label);
            else
                width = 4 + MainCanvas.smallFont.stringWidth(label);
            if(checked)
                width += 20;
            if(rightText == null)
            {
                if(hint != null)
                    width += MainCanvas.smallFont.stringWidth(hint) + 8 + 12;
            } else
            {
                width += MainCanvas.smallFont.stringWidth(rightText) + 8;
            }

            if(width <= this.contentHeight)
            {
                if(width > this.textWidth)
                    this.textWidth = width;
            } else
            {
                this.textWidth = this.contentHeight;
            }
        }
    }

    /**
     * Menu setup. Both the title band and each row are one font row plus 6 pixels tall, and the
     * width is capped at three quarters of the screen. The body may use 14/16 of bottomBarY,
     * rounded down to whole rows; that row count goes into kind. The title then sets the starting
     * width.
     */
    public PopupMenu(int cols, String title, boolean drawTitle)
    {
        this.titleHeight = MainCanvas.lastIndex + 6;
        this.itemHeight = MainCanvas.lastIndex + 6;
        this.contentHeight = (MainCanvas.screenWidth / 4) * 3;
        this.listWidth = (MainCanvas.bottomBarY / 16) * 14;
        this.kind = this.listWidth / this.itemHeight;
        this.listWidth = this.kind * this.itemHeight;
        this.items = new Vector();
        this.boxWidth = cols;
        this.setTitle(title);
    }

    /**
     * Panel setup: the -1 box width marks panel mode for setMessage. The width is 7/8 of the
     * screen, and kind is one row fewer than fit in 14/16 of bottomBarY. The index argument
     * chooses the colour set in paintPanel, where 2 selects the alternate set.
     */
    public PopupMenu(int index, String items)
    {
        this.boxWidth = -1;
        this.titleHeight = MainCanvas.lastIndex + 6;
        this.itemHeight = MainCanvas.lastIndex + 6;
        this.textWidth = 12;
        this.listWidth = (MainCanvas.screenWidth / 8) * 7;
        this.kind = (MainCanvas.bottomBarY / 16) * 14 / this.itemHeight - 1;
        this.items = new Vector();
        this.topIndex = this.listWidth;
        this.focusIndex = index;
        this.title = items;
    }

    /**
     * Dialog setup. Layouts 1, 2 and 4 use a near full-screen box; 5 uses a full-width strip one
     * row tall whose sprite frames start at 28; others use a box 7/8 of the screen wide. The box
     * is centred horizontally and about bottomBarHeight + bottomBarY/2 vertically. cursor counts
     * the 16-pixel icons fitting in the width less 10, and listWidth centres them: a 170-pixel box
     * gives 10 icons starting 5 pixels in.
     */
    public PopupMenu(MainCanvas parent, int x, String msg)
    {
        this.textWidth = 1;
        this.canvas = parent;
        this.title = msg;
        this.kind = x;
        this.topIndex = MainCanvas.lastIndex + 6;
        if(this.kind == 2 || this.kind == 1 || this.kind == 4)
        {
            this.boxWidth = MainCanvas.screenWidth - 4;
            this.scrollIndex = MainCanvas.screenHeight - MainCanvas.bottomBarHeight - 4;
        } else
        if(this.kind == 5)
        {
            this.textWidth = 28;
            this.boxWidth = MainCanvas.screenWidth;
            this.scrollIndex = MainCanvas.lastIndex + 6;
        } else
        {
            this.boxWidth = (MainCanvas.screenWidth / 8) * 7;
            this.scrollIndex = (MainCanvas.bottomBarY / 16) * 15;
        }
        this.focusIndex = (MainCanvas.screenWidth / 2) - this.boxWidth / 2;
        this.itemHeight = MainCanvas.bottomBarHeight + (MainCanvas.bottomBarY / 2) - this.scrollIndex / 2;
        this.contentHeight = this.itemHeight + this.scrollIndex / 2;
        this.cursor = (this.boxWidth - 10) / 16;
        this.listWidth = this.focusIndex + (this.boxWidth - (this.cursor << 4)) / 2;
        // Must come last: setMessage reads boxWidth and, for the strip, the canvas set above.
        this.setMessage(msg);
    }

    /**
     * Font.getFont(64, 0, 8) is the proportional, plain, small font, and anchor 20 is TOP|LEFT.
     * Layouts other than 1 to 5 draw nothing here.
     */
    public void paintDialog(Graphics gc, boolean flag)
    {
        gc.setFont(Font.getFont(64, 0, 8));
        if(this.kind != 5)
        {
            if(this.kind == 3 || this.kind == 2)
            {
                // flag repaints the tiled background across the whole screen before the box is
                // drawn.
                if(flag)
                {
                    gc.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    CanvasUtils.tileBackground(gc, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                }
                // Colour 44 draws a one-pixel border by filling a rectangle one pixel wider on
                // each side and adding lines above and below; colour 45 then fills the inside.
                gc.setClip(this.focusIndex - 1, this.itemHeight - 1, this.boxWidth + 2, this.scrollIndex + 2);
                gc.setColor(CanvasUtils.getIntResource(44));
                gc.drawLine(this.focusIndex, this.itemHeight - 1, (this.focusIndex + this.boxWidth) - 1, this.itemHeight - 1);
                gc.fillRect(this.focusIndex - 1, this.itemHeight, this.boxWidth + 2, this.scrollIndex);
                gc.drawLine(this.focusIndex, this.itemHeight + this.scrollIndex, (this.focusIndex + this.boxWidth) - 1, this.itemHeight + this.scrollIndex);
                gc.setColor(CanvasUtils.getIntResource(45));
                gc.fillRect(this.focusIndex, this.itemHeight, this.boxWidth, this.scrollIndex);
                // Centres the title within the screen width less 4 pixels of margin on each side
                // and 36 pixels for the image drawn after it.
                int textX = (MainCanvas.screenWidth - 4 - 36 - gc.getFont().stringWidth(this.title) - 4) / 2;
                gc.setColor(CanvasUtils.getIntResource(46));
                gc.drawString(this.title, textX + 4, this.contentHeight - 19 - this.topIndex / 2, 20);
                gc.drawImage(CanvasUtils.getImage(131), (textX + gc.getFont().stringWidth(this.title)) + 6, this.contentHeight - 39, 20);
                this.drawAnimation(gc, this.contentHeight);
            } else
            if(this.kind == 1 || this.kind == 4)
            {
                int textY = this.contentHeight;
                if(this.kind == 4)
                {
                    CanvasUtils.drawFramedBox(gc, 0, 0, 2, MainCanvas.screenWidth, MainCanvas.screenHeight, false, true);
                    gc.setClip(2, 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - 4);
                    Image img = CanvasUtils.getImage(122);
                    // A tall image goes to the top with the text below it; otherwise it sits above the centre line.
                    if(img.getHeight() > MainCanvas.screenHeight / 2 - 4)
                    {
                        gc.drawImage(img, (MainCanvas.screenWidth / 2) - img.getWidth() / 2, 2, 20);
                        textY = 2 + img.getHeight();
                    } else
                    {
                        // Anchor 36 is BOTTOM|LEFT, so the image ends on the box centre line.
                        gc.drawImage(img, (MainCanvas.screenWidth / 2) - img.getWidth() / 2, this.contentHeight, 36);
                    }
                    int textX = (MainCanvas.screenWidth - 4 - gc.getFont().stringWidth(this.title) - 4) / 2 + 4;
                    gc.setColor(CanvasUtils.getIntResource(46));
                    gc.drawString(this.title, textX, textY, 20);
                    // The animation row goes one text row below the message.
                    textY += this.topIndex;
                } else
                {
                    CanvasUtils.drawFramedBox(gc, 0, 0, 2, MainCanvas.screenWidth, MainCanvas.screenHeight, false, false);
                    gc.setClip(2, 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - 4);
                    int textX = (MainCanvas.screenWidth - 4 - 36 - gc.getFont().stringWidth(this.title) - 4) / 2;
                    gc.setColor(CanvasUtils.getIntResource(46));
                    gc.drawString(this.title, textX + 4, this.contentHeight - 19 - this.topIndex / 2, 20);
                    gc.drawImage(CanvasUtils.getImage(131), (textX + gc.getFont().stringWidth(this.title)) + 6, this.contentHeight - 39, 20);
                    textY = this.contentHeight;
                }
                this.drawAnimation(gc, textY);
                CanvasUtils.drawCorners(gc, 0, 0, 2, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
        } else
        {
            // Bottom status strip: text is redrawn only when needed, the sprite frame advances every call.
            if(!flag || !this.titleDrawn)
            {
                this.titleDrawn = true;
                gc.setClip(0, MainCanvas.screenHeight - this.scrollIndex, MainCanvas.screenWidth, this.scrollIndex);
                CanvasUtils.tileBackground(gc, 0, MainCanvas.screenHeight - this.scrollIndex, MainCanvas.screenWidth, this.scrollIndex);
                gc.setColor(0xffffff);
                gc.drawString(this.title, 4, (MainCanvas.screenHeight - this.scrollIndex) + 1, 20);
            }
            if(this.textWidth > 31)
                this.textWidth = 28;
            // The sprite sits 12 pixels from the right edge, centred on the strip height; frames
            // cycle 28..31.
            CanvasUtils.drawSpriteIcon(gc, this.textWidth, (MainCanvas.screenWidth - 2) - 12, (MainCanvas.screenHeight - MainCanvas.stripHeight / 2) - 6 - 1, 20);
            this.textWidth++;
            // Restores the full-screen clip so later painting is not confined to the strip.
            gc.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
    }

    /**
     * Paints the list window topIndex..scrollIndex right-aligned with a 4-pixel margin. The cursor
     * row uses the highlight colours (55 and 56), and the row equal to contentHeight gets sprite 1
     * in its left cell. The markers at the right show rows above (settings icon) or below (warning
     * icon), and colour 58 outlines the visible rows.
     */
    public void paintList(Graphics gc)
    {
        int height = PageLoader.visibleRows * PageLoader.itemHeight;
        int x = (MainCanvas.screenWidth - this.listWidth) - 4;
        int y;
        // When all items would fit on screen, the list is hung above the y held in boxWidth.
        // Example: boxWidth 200, rows 20, bottomBarHeight 30, visibleRows 10 gives index 9 (y 20),
        // which is moved down one row to y 40. Otherwise the window is centred vertically.
        if((this.items.size()) * PageLoader.itemHeight < MainCanvas.screenHeight)
        {
            // Step upward row by row from boxWidth, at most visibleRows rows, while staying below bottomBarHeight.
            int index = 0;
            int z = this.boxWidth - index * PageLoader.itemHeight;
            while(z >= MainCanvas.bottomBarHeight && 
                    this.boxWidth + PageLoader.visibleRows * PageLoader.itemHeight - index * PageLoader.itemHeight >= this.boxWidth)
            {
                index++;
                z = this.boxWidth - index * PageLoader.itemHeight;
            }
            y = this.boxWidth - index * PageLoader.itemHeight;
            if(y < MainCanvas.bottomBarHeight)
                y += PageLoader.itemHeight;
        } else
        {
            y = MainCanvas.screenHeight / 2 - height / 2 + 2;
        }
        int i = y;
        for(int k = this.topIndex; k <= this.scrollIndex; k++)
        {
            if(k != this.cursor)
                gc.setColor(CanvasUtils.getIntResource(54));
            else
                gc.setColor(CanvasUtils.getIntResource(55));
            gc.fillRect(x, i, this.listWidth, PageLoader.itemHeight);
            if(k != this.cursor)
                gc.setColor(CanvasUtils.getIntResource(57));
            else
                gc.setColor(CanvasUtils.getIntResource(56));
            gc.setFont(Font.getFont(64, 0, 8));
            String t = ((ListItem)this.items.elementAt(k)).text;
            // Text starts 16 pixels in, leaving the left cell for the marker sprite, and is cut to
            // fit the remaining width.
            gc.drawString(CanvasUtils.truncateWithEllipsis(t, (this.listWidth - 4) - PageLoader.itemHeight, gc), (x + 4) + 12, i, 20);
            if(k == this.contentHeight)
                CanvasUtils.drawSpriteIcon(gc, 1, (x + PageLoader.itemHeight / 2) - 6, i + (PageLoader.itemHeight - 12) / 2, 20);
            i += PageLoader.itemHeight;
        }

        if(this.topIndex != 0)
            CanvasUtils.drawSettingsIcon(gc, (MainCanvas.screenWidth - 2) - 13, y);
        if(this.scrollIndex != this.items.size() - 1)
            CanvasUtils.drawWarningIcon(gc, (MainCanvas.screenWidth - 2) - 13, i - 11);
        gc.setColor(CanvasUtils.getIntResource(58));
        gc.drawRect(x, y, this.listWidth, (this.scrollIndex - this.topIndex + 1) * PageLoader.itemHeight);
    }

    /**
     * Paints a centred panel whose width is topIndex and height the title band plus contentHeight.
     * focusIndex 2 selects colour resources 38..42 instead of 33..37. Lines scrollIndex..cursor
     * are drawn one row apart, and markers inset by textWidth show that lines lie above or below.
     * The panelWidth argument is not read.
     */
    public void paintPanel(Graphics gc, int panelWidth)
    {
        synchronized(this.items)
        {
            int x = MainCanvas.screenWidth / 2 - this.topIndex / 2;
            int y = MainCanvas.screenHeight / 2 - (this.contentHeight + this.titleHeight) / 2;
            gc.setClip(x - 1, y - 1, this.topIndex + 2, this.contentHeight + this.titleHeight + 2);
            if(this.focusIndex != 2)
                gc.setColor(CanvasUtils.getIntResource(33));
            else
                gc.setColor(CanvasUtils.getIntResource(38));
            gc.drawLine(x, y, (x + this.topIndex) - 1, y);
            gc.fillRect(x - 1, y + 1, this.topIndex + 2, this.contentHeight + this.titleHeight - 1);
            gc.drawLine(x, y + this.contentHeight + this.titleHeight, (x + this.topIndex) - 1, y + this.contentHeight + this.titleHeight);
            if(this.focusIndex != 2)
                gc.setColor(CanvasUtils.getIntResource(37));
            else
                gc.setColor(CanvasUtils.getIntResource(42));
            gc.fillRect(x, y + this.titleHeight, this.topIndex, this.contentHeight);
            gc.setFont(Font.getFont(64, 0, 8));
            if(this.focusIndex != 2)
                gc.setColor(CanvasUtils.getIntResource(34));
            else
                gc.setColor(CanvasUtils.getIntResource(39));
            // Anchor 17 is TOP|HCENTER, so the title is centred over the panel.
            gc.drawString(CanvasUtils.truncateWithEllipsis(this.title, this.topIndex - 8, gc), x + this.topIndex / 2, y + 1, 17);
            int l = y + this.titleHeight;
            int i = this.scrollIndex;
            while(i <= this.cursor) {
                gc.setFont(Font.getFont(64, 0, 8));
                String item = this.items.elementAt(i).toString();
                if(this.focusIndex != 2)
                    gc.setColor(CanvasUtils.getIntResource(35));
                else
                    gc.setColor(CanvasUtils.getIntResource(40));
                gc.drawString(item, x + 4, l, 20);
                l += this.itemHeight;
                i++;
            }
            if(this.scrollIndex > 0)
                CanvasUtils.drawSettingsIcon(gc, x + this.topIndex - this.textWidth, (MainCanvas.screenHeight / 2 - (this.contentHeight + this.titleHeight) / 2 + this.titleHeight) + 1);
            if(this.cursor < this.items.size() - 1)
                CanvasUtils.drawWarningIcon(gc, x + this.topIndex - this.textWidth, l - this.textWidth);
        }
    }

    /**
     * Paints the menu with its bottom edge yBottom pixels above the screen bottom and its left
     * edge at xLeft. Its height is the title band plus the body height in topIndex, and its width
     * is textWidth.
     */
    public void paintMenu(Graphics g, int xLeft, int yBottom)
    {
        synchronized(items)
        {
            int originY = (MainCanvas.screenHeight - this.topIndex - this.titleHeight) - yBottom;

            // Clip and fills extend one pixel past the menu on each side so colour 31 forms the
            // outer border. The line at originY + titleHeight - 1 separates the title band from
            // the rows.
            g.setClip(xLeft - 1, originY - 1, this.textWidth + 2, this.topIndex + this.titleHeight + 2);

            g.setColor(CanvasUtils.getIntResource(31));
            g.drawLine(xLeft, originY, (xLeft + this.textWidth) - 1, originY);
            g.fillRect(xLeft - 1, originY + 1, this.textWidth + 2, (this.topIndex + this.titleHeight) - 2);
            g.drawLine(xLeft, (originY + this.topIndex + this.titleHeight) - 1, (xLeft + this.textWidth) - 1, originY + this.topIndex + this.titleHeight - 1);
            g.drawLine(xLeft, (originY + this.titleHeight) - 1, (xLeft + this.textWidth) - 1, originY + this.titleHeight - 1);

            g.setColor(CanvasUtils.getIntResource(21));
            g.fillRect(xLeft, originY + 1, this.textWidth, (this.topIndex + this.titleHeight) - 2);

            g.setFont(Font.getFont(64, 1, 8));
            g.setColor(CanvasUtils.getIntResource(22));
            g.drawString(CanvasUtils.truncateWithEllipsis(this.title, this.textWidth - 8, g), xLeft + 4,
                    (originY + this.titleHeight / 2) - g.getFont().getHeight() / 2, 20);

            int itemY = originY + this.titleHeight;
            for (int index = this.scrollIndex; index <= this.cursor; index++)
            {
                g.setFont(Font.getFont(64, 0, 8));
                if (index != this.focusIndex)
                {
                    g.setColor(CanvasUtils.getIntResource(23));
                } else
                {
                    g.setColor(CanvasUtils.getIntResource(24));
                }
                g.fillRect(xLeft, itemY, this.textWidth, this.itemHeight);
                // paddingLeft totals the width taken by everything except the label, so the label
                // gets textWidth - paddingLeft. With an icon, no submenu and 30-pixel right text
                // it reaches 50. labelLeft is fixed before the right-side parts are added.
                int paddingLeft = 0;
                if(getIconIndex(index) != -1)
                {
                    CanvasUtils.drawSpriteIcon(g, getIconIndex(index), xLeft + 4, (itemY + this.itemHeight / 2) - 6, 20);
                    paddingLeft += 16;
                }
                paddingLeft += 4;
                int labelLeft = xLeft + paddingLeft;
                int paddingRight = 4;
                // Submenu rows get an info icon at the right edge, so right text and hint boxes
                // shift 12 pixels further left.
                if(isEnabledAt(index))
                {
                    paddingRight = 16;
                    paddingLeft += 12;
                    CanvasUtils.drawInfoIcon(g, (xLeft + this.textWidth) - 12, (itemY + this.itemHeight / 2) - 6);
                }
                if(getRightTextAt(index) != null)
                {
                    int rightWidth = g.getFont().stringWidth(getRightTextAt(index));
                    if(index != this.focusIndex)
                    {
                        g.setColor(CanvasUtils.getIntResource(26));
                    } else
                    {
                        g.setColor(CanvasUtils.getIntResource(25));
                    }
                    if(isSpecial(index))
                        g.setColor(CanvasUtils.getIntResource(30));
                    paddingLeft += rightWidth;
                    g.drawString(getRightTextAt(index),
                            ((xLeft + this.textWidth) - rightWidth - paddingRight) + 4,
                            (itemY + this.itemHeight / 2) - g.getFont().getHeight() / 2, 20);
                } else
                if(getHintAt(index) != null)
                {
                    if(index != this.focusIndex)
                    {
                        g.setColor(CanvasUtils.getIntResource(28));
                    } else
                    {
                        g.setColor(CanvasUtils.getIntResource(29));
                    }
                    paddingLeft += 18;
                    // The hint sits centred (anchor 17) inside a 12x12 box near the right edge.
                    g.drawRect(((xLeft + this.textWidth) - 14 - paddingRight) + 4, (itemY + this.itemHeight / 2) - 6, 12, 12);
                    g.drawString(getHintAt(index), ((xLeft + this.textWidth) - 7 - paddingRight) + 4,
                            (itemY + this.itemHeight / 2) - g.getFont().getHeight() / 2, 17);
                }
                String label = CanvasUtils.truncateWithEllipsis(getLabelAt(index), (this.textWidth - paddingLeft), g);
                if(!isSpecial(index))
                {
                    if(index == this.focusIndex)
                    {
                        g.setColor(CanvasUtils.getIntResource(25));
                    } else
                    {
                        g.setColor(CanvasUtils.getIntResource(26));
                    }
                } else
                {
                    g.setColor(CanvasUtils.getIntResource(30));
                }
                g.drawString(label, labelLeft, (itemY + this.itemHeight / 2) - g.getFont().getHeight() / 2, 20);
                // Set by addEntry(null) on the last row of a group; drawn along the row's bottom
                // edge.
                if(((ListItem)this.items.elementAt(index)).divider)
                {
                    g.setColor(CanvasUtils.getIntResource(32));
                    g.drawLine(xLeft, (itemY + this.itemHeight) - 1, (xLeft + this.textWidth) - 1, (itemY + this.itemHeight) - 1);
                }
                itemY += this.itemHeight;
            }
        }

        // Bars at the top and bottom of the body (directions 0 and 1) show that rows lie beyond
        // the window; they are drawn after the items lock is released.
        if(this.scrollIndex != 0)
            CanvasUtils.drawHeaderBar(g, xLeft, MainCanvas.screenHeight - this.topIndex - yBottom, this.textWidth, 8, 0);
        if(this.cursor != this.items.size() - 1)
            CanvasUtils.drawHeaderBar(g, xLeft, (MainCanvas.screenHeight - 8) - yBottom, this.textWidth, 8, 1);
        // Restores the full-screen clip and closes the bottom border, which the clip above did not
        // cover.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(CanvasUtils.getIntResource(31));
        g.drawLine(xLeft, (MainCanvas.screenHeight - yBottom) - 1, (xLeft + this.textWidth) - 1, (MainCanvas.screenHeight - yBottom) - 1);
    }
}
