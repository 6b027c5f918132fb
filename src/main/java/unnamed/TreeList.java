/*
 * Keeps a flat list of tree rows and draws a scrolling window of it: each folder is followed by a
 * block of childCount entries (children and headers carrying the folder's id), and files stand
 * alone. A set expanded flag on a folder and its block hides the block, so getNextIndex,
 * getParentIndex, both layout passes and paint step over it. Each move sets selectedIndex, then
 * layoutFromTop fills down from topIndex to find anchorIndex, or layoutFromAnchor fills up from
 * anchorIndex to find topIndex and the pixel scrollOffset of a part-shown top row. The select,
 * scroll, add, insert, remove and expand methods and paint lock the item vector, which is static.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.MainCanvas;

public class TreeList {

    /** A reference to the view that this screen uses */
    private MainCanvas screen;
    /** The height of one row */
    public int rowHeight;
    /** The current vertical scrolling offset */
    private int scrollOffset = 0;
    /** The with and height of the view in pixels */
    public static int viewHeight = MainCanvas.bottomBarY-4, viewWidth = MainCanvas.screenWidth-4;
    /** The index of the item at the bottom of the view */
    private int anchorIndex = 0;
    /** The index of the item at the top of the view */
    private int topIndex = 0;
    /** The index of the item that's selected */
    private int selectedIndex;
    /** The list of items */
    private static Vector items;
    /**
     * Background colours for the row lines of a folder or file row; the draw methods index them
     * from 0 to rowHeight-1, so they have to be built by loadGradients for the current rowHeight.
     */
    private static int[] selectedGradient;
    private static int[] normalGradient;

    /**
     * Left edge of the rows and of their gradient lines; paint sets it to 2 before drawing.
     */
    private int indentX = 0;
    /**
     * Screen y of the top row, moved up by scrollOffset so that the clip cuts off a part-shown top
     * row.
     */
    private int rowY = 0;

    /**
     * Drawn centred when the list has no items; drawHeader shows the same resource for a header
     * whose label is hidden.
     */
    public String emptyText = CanvasUtils.getStringResource(164);
    public boolean dirty = false;
    public boolean enabled = true;
    // Set by the canvas: the room-list tab was closed (its rooms are fetched again on reopening),
    // an invite waits in the list, a notice was added since the tab was last closed.
    public boolean closed = false;
    public boolean hasPending = false;
    public boolean noticePending = false;

    /**
     *  Constructor
     */
    public TreeList(MainCanvas screen) {
        this.screen = screen;
        // items is static, so every TreeList shares one vector, and constructing another one
        // replaces it for all of them.
        items = new Vector();
        selectedIndex = 0;
        // Row height is MainCanvas.lastIndex plus 6 pixels, with a floor of 13; for example, a
        // value of 5 gives 11, which is raised to 13.
        rowHeight = MainCanvas.lastIndex+6;
        if (rowHeight < 13)
        {
            rowHeight = 13;
        }
        // The gradients are sized by rowHeight, so they are built only once it is final.
        loadGradients();
    }

    public int size()
    {
        return items.size();
    }

    /**
     * Returns the live shared vector itself, so changes made through it bypass childCount and the
     * window indexes.
     */
    public Vector getItems()
    {
        return items;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Interpolates each gradient between two colour resources across rowHeight steps.
     */
    public void loadGradients()
    {
        selectedGradient = CanvasUtils.interpolateColors(CanvasUtils.getIntResource(94),CanvasUtils.getIntResource(95), rowHeight);
        normalGradient = CanvasUtils.interpolateColors(CanvasUtils.getIntResource(97),CanvasUtils.getIntResource(98), rowHeight);
    }

    public TreeNode getItem(int index)
    {
        return (TreeNode)items.elementAt(index);
    }

    /**
     * Returns the index of the row drawn just above index, or 0 at the top. Block entries with the
     * expanded flag set are not drawn, so the walk steps back over a run of them and lands on
     * their folder. For example, with a folder at 0 holding hidden entries 1 and 2 and a file at
     * 3, index 3 gives 0; if entries 1 and 2 were not hidden, it would give 2.
     */
    public int getParentIndex(int index)
    {
        if (index == 0)
        {
            return 0;
        }
        if ((getItem(index-1).kind == 2) || (getItem(index-1).kind == 3))
        {
            // on child
            while (((getItem(index-1).kind == 2) || (getItem(index-1).kind == 3)) && getItem(index-1).expanded)
            {
                // stop at folder OR collapsed child
                index = index - 1;
            }
        }
        return (index-1);
    }

    /**
     * Returns the index of the row drawn just below index, or index itself when no visible row
     * follows; callers test for that equality. A folder with its expanded flag set jumps over its
     * childCount entries. For example, in a 6-item list a folder at 1 with a hidden 3-entry block
     * gives 5, while in a 5-item list that block ends the list, so 1 is returned.
     */
    public int getNextIndex(int index)
    {
        if (index == items.size()-1)
            return index;

        if ((getItem(index).kind == 1))
        {
            int folderIndex = index;
            if (getItem(index).expanded)
            {
                index=index+getItem(index).childCount;
                if (index == items.size()-1)
                    return folderIndex;
            }
        }
        return (index+1);
    }

    /**
     * Fills the view upward from anchorIndex, moving topIndex one visible row at a time until the
     * summed heights exceed viewHeight; the excess becomes scrollOffset, so the top row is drawn
     * partly above the clip. For example, with rowHeight 13 and viewHeight 100, the eighth row
     * brings the total to 104, giving scrollOffset 4. If the climb reaches index 0 first, topIndex
     * becomes 0 and scrollOffset is left unchanged.
     */
    private void layoutFromAnchor()
    {
        int nextIndex;
        int h=0;
        
        for (int i=anchorIndex; (i>=0)&&(h<=viewHeight); i=nextIndex)
        {
            h=h+rowHeight;
            topIndex=i;
            if (h>viewHeight)
            {
                scrollOffset=h-viewHeight;
                return;
            }
            else
            {
                nextIndex=getParentIndex(i);
                // getParentIndex returns its argument only at index 0, which ends the climb.
                if (i==nextIndex)
                    break;
            }
        }
    }

    /**
     * Fills the view downward from topIndex and sets anchorIndex to the last row whose top lies
     * inside it, including a row cut off by the bottom edge. For a folder with a hidden block, i
     * jumps to the block's last entry, so anchorIndex can end there, and paint then skips the
     * block the same way. When the list ends inside the view, the last visible row becomes the
     * anchor and the method returns before the scrollOffset reset below.
     */
    private void layoutFromTop()
    {
        int h=0;

        int offset=0;
        for (int i=topIndex; (i<items.size())&&(h-scrollOffset<=viewHeight); i++)
        {
            switch (getItem(i).kind)
            {
            case 1 : // folder
                h=h+rowHeight;
                offset=getNextIndex(i);
                if (offset==i)
                {
                    // last item
                    if (h-scrollOffset<=viewHeight)
                    {
                        anchorIndex=i;
                        return;
                    }
                }
                else
                {
                    // The loop's increment then lands on getNextIndex's result.
                    i=offset-1;
                }
                break;
            default:
                h=h+rowHeight;
                break;
            }
            anchorIndex=i;
        }
        // When the selection is the top row it is shown whole, with no partial-row offset.
        if (selectedIndex==topIndex)
        {
            scrollOffset=0;
        }
    }

    /**
     * Empties the shared vector and resets the three window indexes, leaving scrollOffset as it
     * was.
     */
    public void clear()
    {
        items.removeAllElements();
        topIndex=0;
        anchorIndex=0;
        selectedIndex=0;
    }

    /**
     * Moves the selection to the last visible row and makes it the bottom of the view. Returns
     * false, with no repaint, when the list is empty or that row is already selected.
     */
    public boolean selectLast()
    {
        synchronized (items)
        {
            if (items.size() == 0)
                return false;

            int i=items.size()-1;

            // A hidden entry at the end is not a drawn row, so the walk backs up to the folder
            // that owns it.
            if (((getItem(i).kind == 3) || (getItem(i).kind == 2)) && (getItem(i).expanded))
                i = getParentIndex(i);

            if (selectedIndex == i)
                return false;
            else
            {

                // scrollOffset is zeroed first because layoutFromAnchor leaves it untouched when
                // it reaches row 0 without overflowing.
                scrollOffset=0;
                anchorIndex=i;
                selectedIndex=anchorIndex;
                layoutFromAnchor();
                screen.requestRepaint(2);
            }
            return true;
        }
    }
    
    /**
     * Selects row 0 at the top of the view and repaints; returns false only for an empty list.
     */
    public boolean selectFirst()
    {
        synchronized (items)
        {            
            if (items.size() == 0)
                return false;
            
            topIndex=0;
            selectedIndex=0;
            layoutFromTop();
            scrollOffset=0;

            screen.requestRepaint(2);
            return true;
        }
    }
    
    /**
     * Pages down. The first press moves the selection to the bottom row. A press while already
     * there makes that row the new top, lets layoutFromTop find the row a page further down,
     * selects that row and lays out upward from it so that it sits at the bottom.
     */
    public boolean selectAnchor()
    {
        synchronized (items)
        {            
            if (items.size() == 0)
                return false;
            
            if (selectedIndex != anchorIndex)
            {
                selectedIndex=anchorIndex;
                layoutFromAnchor();
            }
            else
            {
                topIndex=anchorIndex;
                selectedIndex=anchorIndex;
                layoutFromTop();
                scrollOffset=0;
                selectedIndex=anchorIndex;
                layoutFromAnchor();
            }

            screen.requestRepaint(2);
            return true;
        }
    }
    
    /**
     * Pages up, mirroring selectAnchor. The selection first moves to the top row. If it is already
     * there, the top row becomes the anchor, layoutFromAnchor finds the row a page higher, and
     * that row is selected and laid out as the new top. Returns false only when the list is empty
     * or row 0 is already selected.
     */
    public boolean scrollUp()
    {
        synchronized (items)
        {      
            if (items.size() == 0)
                return false;
            
            if (topIndex == 0)
            {
                if (selectedIndex == 0)
                    return false;
                else
                {
                    selectedIndex=topIndex;
                    layoutFromTop();
                }
            }
            else
            {
                if (selectedIndex != topIndex)
                {
                    scrollOffset=0;
                    selectedIndex=topIndex;
                    layoutFromTop();
                }
                else
                {
                    selectedIndex=topIndex;
                    anchorIndex=topIndex;
                    layoutFromAnchor();
                    // Zeroing between the two passes shows the new top row whole, instead of with
                    // the offset that layoutFromAnchor computed.
                    scrollOffset=0;
                    selectedIndex=topIndex;
                    layoutFromTop();
                }
            }
            screen.requestRepaint(2);
            return true;
        }
    }
    
    /**
     * Moves the selection to the visible row above and, if that leaves the view, makes it the top
     * with no offset; from row 0 it wraps around through selectLast.
     */
    public boolean selectParent()
    {
        synchronized (items)
        {
            if (items.size() == 0)
                return false;

            if (selectedIndex==0)
            {
                selectLast();
                return true;
            }

            int newIndex=getParentIndex(selectedIndex);

            if (newIndex == selectedIndex)
                return false; // no parent

            selectedIndex=newIndex;

            if (selectedIndex <= topIndex)
            {
                topIndex=selectedIndex;
                scrollOffset=0;
            }
            layoutFromTop();
            return true;
        }
    }
    
    /**
     * Moves the selection to the next visible row, wrapping to selectFirst after the last one. If
     * the new row fits wholly inside the current window, the view is laid out again from the same
     * top; otherwise the row becomes the anchor, so the view scrolls just far enough to show it at
     * the bottom.
     */
    public boolean selectNext()
    {
        synchronized (items)
        {            
            if (items.size() == 0)
                return false;

            int newIndex=getNextIndex(selectedIndex);

            if (newIndex == selectedIndex)
            {
                selectFirst();
                return true;
            }

            selectedIndex=newIndex;

            if (isNextVisible())
            {
                layoutFromTop();
            }
            else
            {
                anchorIndex=selectedIndex;
                layoutFromAnchor();
            }
            return true;
        }
    }
    
    /**
     * Walks the visible rows from topIndex, summing their heights until it meets selectedIndex,
     * and reports whether that row's bottom minus scrollOffset is within viewHeight. For example,
     * with rowHeight 13, viewHeight 100 and no offset, the seventh row ends at 91 and fits, while
     * the eighth ends at 104 and does not. Running out of visible rows before the selection counts
     * as visible.
     */
    private boolean isNextVisible()
    {
        int offset=0;
        int i, nextIndex;

        for (i=topIndex; i<items.size(); i=nextIndex)
        {
            offset=offset+rowHeight;
            if (selectedIndex==i)
            {
                if (offset-scrollOffset<=viewHeight)
                    return true;
                else
                    return false;
            }
            else
            {
                nextIndex=getNextIndex(i);
                if (i==nextIndex)
                    return true;
            }
        }
        return false;
    }

    /**
     *  Removes a node
     */
    public void removeNode(TreeNode node)
    {
        // The node is found with indexOfNode, so folders and files match by id and block entries
        // by id, kind and label; an unknown node changes nothing. After the removal, topIndex and
        // selectedIndex that lay after it step back one visible row, a selection past the end and
        // a top at or past the last index each drop by one, and the view is laid out again from
        // the top.
        synchronized (items)
        {

            int index = indexOfNode(node);
            if (index != -1)
            {
                // Block entries carry their folder's id, which is how indexOfId finds the folder
                // whose childCount must shrink.
                if ((node.kind == 2) || (node.kind == 3))
                {
                    int parentIndex = indexOfId(node.id);
                    getItem(parentIndex).childCount--; // reduce child count
                }
                items.removeElementAt(index);

                if (index<topIndex) // check view above current
                    topIndex=getParentIndex(topIndex);
                if (index<selectedIndex) // check view above current
                    selectedIndex=getParentIndex(selectedIndex);
                if ((selectedIndex>items.size()-1) && (selectedIndex>0)) // handle last child removal
                    selectedIndex--;
                if ((topIndex>=items.size()-1) && (topIndex>0))// handle last child removal
                    topIndex--;

                layoutFromTop();
            }
        }
    }

    /**
     *  Adds a node directly after its parent folder
     */
    public boolean insertAfter(TreeNode node, boolean reset)
    {
        // Places the entry first in the block of the folder that shares its id, copying that
        // folder's expanded flag and depth and counting it in childCount. adjustScroll then gets
        // the folder's index. Returns false with nothing changed when no folder has that id.
        synchronized (items)
        {
            
            int index = indexOfId(node.id);
            if (index != -1)
            {
                TreeNode parentNode = getItem(index);
                node.expanded = parentNode.expanded;
                node.depth = parentNode.depth;
                items.insertElementAt(node,index+1);
                parentNode.childCount++; // inc parent count
                adjustScroll(reset, index);
            }
            else
            {
                return false;
            }

            return true;
        }
    }

    /**
     *  Adds a node. Abandons and returns false if the parent of a child is not found.
     *  Returns true is success.
     */
    public boolean addNode(TreeNode node, boolean reset)
    {
        // Folders and files are appended at the end. Children and headers join the block of the
        // folder that shares their id, taking its expanded flag and depth. adjustScroll then gets
        // the new item's index, or the folder's index for a block entry.
        synchronized (items)
        {
            int index=0;
            boolean found=false;

            switch (node.kind) {
            case 1 : // folder
            case 4 : // file
                items.addElement(node);
                index=items.size()-1;
                break;
            case 2 : // child
            case 3 : // header
                index = indexOfId(node.id);
                if (index != -1)
                {
                    TreeNode folder=getItem(index);

                    node.expanded = folder.expanded;
                    node.depth = folder.depth;

                    // A header that ends the block stays last. For example, a folder at 2 with
                    // childCount 3 ends at 5: if 5 is a header, the new entry goes to 5 and the
                    // header moves to 6; otherwise the entry goes to 6.
                    if (getItem(index+folder.childCount).kind == 3)
                    {
                        items.insertElementAt(node,index+folder.childCount);
                    }
                    else
                    {
                        if (index+folder.childCount == items.size())
                        {
                            items.addElement(node);
                        }
                        else
                        {
                            items.insertElementAt(node,index+folder.childCount+1);
                        }
                    }
                    found=true;
                    folder.childCount++; // inc parent count
                }

                if (!found)
                {
                    System.out.println("Trying to add a parentless child.");
                    return false;
                }
                break;
            }
            adjustScroll(reset, index);

            return true;
        }
    }

    /**
     * Called after an insertion at or below index. Without reset, topIndex and selectedIndex move
     * on one visible row for an insertion above them, but only while the selection is the bottom
     * row. The view is then laid out from the top and, if the selection is still the anchor, from
     * the anchor as well. With reset, the given index becomes both the top and the selection.
     */
    public void adjustScroll(boolean reset, int index)
    {
        if (!reset)
        {
            if (index<topIndex) // check view above current
                if (selectedIndex==anchorIndex)
                    topIndex=getNextIndex(topIndex);
            if (index<selectedIndex) // check view above current
                if (selectedIndex==anchorIndex)
                    selectedIndex=getNextIndex(selectedIndex);
            layoutFromTop();
            if (selectedIndex==anchorIndex)
                layoutFromAnchor();
        }
        else
        {
            topIndex=index;
            selectedIndex=index;
            layoutFromTop();
        }
    }

    public void removeSubtree(short id)  // removes all but one of the folder's children
    {
        // Removes the entry right after the folder again and again. Each removeNode lowers
        // childCount and shifts the rest up, so childCount-1 passes leave only the block's former
        // last entry, which is where addNode keeps a header; for example, childCount 4 means three
        // removals. The id must belong to a folder, because the -1 that indexOfId returns
        // otherwise makes getItem throw.
        synchronized (items)
        {

            int index = indexOfId(id);
            TreeNode node=getItem(index);

            if (node.childCount>1) {
                int count = node.childCount;
                for (int i=1; i<count; i++)
                {
                    removeNode(getItem(index+1));
                }
            }
            layoutFromAnchor();
        }
    }

    /**
     *  Expands or collapses the folder at the given index
     */
    public void setExpanded(boolean expanded,int index)
    {
        // Writes the flag to the folder and to every entry of its block, keeping them equal as the
        // visible-row walks expect, then lays the view out again from the top. index must point at
        // a folder.
        synchronized (items)
        {
            getItem(index).expanded = expanded;
            int count = getItem(index).childCount;
            for (int i=1; i<=count; i++) // 0 is the root
            {
                getItem(index+i).expanded = expanded;
            }
            layoutFromTop();
        }
    }

    /**
     *  Returns the index of the given object, -1 if not found
     */
    public int indexOfNode(TreeNode node)
    {
        // Folders and files match on id alone. For a block entry, the first id match is its
        // folder, whose different kind skips the label check. The following entries then match on
        // kind, and the inner loop compares labels across that run of same-kind entries.
        int index;

        for (index=0; index<items.size(); index++)
        {
            if (getItem(index).id == node.id)
            {
                if (node.kind == 1 || node.kind == 4)
                {
                    return index;
                }
                else
                {
                    while (index<items.size() && (getItem(index).kind==node.kind))
                    {
                        if (getItem(index).label.equals(node.label))
                        {
                            return index;
                        }
                        index++;
                    }
                }
            }
        } // for loop
        return -1;
    }

    /**
     *  Returns the index of the folder with the given id, -1 if not found
     */
    public int indexOfId(short id)
    {
        // Only folders can be returned; each folder's block is jumped over using its childCount.
        TreeNode listItem;

        // assumes folder is always above child
        for (int i=0; i<items.size(); i++)
        {
            listItem=getItem(i);

            if (listItem.kind == 1)
            {
                if (listItem.id == id)
                    return i;
                else
                    i=i+listItem.childCount;
            }
        }
        return -1;
    }

    /**
     * Walks the list the same way as indexOfId, but returns the folder itself, or null when none
     * matches.
     */
    public TreeNode findItemById(int id)
    {
        TreeNode listItem;

        // assumes folder is always above child
        for (int i=0; i<items.size(); i++)
        {
            listItem=getItem(i);

            if (listItem.kind == 1)
            {
                if (listItem.id == id)
                    return listItem;
                else
                    i=i+listItem.childCount;
            }
        }
        return null;
    }

    /**
     * Returns the last entry of the folder's block, or the item right after the folder when its
     * block is empty; both branches give the same item when childCount is 1.
     */
    public TreeNode getNextSibling(short id)
    {
        int index=indexOfId(id);
        TreeNode node=getItem(index);
        if (node.childCount>1)
        {
            return getItem(index+node.childCount);
        }
        return getItem(index+1);
        
    }

    /**
     * Draws the list frame, clips to its inside, then draws rows from topIndex through
     * anchorIndex, starting scrollOffset pixels above the inner top. Returns the total height of
     * the rows drawn, which is 0 when the list is empty.
     */
    public int paint(Graphics g)
    {
        synchronized (items)
        {
            int startIndex = topIndex;

            int h=0;
            indentX=2;

            rowY=MainCanvas.bottomBarHeight+2-scrollOffset;
            CanvasUtils.drawFramedBox(g,0,MainCanvas.bottomBarHeight, 2,MainCanvas.screenWidth,MainCanvas.screenHeight-MainCanvas.bottomBarHeight,false,false); // draw listbox area
            g.setClip(2,MainCanvas.bottomBarHeight+2,MainCanvas.screenWidth-4,MainCanvas.screenHeight-MainCanvas.bottomBarHeight-4);
            rowY=MainCanvas.bottomBarHeight+2-scrollOffset;

            if (items.size() == 0)
            {
                g.setColor(CanvasUtils.getIntResource(48));
                // The text is centred horizontally, with its top half a row above the middle of
                // the area.
                g.drawString(emptyText,MainCanvas.screenWidth/2,MainCanvas.bottomBarHeight+MainCanvas.bottomBarY/2-rowHeight/2, Graphics.HCENTER|Graphics.TOP);
                return h;
            }
            

            for (int index=startIndex; index<=anchorIndex; index++)
            {
                switch (getItem(index).kind)
                {
                case 1 : // folder
                    drawFolder(indentX,rowY+h,index==selectedIndex,getItem(index),g);
                    // A folder with its expanded flag set skips its block, matching getNextIndex,
                    // so hidden entries are never drawn.
                    if ((getItem(index).childCount>0) && getItem(index).expanded)
                        index=index+getItem(index).childCount;
                    h=h+rowHeight;
                    break;
                case 2 : // child
                    drawSelectable(indentX,rowY+h,index==selectedIndex,getItem(index),g);
                    h=h+rowHeight;
                    break;
                case 3 : // header
                    drawHeader(indentX,rowY+h,index==selectedIndex,getItem(index),g);
                    h=h+rowHeight;
                    break;
                case 4 : // file
                    drawFile(indentX,rowY+h,index==selectedIndex,getItem(index),g);
                    h=h+rowHeight;
                    break;
                default :
                    break;
                }
            }

            {
                // draw scroll arrows
                int ai;

                // The bottom-corner icon is drawn when a visible row follows the anchor, or when
                // the anchor is the last row, there is no offset and the drawn rows still overflow
                // viewHeight.
                ai=getNextIndex(anchorIndex);
                if ((ai!=anchorIndex)
                        || (((ai==anchorIndex) && (scrollOffset==0)) && ((h) - scrollOffset > viewHeight)))
                    CanvasUtils.drawWarningIcon(g,MainCanvas.screenWidth-2-12,MainCanvas.screenHeight-2-12);
                
                
                // The top-corner icon is drawn whenever rows, or part of the top row, are scrolled
                // off above.
                if (topIndex != 0)
                {
                    CanvasUtils.drawSettingsIcon(g,MainCanvas.screenWidth-2-12,MainCanvas.bottomBarHeight+2);
                }
                else
                {
                    if ((topIndex==0) && (scrollOffset != 0))
                        CanvasUtils.drawSettingsIcon(g,MainCanvas.screenWidth-2-12,MainCanvas.bottomBarHeight+2);
                }
            }
            
            // The corners are drawn after the rows, so they sit on top of the row backgrounds.
            CanvasUtils.drawCorners(g,0,MainCanvas.bottomBarHeight, 2,MainCanvas.screenWidth,MainCanvas.screenHeight-MainCanvas.bottomBarHeight); // 2 pix left/right padding
            return h;
        }
    }


    /**
     * Paints one gradient line per pixel row from indentX, using the selected or the normal
     * gradient, then a frame line at the row's top and bottom. The label leaves 20 pixels for the
     * icon and gap, is truncated to fit, is bold when selected and is centred vertically; for
     * example, with rowHeight 13 and a line height of 11 its top is at y+6-5-1, which is y.
     */
    public void drawFolder(int x, int y, boolean selected, TreeNode node, Graphics g)
    {
        Object icon = null;

        int i=y;

        if (selected)
        {
            for (int loop=0; loop<rowHeight; loop++)
            {
                g.setColor(selectedGradient[loop]);
                g.drawLine(indentX,i,MainCanvas.screenWidth-4+1,i);
                i++;
            }
            g.setColor(CanvasUtils.getIntResource(96));
            g.drawLine(x,y,MainCanvas.screenWidth-4+1,y);
            g.drawLine(x,y+rowHeight-1,MainCanvas.screenWidth-4+1,y+rowHeight-1);
        }
        else
        {
            for (int loop=0; loop<rowHeight; loop++)
            {
                g.setColor(normalGradient[loop]);
                g.drawLine(indentX,i,MainCanvas.screenWidth-4+1,i);
                i++;
            }
            g.setColor(CanvasUtils.getIntResource(99));
            g.drawLine(x,y,MainCanvas.screenWidth-4+1,y);
            g.drawLine(x,y+rowHeight-1,MainCanvas.screenWidth-4+1,y+rowHeight-1);
        }

        CanvasUtils.drawSpriteIcon(g,node.expanded ? 5 : 4,x+4,y+rowHeight/2-6, Graphics.TOP|Graphics.LEFT);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String label = CanvasUtils.truncateWithEllipsis(node.label, viewWidth-8-12, g);
        if (selected)
            g.setColor(CanvasUtils.getIntResource(92));
        else
            g.setColor(CanvasUtils.getIntResource(93));

        g.drawString(label,x+8+12,y+rowHeight/2-MainCanvas.getLineHeight(g)/2-1,Graphics.TOP|Graphics.LEFT);

    }

    /**
     * Uses the same row painting and label layout as drawFolder, but takes the icon from the node.
     */
    public void drawFile(int x, int y, boolean selected, TreeNode node, Graphics g)
    {
        Object icon = null;

        int i=y;

        if (selected)
        {
            for (int loop=0; loop<rowHeight; loop++)
            {
                g.setColor(selectedGradient[loop]);
                g.drawLine(indentX,i,MainCanvas.screenWidth-4+1,i);
                i++;
            }
            g.setColor(CanvasUtils.getIntResource(96));
            g.drawLine(x,y,MainCanvas.screenWidth-4+1,y);
            g.drawLine(x,y+rowHeight-1,MainCanvas.screenWidth-4+1,y+rowHeight-1);
        }
        else
        {
            for (int loop=0; loop<rowHeight; loop++)
            {
                g.setColor(normalGradient[loop]);
                g.drawLine(indentX,i,MainCanvas.screenWidth-4+1,i);
                i++;
            }
            g.setColor(CanvasUtils.getIntResource(99));
            g.drawLine(x,y,MainCanvas.screenWidth-4+1,y);
            g.drawLine(x,y+rowHeight-1,MainCanvas.screenWidth-4+1,y+rowHeight-1);
        }

        CanvasUtils.drawSpriteIcon(g,node.icon,x+4,y+rowHeight/2-6, Graphics.TOP|Graphics.LEFT);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String label = CanvasUtils.truncateWithEllipsis(node.label, viewWidth-8-12, g);
        if (selected)
            g.setColor(CanvasUtils.getIntResource(92));
        else
            g.setColor(CanvasUtils.getIntResource(93));

        g.drawString(label,x+8+12,y+rowHeight/2-MainCanvas.getLineHeight(g)/2-1,Graphics.TOP|Graphics.LEFT);

    }

    /**
     * Row for a block entry. Only a selected row gets a filled band with top and bottom lines. The
     * icon comes from the node, and an optional suffix is right-aligned 6 pixels from the screen
     * edge. When a suffix exists, the label's room also loses MainCanvas.countWidthBold pixels,
     * leaving space for the suffix.
     */
    public void drawSelectable(int x, int y, boolean selected, TreeNode node, Graphics g)
    {
        Object icon = null;

        if (selected)
        {
            g.setColor(CanvasUtils.getIntResource(87));
            g.fillRect(x,y,viewWidth,rowHeight);
            g.setColor(CanvasUtils.getIntResource(88));
            g.drawLine(x,y,x + viewWidth,y);
            g.drawLine(x,y+rowHeight,x + viewWidth,y+rowHeight);
        }

        CanvasUtils.drawSpriteIcon(g,node.icon,x+4,y+rowHeight/2-6, Graphics.TOP|Graphics.LEFT);

        if (node.suffix!=null)
        {
            if (selected)
            {
                // A zero value for the selected-suffix colour resource falls back to the normal
                // suffix colour.
                if (CanvasUtils.getIntResource(134) != 0)
                    g.setColor(CanvasUtils.getIntResource(134));
                else
                    g.setColor(CanvasUtils.getIntResource(105));
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
            }
            else
            {
               g.setColor(CanvasUtils.getIntResource(105));
               g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
            }
            g.drawString(node.suffix,MainCanvas.screenWidth-4-2,y+rowHeight/2-MainCanvas.getLineHeight(g)/2-1,Graphics.TOP|Graphics.RIGHT);
        }
        
        // The font is set again here because the suffix branch may have left it bold.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String label;

        if (selected)
            g.setColor(CanvasUtils.getIntResource(83));
        else
            g.setColor(CanvasUtils.getIntResource(84));

        label = CanvasUtils.truncateWithEllipsis(node.label, viewWidth-8-12-(node.suffix !=null ? MainCanvas.countWidthBold : 0), g);
        g.drawString(label,x+8+12,y+rowHeight/2-MainCanvas.getLineHeight(g)/2-1,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Row for a header, with the same selection band as drawSelectable and a fixed sprite 44. When
     * showLabel is false it shows the same resource text as an empty list instead of the node
     * label.
     */
    public void drawHeader(int x, int y, boolean selected, TreeNode node, Graphics g)
    {
        if (selected)
        {
            g.setColor(CanvasUtils.getIntResource(87));
            g.fillRect(x,y,viewWidth,rowHeight);
            g.setColor(CanvasUtils.getIntResource(88));
            g.drawLine(x,y,x + viewWidth,y);
            g.drawLine(x,y+rowHeight,x + viewWidth,y+rowHeight);
        }

        CanvasUtils.drawSpriteIcon(g,44,x+4,y+rowHeight/2-6, Graphics.TOP|Graphics.LEFT);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (selected)
        {
            g.setColor(CanvasUtils.getIntResource(83));
        } else {
            g.setColor(CanvasUtils.getIntResource(84));
        }

        g.drawString(node.showLabel ? node.label : CanvasUtils.getStringResource(164),x+8+12,y+rowHeight/2-MainCanvas.getLineHeight(g)/2-1,Graphics.TOP|Graphics.LEFT);
    }
}
