/*
 * Keeps one shared, ordered list of display rows, works out which rows fit the viewport, paints
 * them, and saves contacts and groups to record stores "31" and "30". The rows are a self row, a
 * more row, an optional section header, groups and contacts. Navigation moves focusIndex, then
 * calls layoutFromTop or layoutFromBottom, which sum per-type row heights to derive topIndex,
 * bottomIndex and scrollOffset; paintList draws from topIndex to bottomIndex using those values.
 * Updates remove a row and insert it again so insertItem re-sorts it by group, blocked state
 * (priority 99) and case-insensitive label. The items Vector, layout indices and stream and store
 * handles are static, so every instance shares them; after wakeScroller notifies, run waits for a
 * stable selection and starts the marquee timer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.KeepAliveTask;
import com.quavovia.Roshan.Settings;

/**
 * Extends Thread only for the marquee delay loop in run; wakeScroller's notify reaches that loop
 * only after the thread has been started and is waiting on this instance.
 */
public class ContactList extends Thread {
	
	/**
	 * Canvas used for repaint requests, presence updates, avatar loading and access to the group
	 * being edited.
	 */
	private MainCanvas parent;
	/**
	 * Row heights are set by the constructor; the layout loops, isSelectionVisible and paintList
	 * must add the same height per row type, or the computed bottomIndex and the drawn rows drift
	 * apart.
	 */
	public static int rowHeight;
	public static int selfRowHeight;
	public static int moreRowHeight;
	public static int headerRowHeight;
	public static int selectedRowHeight;
	/**
	 * Height of the top gradient: the self row plus the more row, so it spans exactly rows 0 and
	 * 1.
	 */
	private static int gradientHeight;
	/**
	 * Pixels by which the top row is pushed above the viewport when the visible rows overflow it;
	 * layoutFromBottom sets it to the overflow and paintList subtracts it from the first drawY.
	 */
	private static int scrollOffset=0;
	
    public static int pageRowCount=10;
	/**
	 * Both values are read once when the class initializes, so later changes to
	 * MainCanvas.bottomBarY or screenWidth do not resize the layout.
	 */
	public static int viewportHeight=MainCanvas.bottomBarY-4;
	public static int viewportWidth=MainCanvas.screenWidth-4;
	//indices of the last and the first item shown on the screen
	public static int bottomIndex=0;
	public static int topIndex=0;
	/**
	 * Index of the selected row; getSelectedIndex returns it and the draw methods compare against
	 * it to choose highlight colours.
	 */
	private static int focusIndex;
	/**
	 * Static and used as the lock for list changes, so the static saveAllContacts synchronizes on
	 * the same object as the instance methods.
	 */
	private static Vector items;
	/**
	 * Scratch reference set by the update methods while they work on a found contact; each search
	 * starts by resetting it to null.
	 */
	private static Element currentItem=null;
	private  int drawX=0;
	private  int drawY=0;
	/**
	 * Shared by serializeItem, parseItem, serializeGroup and parseGroup, each of which replaces
	 * them with fresh streams before use.
	 */
	private static ByteArrayInputStream readBuffer=null;
	private static DataInputStream dataIn=null;
	private static ByteArrayOutputStream writeBuffer=null;
	private static DataOutputStream dataOut=null;
	/**
	 * Shared record store handle; each load, save, find and delete method reassigns it and closes
	 * it through MainCanvas.closeStore.
	 */
	private static RecordStore store =null;
	private static RecordEnumeration recordEnum=null;
	/**
	 * Per-pixel-row colour tables built by initGradients and read one entry per drawn line while
	 * painting.
	 */
	private static int [] gradientTop;
	private static int [] selectedGradient;
	private static int [] normalGradient;
	/**
	 * Top offset that vertically centres a 12 px icon in a row: (rowHeight-12)/2, for example 2
	 * when rowHeight is 16.
	 */
	private static int labelYOffset;
	
	//for rolling text
	private Timer scrollTimer=null;
	private KeepAliveTask scrollTask=null;
	/**
	 * True while a marquee timer is active; paintList then counts the selected contact at
	 * selectedRowHeight and drawContactRow draws it in its expanded form.
	 */
	public boolean marqueeActive=false;
	/**
	 * Pixels the message text is shifted left; drawContactRow advances it by 3 per marquee frame
	 * and stopScroll resets it to 0.
	 */
	public static int marqueeOffset=0;
	/**
	 * Set by drawContactRow once the end of the message is within 3 px of the right edge of its
	 * strip.
	 */
	public static boolean marqueeFinished=false;
	public static int separatorWidth=MainCanvas.defaultFont.stringWidth(" - ");
	/**
	 * Message width beside an avatar; run compares the selected contact's alias width against it
	 * to choose the startScroll argument.
	 */
	public static int textWidth=viewportWidth-MainCanvas.formLabelWidth-12;
	
	
    //constructor
	public ContactList(MainCanvas MA) {
	    // The constructor derives every row height from rowHeight before initGradients runs,
	    // because the gradient tables are built from those heights. Example: MainCanvas.lastIndex
	    // 10 gives rowHeight 16, selfRowHeight 16*2-1+4 = 35, selectedRowHeight 31, header and
	    // more rows 16, gradientHeight 51 and labelYOffset 2.
	    parent=MA;
	    items=new Vector();
	    focusIndex=0;
	    rowHeight=MainCanvas.lastIndex+6;
	    // The 13 px floor keeps room for the 12 px icons drawn at (rowHeight/2)-6.
	    if (rowHeight<13) rowHeight=13;

	    selfRowHeight=rowHeight*2-1+4;
	    headerRowHeight=rowHeight;
	    moreRowHeight=headerRowHeight;
	    selectedRowHeight=rowHeight*2-1;
	    gradientHeight=moreRowHeight+ selfRowHeight;
   	    initGradients();
   	    labelYOffset=(rowHeight-12)/2; 		
	}	
	
	/**
	 * Builds the colour tables from theme colour pairs, passing gradientHeight and rowHeight as
	 * step counts; paintList reads gradientTop up to gradientHeight-1 and drawGroupRow reads the
	 * row tables up to rowHeight-1, so the heights must be final before this runs.
	 */
	public void initGradients(){
	   //init the image gradients
	    gradientTop=CanvasUtils.interpolateColors(CanvasUtils.getIntResource(72),CanvasUtils.getIntResource(73),gradientHeight);
	    selectedGradient=CanvasUtils.interpolateColors(CanvasUtils.getIntResource(94),
	    		CanvasUtils.getIntResource(95),rowHeight);
	    normalGradient=CanvasUtils.interpolateColors(CanvasUtils.getIntResource(97),
	    		CanvasUtils.getIntResource(98),rowHeight);    

	}
	
    //add/remove items to/from the vector
    public int getItemCount() {
    	return items.size();
    }
    
    /**
     * Maintains the single section row: a null name removes it, an existing one gets the new label
     * and code, and a missing one is inserted, which insertItem places at index 2 just after the
     * self and more rows.
     */
    public void updateEntry(String name,String status) {
       synchronized(items) {
       	 Element newElement=new Element();
    	 // locateItem matches any type-7 row when the probe is also type 7, so this bare element
    	 // is enough to find the existing section.
    	 newElement.type=7; //section row
         if (name==null) {
    	    removeItem(newElement);
         }
         else {
            int index=locateItem(newElement); 
            if (index!=-1) {
            	itemAt(index).label=name;
            	itemAt(index).code=status;
            }
            else {
            	newElement.label=name;
            	newElement.code=status;
            	insertItem(newElement,false,false);
            }
         }    	
       }	
    }
    
    /**
     * any previous timer is stopped first so only one KeepAliveTask runs; a delay of 0 runs it once
     * right away.
     */
    public void startScroll(boolean resetOffset) {
      // Locks this, the same monitor stopScroll and wakeScroller use, so a stop cannot interleave
      // with scheduling.
      synchronized (this) {
    	stopScroll();
    	marqueeActive=true;
	    // A new Timer is needed because a cancelled Timer can no longer schedule tasks.
	    scrollTimer=new Timer();
	    scrollTask=new KeepAliveTask(this,parent,resetOffset);
		scrollTimer.schedule(scrollTask,0);	    	
      }
    }
    
    
    /**
     * Resets the offset and finished flag so the next marquee starts from the left edge of the
     * message.
     */
    public void stopScroll() {
      synchronized (this) {
    	marqueeActive=false;
    	marqueeOffset=0;
		marqueeFinished=false;
	    if (scrollTimer!=null && scrollTask!=null) {	
	       scrollTimer.cancel();
	       scrollTask.cancel();
		   scrollTimer=null;
		   scrollTask=null;
 	    }
      }
    }
    
	/**
	 * Selects the last row and lays out upward from it so that row sits at the bottom of the
	 * viewport; a trailing contact of height 1 is replaced by the row findPrevious returns.
	 */
	public void selectLast() {
		synchronized(items) {
			int index=items.size()-1;
			if (itemAt(index).type==1 && itemAt(index).height==1){
				index=findPrevious(index);
			}
			scrollOffset=0;
			bottomIndex=index;
			focusIndex=index;
			layoutFromBottom(false);
		}
		// Repaint is requested after leaving the items lock.
		parent.requestRepaint(2);
	}
	
    /**
     * Selects row 0 and lays out downward from it; the explicit scrollOffset reset makes the self
     * row draw fully.
     */
    public void selectFirst() {
		synchronized(items) {
			topIndex=0;
			focusIndex=topIndex;
			layoutFromTop(false);
			scrollOffset=0;
		}
	    parent.requestRepaint(2);
	}
	
	/**
	 * The first press moves focus to the last visible row. A press while already there makes that
	 * row the new top, uses layoutFromTop to find how far the next page reaches, then selects that
	 * row and lays out from the bottom. Example: rows 0 to 9 visible with focus 9 gives topIndex
	 * 9, and if rows 9 to 17 fit, focus becomes 17.
	 */
	public void pageDown(){
	  synchronized(items) {
		if (focusIndex!=bottomIndex){ // screen not yet scrolled down
		   		focusIndex=bottomIndex;
		   		layoutFromBottom(false);
		}
		else { // need to jump to next screen and select the first item on the screen, 
		   	   // and scroll to the bottom
	   		topIndex=bottomIndex;
	   		focusIndex=topIndex;
	   		layoutFromTop(false);
            scrollOffset=0;
	        focusIndex=bottomIndex;
            layoutFromBottom(false);
		}
	  }
      parent.requestRepaint(2);
	}
	
	
	
	//pageUp
	public void pageUp(){
	  // At the list top, only moves focus to row 0, and returns without a repaint if it is already
	  // there. Otherwise a focus below topIndex jumps to topIndex; a focus on topIndex makes that
	  // row the bottom, lets layoutFromBottom find the previous page's top, and selects that top
	  // row.
	  synchronized(items) {
		if (topIndex==0) {
			if (focusIndex!=0) {
				focusIndex=topIndex;
				layoutFromTop(false);
			}
			else return;
		}
		else if (focusIndex!=topIndex){
			scrollOffset=0;
			focusIndex=topIndex;
	        layoutFromTop(false);
		}
		else {
			focusIndex=topIndex;
			bottomIndex=focusIndex;
			layoutFromBottom(false);
			scrollOffset=0;
			focusIndex=topIndex;
			layoutFromTop(false);
		}
	  }
	  parent.requestRepaint(2);	
	}
	
	//select previous item on the list
	public void moveUp() {
		  // Index 0 wraps to the last row; findPrevious returning the same index means no move.
		  // When the new focus is at or above topIndex it becomes the top, with scrollOffset
		  // cleared so it draws fully.
		  synchronized(items) {
		  //wrap around to the last item
			if (getSelectedIndex()==0) {
			    selectLast();	
			    return;
			}
			int index=findPrevious(getSelectedIndex());
			if (index==focusIndex) return;
	    
			focusIndex=index;
			//check if we need to scroll up
			if (focusIndex<=topIndex) { 
                topIndex=focusIndex;
                scrollOffset=0;
			}
		    // true counts the focused contact at plain rowHeight, matching the collapsed row
		    // paintList draws after wakeScroller has stopped the marquee.
		    layoutFromTop(true);
		    wakeScroller();
		} 
	}
	
	/**
	 * findNext returns its argument only at the end of the list, which triggers the wrap to row 0.
	 * Otherwise the page stays put while the new row is still visible; if it is not, the new row
	 * becomes bottomIndex and the page is laid out upward from it.
	 */
	public void moveDown(){
	  synchronized(items) {
	    //switch to the first item on the list
		int index=findNext(getSelectedIndex());
		if (index==focusIndex){
			selectFirst();
			return;
		}
		
		focusIndex=index;
		//should we scroll down?
		if (isSelectionVisible()) layoutFromTop(true);
		else {
			//set the bottom index to the selected index and calc layout from the bottom
			bottomIndex=focusIndex;
			layoutFromBottom(true);
		}
		wakeScroller();
      }
	}
	
	//stop rolling and wake the scroller thread when a contact is selected
    public synchronized void wakeScroller(){
    	// Synchronized because notify needs the monitor of this. The marquee is stopped in every
    	// case, but the run loop is woken only when the selected row is a contact and
    	// MainCanvas.captureAttempt is 10.
    	stopScroll();
    	if (itemAt(getSelectedIndex()).type==1 && MainCanvas.captureAttempt==10) {
	           try {
	    	      notify();
	           }
	           catch (Exception ex) {	
	   		   }
    	}
	}
	
	/**
	 * Re-lays out the page around the focus with the selected contact counted at its expanded
	 * height: from the bottom when the focus is bottomIndex, from the top otherwise.
	 */
	public void adjustViewUp(){
	  if (focusIndex==bottomIndex)
		layoutFromBottom(false);
	  else
	  if (focusIndex==topIndex)
		layoutFromTop(false);
	  else layoutFromTop(false);
	}
	
	/**
	 * Same choice as adjustViewUp, but the selected contact is counted at plain rowHeight.
	 */
	public void adjustViewDown(){
		if(focusIndex==bottomIndex) 
			layoutFromBottom(true);
		else 
		if(focusIndex==topIndex)
			layoutFromTop(true);
		else layoutFromTop(true);
	}
	
	//calculate from the bottom
	private void layoutFromBottom(boolean noHighlight){
		// Walks upward from bottomIndex adding each row's height until the sum passes
		// viewportHeight; the last row reached becomes topIndex and the overflow becomes
		// scrollOffset, so that top row is partly hidden. Example: viewportHeight 100 and 16 px
		// rows reach 112 after seven rows, giving scrollOffset 12. Types other than 0, 1, 6, 7 and
		// 8 add no height.
		int rowOffset=0;
		int index=bottomIndex;
		while ((index>=0) &&(rowOffset<=viewportHeight)){
		  switch (itemAt(index).type) {
		     case 0: //group
		    	 rowOffset+=rowHeight;
		    	 break;
		     case 1: //contact
		    	 // noHighlight false counts the selected contact at selectedRowHeight, the height
		    	 // of its expanded two-line form.
		    	 if (index==getSelectedIndex() && !noHighlight){
		    		 rowOffset+=selectedRowHeight;
		    	 }
		    	 else rowOffset+=rowHeight;
		    	 break;
		     case 6: //more row
		    	 rowOffset+=moreRowHeight;
		    	 break;
		     case 7: //section
		    	 rowOffset+=headerRowHeight;
		    	 break;
		     case 8: //self row
		    	 rowOffset+=selfRowHeight;
		    	 break;
		  }
		  topIndex=index;
		  if (rowOffset>viewportHeight){
			  scrollOffset=rowOffset-viewportHeight;
			  break;
		  }
		  int p_index=findPrevious(index);
		  // findPrevious returns 0 for the self row, which resetItems puts at index 0, so reaching
		  // it stops the walk.
		  if (p_index==index) break;// top element reached
		  index=p_index;
		}
	}	
	
	/**
	 * Walks downward from topIndex, treating scrollOffset as pixels already hidden, and records in
	 * bottomIndex the last row that starts inside the viewport. HialLgt true counts the selected
	 * contact at plain rowHeight.
	 */
	public void layoutFromTop(boolean HialLgt) {
	  int rowOffset=0;
	  int index=topIndex;
	   while ((index<items.size()) && (rowOffset-scrollOffset<=viewportHeight)){
	     switch (itemAt(index).type) {
	       case 0: //group
	    	 rowOffset+=rowHeight;
	         // For a checked group findNext jumps past its offset children, so index becomes the
	         // group's last child and the hidden children cost no height; an unchecked group gives
	         // index2 = index+1 and index stays put.
	         int index2=findNext(index);
	         if (index2!=index) {
	        	 index=index2-1; //ending index might not be adjacent to the starting index
	        	 break;
	         }
	         // findNext returned the group itself, meaning it is the last row or its hidden
	         // children end the list; the group becomes bottomIndex and the method returns without
	         // the final scrollOffset check.
	         if (rowOffset-scrollOffset<=viewportHeight) {
	              bottomIndex=index;
	              return;
	         }
	         break;
	       case 1: //contact
	    	 if (index==getSelectedIndex() && !HialLgt){
	    		 rowOffset+=selectedRowHeight;
	    	 }
	    	 else rowOffset+=rowHeight;
	    	 break;
	       case 6: //more row
	    	 rowOffset+=moreRowHeight;
	    	 break;
	       case 7: //section
	    	 rowOffset+=headerRowHeight;
	    	 break;
	       case 8: //self row
	    	 rowOffset+=selfRowHeight;
	    	 break;
	     }
	     // bottomIndex is updated for every row entered, including the one whose height first
	     // crosses the viewport edge, so a partly visible last row is still drawn.
	     bottomIndex=index;
	     index++;
	   }
	   // With focus on the top row, any hidden part of it is cleared so the selected row is fully
	   // visible.
	   if (focusIndex==topIndex) scrollOffset=0;//back to the top of the list
	}
	
	/**
	 * Sums row heights from topIndex to the focus row, always counting the selected contact at
	 * selectedRowHeight, and answers whether that row's bottom edge, less scrollOffset, lies
	 * inside the viewport. Reaching the end of the list first counts as visible; findNext skips a
	 * checked group's children here too.
	 */
	private boolean isSelectionVisible(){
	int rowOffset=0;
	int index=topIndex;
    while (index<items.size()){
     switch (itemAt(index).type) {
       case 0:
    	 rowOffset+=rowHeight;
         break;
       case 1:
         if (index==getSelectedIndex()){
             rowOffset+=selectedRowHeight;
    	     break;
    	 }
    	 rowOffset+=rowHeight;
    	 break;
       case 6:
    	 rowOffset+=moreRowHeight;
    	 break;
       case 7:
    	 rowOffset+=headerRowHeight;
    	 break;
       case 8:
    	 rowOffset+=selfRowHeight;
    	 break;
      }
       if (focusIndex==index){ 
    	  if (rowOffset-scrollOffset<=viewportHeight) return true;
    	  else return false;
       }
       int p_index=findNext(index);
       if (index==p_index) return true;
       index=p_index;
     }
     return false;
	}
	
	/**
	 * Returns 0 for the self row. Otherwise it skips back over a run of height-1 contacts directly
	 * above the index and returns the row before that run. Example: a group at 3 and height-1
	 * contacts at 4 and 5 give 3 for index 6. Callers pass an index of at least 1 unless that row
	 * is the self row.
	 */
	public int findPrevious(int index){
		if (itemAt(index).type==8) return 0;
		//if the item before is a contact, skip back over contacts with height 1
		if (itemAt(index-1).type==1){
			while (itemAt(index-1).type==1 && 
					itemAt(index-1).height==1){
				index--;
			}
		} 
		return index-1;
	}
	
	/**
	 * The last index returns itself, which callers read as the end of the list. A checked group
	 * jumps over its offset children: a group at 5 with offset 3 gives 9, but if 8 is the last row
	 * it returns 5.
	 */
	public int findNext(int index){
	   synchronized(items) {	
		if (index==items.size()-1) return index;
		if (itemAt(index).type==0){
			int p_index=index;
			if (itemAt(index).checked){
			    index=index+itemAt(index).offset;
			    if (index==items.size()-1){
			    	return p_index;
			    }
			}
		}
		return index+1;
	  }
	}
	
	/**
	 * Finds the row through locateItem, so a match goes by start index, group id and type rather
	 * than the object itself; an item not in the list is ignored. After removal, topIndex and
	 * focusIndex step back when the removed row lay above them and are clamped to the shorter
	 * list, then the page is laid out again.
	 */
	public void removeItem(Element item){
	synchronized(items) {		
      int index=locateItem(item);
	  if (index==-1) return;
	  if (item.type==1 && item.endIndex>0){
	      //update the child counter of the group
	      int d_index=locateItem(new Element("",item.endIndex,false,0));
		  // A temporary group element carrying the contact's group id lets locateItem reach the
		  // owning group; its counter is adjusted here with (1,1), while insertItem uses (0,1)
		  // when a child is added.
		  itemAt(d_index).adjustOffset(1,1);
	  }
	  items.removeElementAt(index);
	  //set focus and top index	
      if (index < topIndex) topIndex=findPrevious(topIndex);
	  // When the removed row was the last and held the focus, focus moves to the new last row.
	  if (focusIndex > (items.size()-1)) focusIndex--;
	  else if (index < focusIndex) focusIndex=findPrevious(focusIndex);
	  if (topIndex >= items.size()-1) topIndex--;
	  layoutFromTop(false);		
	}
	}
	
	/**
	 * Chooses the insert position by type, then either keeps the same rows on screen (scroll
	 * false) or puts the new row at the top with focus (scroll true). For contacts, an existing
	 * row with the same startIndex met at the chosen spot is removed first, so inserting a contact
	 * again replaces its old row.
	 */
	public void insertItem(Element item, boolean scroll, boolean noHighlight){
	  synchronized(items) {
	    int index=0;
	    // Groups go before the first group whose name is not lower, ignoring case; non-group rows
	    // are passed over, and with no such group the new one is appended. Example: groups "abc"
	    // and "xyz" place "mno" just before "xyz".
	    if (item.type==0){ 	   
	        //skip to the first group whose name is not lower than the new one
	        while (index<items.size() &&
	               (itemAt(index).type!=0 ||
	                itemAt(index).content.toLowerCase().compareTo(
	    	    	 item.content.toLowerCase())<0)){
	    	  index++;
	    	}
	    }
	    else 
	    if (item.type==7){
	    	//new section
	    	index=2;
	    }
	    else 
	    if (item.type==1){
  		   // endIndex -1 marks a contact outside any group. Such contacts sit before the first
  		   // group, unblocked ones ahead of blocked ones (priority 99), each part sorted by label
  		   // ignoring case.
  		   if (item.endIndex==-1){
	          if (item.priority!=99){
	        	// Stops at the first contact whose label is not lower; that row is removed only if
	        	// it has the same startIndex, and the new row takes its place. Reaching a group or
	        	// a blocked contact also stops the scan, and a full pass leaves index at the list
	        	// size, which appends.
	        	for (index=0;index<items.size();index++){
	        	   if (itemAt(index).type==1 &&
	        			   itemAt(index).label.toLowerCase().compareTo(
        					  item.label.toLowerCase())>=0) {
        	           //check if it is the stored contact	
        	           if (itemAt(index).startIndex==item.startIndex) 
        	        	   items.removeElementAt(index);	        	
        	           break;
        	       }
	        	   if (itemAt(index).type==0 || itemAt(index).priority==99) break;
	            }
	          }
              else {
	            //skip the contacts that are not blocked
	        	  while (index<=items.size()-1 &&
	        			  itemAt(index).type!=0 &&
	                	  (itemAt(index).type!=1 || itemAt(index).priority!=99)){
	        		  // Moves past every row that is neither a group nor a blocked contact, so the
	        		  // search below starts at the first blocked one.
	        		  index++;
	              }
	              while (index<items.size() && itemAt(index).type!=0){
	        		   if (itemAt(index).type==1 &&
	        				   itemAt(index).label.toLowerCase().compareTo(
	        					  item.label.toLowerCase())>=0) {
	        			   //check if it is the stored contact	
	        			   if (itemAt(index).startIndex==item.startIndex) 
	        		        items.removeElementAt(index);
	        		       break;
	        		   }
	        		   index++;
	        	  }   
	          }	    
           } 
	      else { // need to put it under a specified group
	    	  	// Finds the group row whose endIndex matches the contact's group id; without a
	    	  	// match index ends at the list size and the contact is appended.
	    	  	for(index=0;index<items.size();index++){
	    	  		if (itemAt(index).type==0 && 
	    	  			itemAt(index).endIndex==item.endIndex){
	    	  		     int g_index=index;
	                     // noHighlight false also clears the group's checked flag and resets the
	                     // tag of its current children to 0, so paintList and the layout no longer
	                     // skip them.
	                     if (!noHighlight) {	
	    	                     //uncheck the group	
	    	  		             itemAt(index).setChecked(false);
	    	  		             setGroupTag(0,index);
	                     }
	    	  		     // Counts the new child before its position is known; when offset reads 1
	    	  		     // afterwards the contact goes directly after the group.
	    	  		     itemAt(index).adjustOffset(0,1);
	    	  		     if (itemAt(index).offset==1) {
	    	  		        index++; // from the group to a child item
	    	  		        break;
	    	  		     }
	    	  		     index++; //skip the group item
			             // Unblocked children come first, sorted by label ignoring case; the scan
			             // stops at the first child that is not lower, or at the first blocked
			             // child or non-contact row.
			             if (item.priority!=99){
			       		        	  while (index<=items.size()-1 &&
			       		        			  itemAt(index).type==1 &&
			       		        			  itemAt(index).priority!=99){
			       		        	   if (itemAt(index).label.toLowerCase().compareTo(
			       			        	  item.label.toLowerCase())<0) {
			       			         	          index++;                				    		
			       			        			  continue;
			       			        		    }
		       		    	                   // A child with the same startIndex is the contact's
		       		    	                   // old row: it is removed and adjustOffset(1,1) is
		       		    	                   // applied to the group, balancing the count just
		       		    	                   // made for the new row.
		       		    	                   if (itemAt(index).startIndex==item.startIndex) {
		       		    	            	            items.removeElementAt(index);
		       		    	            	            itemAt(g_index).adjustOffset(1,1);
		       		    	                   }
		       		    	                   break;
			       		    	          }
			       		    	          break;
			       		    	     }  		        
			             //is blocked, skip the contacts that are not blocked
			             while (index<=items.size()-1 &&
			            		 itemAt(index).type==1 &&
			            		 itemAt(index).priority!=99){
			            	 // Blocked children follow the unblocked ones, so the scan first moves
			            	 // past the unblocked ones and then sorts among the blocked.
			            	 index++;	
			             }   
			             while (index<=items.size()-1 && itemAt(index).type==1){
			            	 if (itemAt(index).label.toLowerCase().compareTo(
			            			 item.label.toLowerCase())<0) {
			            		 index++;                				    		
			            		 continue;
			            	 }
			            	 if (itemAt(index).startIndex==item.startIndex) {
			            		 items.removeElementAt(index);
			            		 itemAt(g_index).adjustOffset(1,1);
			            	 }
			            	 break;
			             }
			             break;
	    	  		}
	    	  	}// for
	      }
	    }
	    // insertElementAt shifts the row at index and every later row down by one.
	    items.insertElementAt(item,index);
	    // Keeps the same rows on screen: a top or focus at or after the new row moves one step
	    // down through findNext so it still points at the row it had before.
	    if (!scroll){
	    	if (index<=topIndex){ 
	    		 //scroll down one row
	    		topIndex=findNext(topIndex);
	    	}
	    	if (index<=getSelectedIndex()){ 
    		 //scroll down one row
	    	   focusIndex=findNext(getSelectedIndex());
	    	}
	        layoutFromTop(false);
	    }
	    else {
	    	// scroll true puts the new row at the top of the viewport and selects it.
	    	topIndex=index;
	    	focusIndex=topIndex;
	    	layoutFromTop(false);
	    }
	 }
	}
	
    /**
     * Stores stateText on parent.editedGroup under key 55, then removes the group and its children
     * and inserts them again so the group is re-sorted by name with its children after it.
     * Children are copied before removal because removing them shifts the indices the copy relies
     * on, and they are removed from the last one back so each removal leaves the lower indices
     * unchanged.
     */
    public void applyServerUpdate(String stateText){
        synchronized(items) {
        parent.editedGroup.setAttribute(55,stateText);
        int index=locateItem(parent.editedGroup);
        Vector kids =new Vector();
        if (parent.editedGroup.offset>0){
        	for(int k=index+1;k<=index+parent.editedGroup.offset;k++)
               kids.addElement(itemAt(k));
        	//remove in reverse order
         	for(int k=index+parent.editedGroup.offset;k>index;k--)
               removeItem(itemAt(k));
        }
        removeItem(parent.editedGroup);
        // Inserting with scroll true moves top and focus each time; the final lines set them to
        // the group. The group's checked flag is passed as noHighlight, so a checked group is not
        // unchecked while its children come back.
        insertItem(parent.editedGroup,true,parent.editedGroup.checked);

        for(int k=0;k<kids.size();k++)
        	insertItem((Element)kids.elementAt(k),true,parent.editedGroup.checked);
        // indexOfGroup finds the group's new row by endIndex, and the page is laid out from it.
        focusIndex=indexOfGroup(parent.editedGroup.endIndex); 	
        topIndex=focusIndex;
        layoutFromTop(false);
        }
    }
    
    
    
	/**
	 * Finds the contact by its start index, applies every icon argument that is not -1, derives
	 * the presence priority and icon, saves both, reports the priority to parent.setPresence, then
	 * removes or re-inserts the row so insertItem re-sorts it. Only the first matching contact is
	 * updated.
	 */
	public void updateStatus(int buddyIndex,int statusIcon, 
    		                 int checkerIcon,int audioIcon,
    		                 int videoIcon,int phoneIcon){
	  synchronized(items) {	
	     currentItem=null;
	     int index=0;
	     while (index<items.size()){
          if ((itemAt(index).type==1) && 
        		  (itemAt(index).startIndex==buddyIndex)){
            boolean focus=false;
        	currentItem=itemAt(index);
        	if (statusIcon!=-1) 
        		currentItem.setAttribute(58,String.valueOf(statusIcon));
        	if (checkerIcon!=-1)
        		currentItem.setAttribute(60,String.valueOf(checkerIcon));
        	if (audioIcon!=-1)
        		currentItem.setAttribute(76,String.valueOf(audioIcon));
        	if (videoIcon!=-1)
        		currentItem.setAttribute(78,String.valueOf(videoIcon));
        	if (phoneIcon!=-1)
        		currentItem.setAttribute(80,String.valueOf(phoneIcon));
            
        	//check priority
  	        byte resultPriority=99;
            int resultIndex=8;
            // First pass: the first present field, in the order description, hint, caption, link,
            // footer, whose priority is not 99. Second pass: the first present field with any
            // priority. With nothing present the result stays 99 with base 8.
            if (currentItem.description!=null && currentItem.kind!=99) {
            	resultPriority=currentItem.kind;
            	resultIndex=8;
            }	
            else
            if (currentItem.hint!=null && currentItem.level!=99) {
            	resultPriority=currentItem.level;
            	resultIndex=12;
            }
            else
        	if (currentItem.caption!=null && currentItem.mode!=99) {
            	 resultPriority=currentItem.mode;
	             resultIndex=20;
            }
           	else
		    if (currentItem.link!=null && currentItem.status!=99) {
           	    resultPriority=currentItem.status;
	            resultIndex=16;
            }
		    else 
		    if (currentItem.footer!=null && currentItem.size!=99) {
            	resultPriority=currentItem.size;
	   	        resultIndex=24;
            } 
		    else //use the latest value
            if (currentItem.description!=null) {
                	resultPriority=currentItem.kind;
                	resultIndex=8;
         	}	
            else
            if (currentItem.hint!=null) {
                	resultPriority=currentItem.level;
                	resultIndex=12;
            }
            else
        	if (currentItem.caption!=null) {
                	 resultPriority=currentItem.mode;
 	                 resultIndex=20;
            }
           	else
		    if (currentItem.link!=null) {
           	        resultPriority=currentItem.status;
 	                resultIndex=16;
            }
		    else 
		    if (currentItem.footer!=null) {
                   	resultPriority=currentItem.size;
   	                resultIndex=24;
            }
            //pick the icon variant for the priority
            if (resultPriority==4)
            	resultIndex++;
            else
            if (resultPriority==3)
            	resultIndex+=2;
            else 
           	if (resultPriority==99)
            	resultIndex+=3;
                
        	// The base is 8, 12, 20, 16 or 24 by field, plus 1 for priority 4, 2 for priority 3
        	// and 3 for priority 99; other priorities keep the base. Example: only hint present
        	// with level 3 gives 12+2 = 14; nothing present gives 8+3 = 11, the same pair
        	// resetContactStates writes.
        	currentItem.setAttribute(91,String.valueOf(resultIndex));
            parent.setPresence(buddyIndex,resultPriority);
        	//save priority
        	currentItem.setAttribute(69,String.valueOf(resultPriority));
        	// A selected contact is re-inserted with scroll true, so it becomes the top row and
        	// stays selected.
        	if (index==getSelectedIndex()) focus=true;
        	// A contact with no name and no description that has fallen to priority 99 but still
        	// holds one of the other four fields is dropped from the list rather than re-inserted.
        	if (currentItem.name==null && currentItem.description==null && 
        		resultPriority==99 && 
        		(currentItem.hint!=null || currentItem.caption!=null || 
        		 currentItem.footer!=null || currentItem.link!=null)){
        	    removeItem(itemAt(index));        	
        	}
        	else {
        	    //re-insert at its new position
	            removeItem(itemAt(index));
	            insertItem(currentItem,focus,currentItem.height ==1);
        	}
        	break;
          }
          index++;
         }
	}
	}

	/**
	 * Stores the message under key 2, clears the cached row text so drawContactRow rebuilds "name
	 * - message", and writes the contact record; the list is neither laid out again nor repainted
	 * here.
	 */
	public void setStatusMessage(int buddyIndex, String message) {
	synchronized(items) {
        currentItem=null;
        int index=0;
        while (index<items.size()){
         if ((itemAt(index).type==1) && 
         	  (itemAt(index).startIndex==buddyIndex)) {
        	currentItem=itemAt(index);
            currentItem.setAttribute(2,String.valueOf(message));
            //drop the cached row text
            currentItem.fallback=null;
        	// rank -1 pairs with the null fallback; drawContactRow recomputes both on the next
        	// draw.
        	currentItem.rank=-1;
            //update the stored item
            storeContact(currentItem);
            break;
          }
         index++;
        }
	  }
	}
	
	/**
	 * Writes the value under key 90, the key parseItem fills from the stored tag string, and saves
	 * the contact record through storeContact.
	 */
	public void setAlias(int buddyIndex, String alias) {
	synchronized(items) {
		currentItem=null;
       	 for(int index=0;index<items.size();index++){
        if ((itemAt(index).type==1) && 
    		  (itemAt(index).startIndex==buddyIndex)){
    	     currentItem=itemAt(index);
    	     currentItem.setAttribute(90,String.valueOf(alias));
    	     //store the updated item
    	     storeContact(currentItem);
       	     break;
          }
       	 }
	  }
	}
	
	/**
	 * Rebuilds the fixed head of the list: the self row at index 0 and the more row at index 1.
	 * drawSelfRow, drawMoreRow, getGroups and the section slot at index 2 rely on these positions.
	 * The section row is added again when MainCanvas.sectionInfo exists.
	 */
	public void resetItems(){
	synchronized(items) {
       	items.removeAllElements();
        Element newElement=new Element();
        newElement.type=8; //self row
        items.addElement(newElement);
        //Element for "more..."
        newElement=new Element();
        newElement.type=6;
        items.addElement(newElement);
		topIndex=0;
		focusIndex=0;
		bottomIndex=1;
    	if (MainCanvas.sectionInfo!=null)
    		updateEntry(MainCanvas.sectionInfo.getString((short)1),MainCanvas.sectionInfo.getString((short)2));
      }
	}
	
	public void setGroupTag(int tagValue, int tagIndex){
	synchronized(items) {	
      // Writes tagValue to the offset rows directly after the group, which assumes its children
      // are contiguous and follow it.
      int kids=itemAt(tagIndex).offset;
      tagIndex++;
      while (kids>0){
         itemAt(tagIndex).setAttribute(70,String.valueOf(tagValue));
         tagIndex++;
         kids--;
      }
	}

	}
	
	//reset overall state to offline
	public void resetContactStates(){
	// Resets every unblocked contact to the offline state: priority and all icon keys to 99 and
	// the icon index to 11. Contacts are collected first because removeItem and insertItem shift
	// indices during the loop. A contact with neither description nor name is removed and not put
	// back; blocked contacts are not touched.
	synchronized(items) {
	    Vector vitems=new Vector();
	    //collect all contacts that are not blocked
    	for (int index=0;index<items.size();index++){
		 if (itemAt(index).type==1 && itemAt(index).priority!=99)
			 vitems.addElement(itemAt(index));
	    }	
	    Element newElement=null;
	   for (int k=0;k<vitems.size();k++){
	   	   newElement=((Element)vitems.elementAt(k));
		   removeItem(newElement);
		   //update status and other offline info
		   newElement.setAttribute(69,"99");
		   newElement.setAttribute(58,"99");
		   newElement.setAttribute(60,"99");
		   newElement.setAttribute(76,"99");
		   newElement.setAttribute(78,"99");
		   newElement.setAttribute(80,"99");
		   newElement.setAttribute(91,"11");
		   //re-insert
		   if (newElement.description!=null || newElement.name!=null)
		      insertItem(newElement,false,newElement.height ==1);
	   }

	}
	}
	
	//updates indicators, text and colors are preserved
	public void clearFlag(int indicatorType){
	// Clears one indicator (1 hint, 2 caption, 3 footer, 4 link) from every contact holding it by
	// setting its icon key 60, 76, 78 or 80 to 99, then recomputes the priority and re-inserts the
	// row. Any other value collects nothing, but focus and top still reset to row 0.
	synchronized(items) {
	    Vector vitems=new Vector();
	    //add contacts with matching indicator 
	    int index=0;
    	while (index<items.size()){
		 if ((itemAt(index).type==1)) {
			if (indicatorType==1 && 
			  itemAt(index).hint!=null)
				vitems.addElement(itemAt(index));
			else if (indicatorType==2 && 
			  itemAt(index).caption!=null)
				vitems.addElement(itemAt(index));
			else if (indicatorType==3 && 
			  itemAt(index).footer!=null)
				vitems.addElement(itemAt(index));
			else if (indicatorType==4 && 
			  itemAt(index).link!=null)
				vitems.addElement(itemAt(index));
		 }
		 index++;	
	  }	
	    Element newElement=null;
	   int tag=0;
	   boolean refresh=false;
	   for (int k=0;k<vitems.size();k++){
	   	   newElement=((Element)vitems.elementAt(k));
	   	   refresh=false;
	       // refresh is true when the cleared field was the only one of the four indicator fields
	       // set on the contact.
	       if (indicatorType==1){
	    	   tag=60;
	    	   if (newElement.footer==null && 
	    			   newElement.caption==null &&
	    			   newElement.link==null){
	    		   refresh=true;
	    	   }
	       }
	       else if (indicatorType==2) {
	    	   tag=76;
	    	   if (newElement.footer==null && 
	    			   newElement.hint==null &&
	    			   newElement.link==null){
	    		   refresh=true;
	    	   }		   
		   }
	       else if (indicatorType==3){
	    	   tag=78;
	    	   if (newElement.caption==null && newElement.hint
	    			                 ==null &&
	    			   newElement.link==null){
	    		   refresh=true;
	    	   }		   
		   }
	       else if (indicatorType==4){
	    	  tag=80;
	    	  if (newElement.caption==null && newElement.hint
		                 ==null &&
		   			   newElement.footer==null){
		      refresh=true;
	    	  }		   
		   }
		   newElement.setAttribute(tag,"99");

		   // Such a contact has nothing left to show, so it is removed and not re-inserted.
		   if (newElement.description==null && newElement.name==null && 
			   refresh==true){  		   
		        removeItem(newElement);
		   }
		   else {
			   removeItem(newElement);
			   // Priority is reset to 99, then taken from the description if present; each later
			   // field (hint, caption, link, footer) is applied only while priority still reads
			   // 99.
			   newElement.setAttribute(69,"99");
			   //separately update lower priority items
			   if (newElement.description!=null){
		         newElement.setAttribute(69,
				 String.valueOf(newElement.kind));
			   }
			   if (newElement.hint!=null){
		         if (newElement.priority==99)
			        newElement.setAttribute(69,
					String.valueOf(newElement.level));
			   }
			   if (newElement.caption!=null){
		         if (newElement.priority==99)
			        newElement.setAttribute(69,
			        String.valueOf(newElement.mode));		     
			   }
			   if (newElement.link!=null){
		         if (newElement.priority==99)
			        newElement.setAttribute(69,
			        String.valueOf(newElement.status));		     
			   }
			   if (newElement.footer!=null){
		         if (newElement.priority==99)
			        newElement.setAttribute(69,
			        String.valueOf(newElement.size));		     
			   }	       
		   //re-insert
	      insertItem(newElement,false,newElement.height ==1);
		  }
	   }
	   // Focus and top go back to row 0 after the bulk re-sort, since the old indices no longer
	   // point at the same rows.
	   focusIndex=0;
	   topIndex=0;
	   layoutFromTop(false);
	}
	}
	
	//find a buddy 
	
	public int indexOfId(int buddyId){
	// Linear search for the first contact row with this start index; -1 when none.
	synchronized(items) {
		for(int i=0; i < items.size();i++){
			if (itemAt(i).type==1 && itemAt(i).startIndex==buddyId)
				return i;
		}
		return -1;
	}
	}	
	
	public int indexOfName(String buddyName){
	synchronized(items) {
		for(int i=0; i < items.size();i++){
			// Exact, case-sensitive label match; rows with a null label are skipped.
			if (itemAt(i).type==1 && itemAt(i).label!=null &&
					itemAt(i).label.compareTo(buddyName)==0)
				return i;
		}
		return -1;
	}
	}
	
	/**
	 * Returns the group row whose endIndex equals groupId, or -1.
	 */
	public int indexOfGroup(int groupId){
		synchronized(items) {
			for(int i=0; i < items.size();i++){
				if (itemAt(i).type==0 && itemAt(i).endIndex==groupId)
					return i;
			}
			return -1;
	    }
	}
	
	/**
	 * Search mode depends on the probe's endIndex. With -1 it scans the rows ahead of the first
	 * group, returning the section row for a section probe or the contact with the same
	 * startIndex, and -1 on reaching a group. Otherwise it finds the group with that endIndex and
	 * returns it for a group probe, or searches only the contiguous contacts after it for a
	 * contact probe. Example: endIndex 4 and startIndex 17 are sought only among group 4's
	 * contacts.
	 */
	public int locateItem(Element item){
	  synchronized(items) {
		int index =-1;
	    if (item.endIndex==-1){
	    	for(int i=0; i < items.size();i++){
	    		if (itemAt(i).type==7 && item.type==7) return i;
	    		if (itemAt(i).type==1 &&
	    		     itemAt(i).startIndex==item.startIndex) return i;
	    		if (itemAt(i).type==0) return -1;
	    	}
	    }
	    else {
	      for(int i=0; i < items.size();i++){
	    	if (itemAt(i).type==0){
	    	 if (item.type==1){
	    		if (itemAt(i).endIndex==item.endIndex){
	  	        //find the position of the contact row
	    		   i++;
	    		   while (i<items.size()){
	    		     if (itemAt(i).type==1){
	    		      if (itemAt(i).startIndex==item.startIndex) return i;
	    		     }
	    		     else break;
	    		     i++;
	    		   }
	    	    }
	    	 }
	    	 else if (item.type==0){
	    		if (itemAt(i).endIndex==item.endIndex) return i;
	    	 }
	       }
	   	 }
	  }
	  return index;
	  }
	}
	
	/**
	 * Plain read of focusIndex, taken without the items lock.
	 */
	public int getSelectedIndex(){
		return focusIndex;
	}
	
	/**
	 * Starts at 1, passing over the self row, and returns group rows in list order.
	 */
	public Vector getGroups(){
	 synchronized(items) {
	  Vector groups=new Vector();
	  int index=1;
      while (index<items.size()){
    	  if (itemAt(index).type==0)
        	    groups.addElement(itemAt(index));
          index++;
      }
	  return groups;
      }
	}
	
	/**
	 * Collects contacts whose description is set, whose kind is not 99, and whose description
	 * differs from settings string 1, the value drawSelfRow shows as the account name.
	 */
	public Vector getContacts(){
	 synchronized(items) {
	  Vector contacts=new Vector();
	  int index=1;
      Element item=null;	  
      while (index<items.size()){
    	  if (itemAt(index).type==1){
        	  item=itemAt(index);
        	 	  
        	  if (item.description!=null && 
        	  	 item.kind!=99 && 
        	  	  !item.description.equals(MainCanvas.settings.getString((short)1)))
	  	            contacts.addElement(item);
        	}
          index++;
      }
	  return contacts;
      }
	}
	
	/**
	 * No lock and no bounds check: callers hold the items lock and pass valid indices, or
	 * elementAt throws ArrayIndexOutOfBoundsException.
	 */
	public Element itemAt(int index){
		return (Element)items.elementAt(index);
	}
	
	
	public int typeAt(int index){
		return ((Element)items.elementAt(index)).type;
	}
	
	
	/**
	 * Sets the checked flag on the focused row and, when another row follows groupIndex, tags the
	 * group's children 1 when expanded and 0 otherwise, then lays out again. Returns false without
	 * a new layout when the group is the last row. Locks this rather than items.
	 */
	public synchronized boolean toggleGroup(boolean expaned, int groupIndex){
		itemAt (focusIndex).setChecked(expaned);
		if (items.size()>groupIndex+1){
			            //tag the children and rebuild the layout
						setGroupTag((expaned==true)?1:0,groupIndex);
						layoutFromTop(false);
						return true;
		}
		else return false;
	}

	//paint the list, or only measure it
	public int paintList(Graphics g,boolean measureOnly){
	 // Draws the visible rows, or with measureOnly redraws only the marquee strip. In measure mode
	 // it returns 0 unless the focus is a contact, the yOffset at which the selected row ends when
	 // drawContactRow reports a marquee frame, or the total height up to bottomIndex otherwise.
	 // The drawing path returns MainCanvas.screenHeight.
	 synchronized(items) {
	 if (measureOnly) {
		if (itemAt(focusIndex).type!=1) return 0;
	 }
	 else {
     // In draw mode an idle marquee with no timer asks the scroller thread to start one.
     if ((marqueeActive==false) && (scrollTimer==null)){
        wakeScroller();
     }
	 }
	 int index=topIndex;
	 int yOffset=0;
	 drawX=2;
	 // The first row starts 2 px below the bottom bar and scrollOffset pixels higher, so a partly
	 // hidden top row is cut by the clip.
	 drawY=MainCanvas.bottomBarHeight+2-scrollOffset;
	 if (!measureOnly){
		CanvasUtils.drawFramedBox(g,0,MainCanvas.bottomBarHeight,2,
				MainCanvas.screenWidth,MainCanvas.screenHeight-MainCanvas.bottomBarHeight,false,false);
	  //draw gradients
	    if (index<2){
	        //clip to the gradient size
	        g.setClip(2,MainCanvas.bottomBarHeight+2,		
	    				MainCanvas.screenWidth-4,gradientHeight+scrollOffset);
       
		     // From row 0 all gradientHeight lines are drawn; from row 1 the first selfRowHeight
		     // lines are skipped, so the gradient stays aligned with the more row. The clip spans
		     // gradientHeight+scrollOffset.
		     if (gradientTop!=null){
		     //paint gradient
		     if (index==0) {
		        for (int k=0;k<gradientHeight;k++){
		    	   g.setColor(gradientTop[k]);
		    	   g.drawLine(drawX,drawY,MainCanvas.screenWidth-4+1,drawY);	    		
		    	   drawY++;
		        }   
		     }
		     else if (index ==1){
			        for (int k=selfRowHeight;k<gradientHeight;k++){
				    	   g.setColor(gradientTop[k]);
				    	   g.drawLine(drawX,drawY,MainCanvas.screenWidth-4+1,drawY);	    		
				    	   drawY++;
				    	}   
		     }
		    }//gradients
		 
		    //draw background image
		    Image image=null;
            int iconOffset=0;		    
		    // the anchor comes from theme value 75; bottom anchors sit at the gradient's lower
		    // edge, top anchors at its upper edge, centred ones at its middle. Example: bottom
		    // anchor, list at row 0, gradientHeight 57 draws at bottomBarHeight+2-scrollOffset+57.
		    if ((image=CanvasUtils.getImage(74))!=null){
		       // Each anchor branch sets iconOffset again; if key 75 holds none of the five
		       // handled anchors, the image is not drawn.
		       if (index==0) iconOffset=gradientHeight;
		       else if (index ==1)
		    	  iconOffset=gradientHeight-selfRowHeight;
			   if (CanvasUtils.getIntResource(75)==(Graphics.RIGHT|Graphics.BOTTOM)){
			       if (index==0) iconOffset=gradientHeight;
			       else if (index ==1)
			    	  iconOffset=gradientHeight-selfRowHeight;
		       	   g.drawImage(image,
			               MainCanvas.screenWidth-2,
			               MainCanvas.bottomBarHeight+2-scrollOffset+iconOffset,
			               CanvasUtils.getIntResource(75));
		       }
		       else if (CanvasUtils.getIntResource(75)==(Graphics.LEFT|Graphics.BOTTOM)){
		    	   if (index==0) iconOffset=gradientHeight;
			       else if (index ==1)
			    	  iconOffset=gradientHeight-selfRowHeight;
			       g.drawImage(image,
		        		   2,
			                   MainCanvas.bottomBarHeight+2-scrollOffset+iconOffset,
			                   CanvasUtils.getIntResource(75));
		       } 
		       else if (CanvasUtils.getIntResource(75)==(Graphics.RIGHT|Graphics.TOP)){
			       if (index==0) iconOffset=0;
			       else if (index ==1)
			    	  iconOffset=selfRowHeight;
			       g.drawImage(image,
			               MainCanvas.screenWidth-2,
			               MainCanvas.bottomBarHeight+2-scrollOffset+iconOffset,
			               CanvasUtils.getIntResource(75));
		       }
		       else if (CanvasUtils.getIntResource(75)==(Graphics.LEFT|
		    		   Graphics.TOP)){
	            if (index==0) iconOffset=0;
		        else if (index ==1)
		    	  iconOffset=selfRowHeight;			    	   
	            g.drawImage(image,
			       2,
			       MainCanvas.bottomBarHeight+2-scrollOffset+iconOffset,
			       CanvasUtils.getIntResource(75));
		       }	    	 
		       else if (CanvasUtils.getIntResource(75)==(Graphics.HCENTER|Graphics.VCENTER)){
			       // Centred anchors use half the visible gradient height, for example 25 when
			       // gradientHeight is 51 and the list starts at row 0.
			       if (index==0) iconOffset=gradientHeight/2;
			       else if (index ==1)
			    	     iconOffset=(gradientHeight-selfRowHeight)/2;
			       g.drawImage(image,
			               MainCanvas.screenWidth/2+2,
			               MainCanvas.bottomBarHeight+2-scrollOffset+iconOffset,
			               CanvasUtils.getIntResource(75));		    
		       }   
		    }
	    }
	     // Restores the full list clip; drawY is reset because the gradient loop advanced it.
	     setListClip(g);
         drawY=MainCanvas.bottomBarHeight+2-scrollOffset;
	   }
	 //draw all items starting from top
	  while (index<=bottomIndex) { 	
	    // Rows are stacked by yOffset from drawY; a checked group with children skips them, as
	    // layoutFromTop does.
	    if (itemAt(index).type==0) {
	    	if (!measureOnly){
			    drawGroupRow(drawX,drawY+yOffset,(index==getSelectedIndex()),itemAt(index).content,
	                    itemAt(index).checked, itemAt(index).offset,
	                    colorItems(index,itemAt(index).endIndex,itemAt(index).offset),
	                    g);
	    	 }
		     if (itemAt(index).offset>0 && itemAt (index).checked){
	             index=index+itemAt(index).offset; 
	         }
		     yOffset+=rowHeight;
	    } else if (itemAt(index).type==1) {
	    	Element contact=itemAt(index);
     	// The selected contact takes selectedRowHeight only while the marquee runs, matching its
     	// expanded drawing; in measure mode a true result means only the message strip was
     	// redrawn, and the method stops here.
     	if (index==getSelectedIndex()){
	    		     boolean drawn = 
 			       drawContactRow(drawX,drawY+yOffset,true,contact,
 			    		   contact.label, contact.alias, contact.priority
						,g     ,contact.width,contact.tag, measureOnly);

 	           	 if (marqueeActive) yOffset+=selectedRowHeight;
	        	 else yOffset+=rowHeight;
 	           	 if (drawn==true) return yOffset;
 	           	 
 	    }
 	    else{
 	    	if (!measureOnly){
 	    	   drawContactRow(drawX,drawY+yOffset,false,contact,contact.label,
 			                contact.alias,contact.priority
						,g     ,contact.width,contact.tag, false);
 	    	   //draw a line between the rows
	    	   g.setColor(CanvasUtils.getIntResource(125));
	    	   g.setStrokeStyle(Graphics.DOTTED);
	    	   // Dotted separator at the bottom edge of each unselected contact; the stroke is set
	    	   // back to solid for the next row.
	    	   g.drawLine(drawX,drawY+yOffset+rowHeight,
	                      MainCanvas.screenWidth-4,
	                      drawY+yOffset+rowHeight);
	    	   g.setStrokeStyle(Graphics.SOLID);
 	    	}
		    yOffset+=rowHeight;
 	    }
	    }
	    else if (itemAt(index).type==8){
	    	// The self row is drawn 4 px lower than its slot.
	    	if (!measureOnly)
	    	   drawSelfRow(g,drawX,drawY+4+yOffset);
	    	yOffset+=selfRowHeight;
	    }
	    else if (itemAt(index).type==7){
	    	if (!measureOnly){
		       drawSectionHeader(g,itemAt(index).label,drawX,
		    		drawY+yOffset,(index==getSelectedIndex()));
		       // Graphics.SOLID is 0 and Graphics.DOTTED is 1, so a theme value below 2 is used
		       // directly as the stroke style; anything else falls back to a dotted line in the
		       // separator colour.
		       if (CanvasUtils.getIntResource(135)<2){
		           g.setColor(CanvasUtils.getIntResource(27));
		           g.setStrokeStyle(CanvasUtils.getIntResource(135));
		       } 
		       else {
		           g.setColor(CanvasUtils.getIntResource(125));
		           g.setStrokeStyle(Graphics.DOTTED);		    	   
		       }
		       // top and bottom section lines
		       g.drawLine(drawX,drawY+yOffset,
				          MainCanvas.screenWidth-4,
				          drawY+yOffset);
		       g.drawLine(drawX,drawY+yOffset+headerRowHeight,
		          MainCanvas.screenWidth-4,
		          drawY+yOffset+headerRowHeight);		       
		       g.setStrokeStyle(Graphics.SOLID);
		       }  
	    	   yOffset+=headerRowHeight;	    	
	}
	  else {
		    // Every row type not handled above is drawn as the more row.
		    if (!measureOnly){
		       //more row
		       drawMoreRow(g,drawX,drawY+yOffset);
		       g.setColor(CanvasUtils.getIntResource(125));
		       g.setStrokeStyle(Graphics.DOTTED);
		       g.drawLine(drawX,drawY+yOffset,
		              MainCanvas.screenWidth-4,
		              drawY+yOffset);
		       g.setStrokeStyle(Graphics.SOLID);
		       //bottom line under more
		       g.drawLine(drawX,drawY+yOffset+moreRowHeight,
		              MainCanvas.screenWidth-4,
		              drawY+yOffset+moreRowHeight);
		    }   
		    yOffset+=moreRowHeight;
	 }
	 index++;
	}//while

    if (!measureOnly){
     // The down marker shows when findNext finds rows past bottomIndex, or when the last row is
     // already shown but the rows still overflow with no scroll yet. The up marker below shows
     // when the page does not start at row 0, or starts there with a hidden part.
     index=findNext(bottomIndex);
	 if (index!=bottomIndex ||       //can scroll down
	     (index==bottomIndex && scrollOffset==0 &&(yOffset-scrollOffset>viewportHeight)))
         	 CanvasUtils.drawWarningIcon(g,
          MainCanvas.screenWidth-2-12,
          MainCanvas.screenHeight-2-12);
	
	 if ((topIndex!=0 || (topIndex==0 && scrollOffset!=0)))
		CanvasUtils.drawSettingsIcon(g,
	    MainCanvas.screenWidth-2-12,
	    MainCanvas.bottomBarHeight+2);
	  CanvasUtils.drawCorners(g,0,MainCanvas.bottomBarHeight,2,
				MainCanvas.screenWidth,MainCanvas.screenHeight-MainCanvas.bottomBarHeight);
      
     return MainCanvas.screenHeight;  	 
    }    
    else return yOffset;
    }
	}

	/**
	 * Clips to the list area inside the 2 px frame, below the bottom bar.
	 */
	public void setListClip(Graphics g){
		  g.setClip(2,MainCanvas.bottomBarHeight+2,		
       				MainCanvas.screenWidth-4,MainCanvas.screenHeight-MainCanvas.bottomBarHeight-4);
    
	}
  
    //counts the following children of the group that are not blocked
    public int colorItems(int startIndex,int groupId,int kidCount){
  		// Counts the contacts directly after the group that belong to it and are not blocked,
  		// stopping at the first blocked contact, a contact of another group or a non-contact row.
  		// Example: children with priorities 1, 2 and 99 give 2. The result is the first number of
  		// the "(n/m)" label.
  		int uncounter=0;
    	if (kidCount==0) return 0;
        startIndex++;
        while (startIndex<items.size() && itemAt(startIndex).type==1){
     		 Element item=itemAt(startIndex);
     	    if (groupId!=item.endIndex || item.priority==99) break;
     	    uncounter++;
       	    startIndex++;
        }
        return uncounter;
    }
	
  
	/**
	 * Paints a group row: a selected or normal gradient, top and bottom border lines, an open or
	 * closed sprite chosen by checked, and the name followed by " (uncounter/kids)".
	 */
	public void drawGroupRow(int xPos, int yPos,boolean HialLgt, 
			                   String groupName, boolean checked, int kids,int uncounter,
			                   Graphics g){
	  
      int yOffset=0;
      if (HialLgt){
     	 //draw Gradient
     	 for (int k=0;k<rowHeight;k++){
     		g.setColor(selectedGradient[k]);
     		g.drawLine(drawX,yPos+yOffset,
     				   MainCanvas.screenWidth-4+1,        
    				   yPos+yOffset);
  		    yOffset++;
     	}
       	g.setColor(CanvasUtils.getIntResource(96));
       	g.drawLine(xPos,   yPos, MainCanvas.screenWidth-4+1, yPos);
       	g.drawLine(xPos, yPos+rowHeight-1, MainCanvas.screenWidth-4+1,yPos+rowHeight-1);        	
	  }
      else {
      	 //draw Gradient
     	 for (int k=0;k<rowHeight;k++){
     		g.setColor(normalGradient[k]);
     		g.drawLine(drawX,yPos+yOffset,
     				   MainCanvas.screenWidth-4+1,        
    				   yPos+yOffset);
  		    yOffset++;
     	}
        g.setColor(CanvasUtils.getIntResource(99));
       	g.drawLine(xPos,   yPos, MainCanvas.screenWidth-4+1,  yPos);
       	g.drawLine(xPos, yPos+rowHeight-1, MainCanvas.screenWidth-4+1,yPos+rowHeight-1);
      }
      CanvasUtils.drawSpriteIcon(g,(checked)?5:4, xPos+4,
            yPos+(rowHeight/2)-6,Graphics.TOP |Graphics.LEFT);

      // The font is set before measuring, because the truncation width and the suffix position use
      // the current font.
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
        		(HialLgt)?Font.STYLE_BOLD:Font.STYLE_PLAIN,
        				Font.SIZE_SMALL));
      // The name gets what remains after the 20 px icon margin and the suffix; for example
      // viewportWidth 172 and a 30 px suffix leave 172-8-12-30 = 122 px.
      String name=CanvasUtils.truncateWithEllipsis(groupName,
    		  viewportWidth-8-12-g.getFont().stringWidth(" ("+uncounter+'/'+kids+')'),g);

      if (HialLgt) g.setColor(CanvasUtils.getIntResource(92));
      else g.setColor(CanvasUtils.getIntResource(93));
      g.drawString(name,xPos+8+12,
    		       yPos+(rowHeight/2)-MainCanvas.getLineHeight(g) /2-1,
    		       Graphics.TOP|Graphics.LEFT);
      g.drawString(" ("+uncounter+'/'+kids+')',xPos+8+12+g.getFont().stringWidth(name),
                         yPos+(rowHeight/2)-MainCanvas.getLineHeight(g) /2-1,
    		             Graphics.TOP|Graphics.LEFT);

      
	}
	
   /**
    * Has three paths. For the selected row while the marquee runs, it either paints the expanded
    * two-line row, returning false, or with onlyMarquee repaints just the message strip and
    * advances the marquee, returning true. Every other case paints one line from contact.fallback,
    * the cached "name - message" text, and returns false.
    */
   public boolean drawContactRow(int xPos, int yPos,boolean HialLgt,
   		Element contact,
   		String name, String message, int priority ,Graphics g,
   		int iconIndex,String buddyIcon, boolean onlyMarquee) {
      if (HialLgt==true && marqueeActive){
    	  int nameWidth;
    	  int messageWidth;
    	  // With an avatar shown, both lines leave room for it on the right; otherwise only the
    	  // icon margin is subtracted.
    	  if (buddyIcon!=null && MainCanvas.avatarsDisabled==false) {
    	     nameWidth=viewportWidth-12-12-MainCanvas.formLabelWidth;
    	     messageWidth=textWidth;
    	  }
    	  else {
    	     nameWidth=viewportWidth-12-8;
    	     messageWidth=viewportWidth-8;
    	  }
    	  if (!onlyMarquee){
              //draw the expanded selected row
              g.setColor(CanvasUtils.getIntResource(87));
              g.fillRect(xPos,yPos,viewportWidth,selectedRowHeight);
              g.setColor(CanvasUtils.getIntResource(88));
              g.drawLine(xPos, yPos, xPos+viewportWidth, yPos);
              g.drawLine(xPos, yPos+selectedRowHeight, xPos+viewportWidth, yPos+selectedRowHeight);
              CanvasUtils.drawSpriteIcon(g,iconIndex,xPos+4,yPos+(rowHeight/2)-6,Graphics.TOP |Graphics.LEFT);
              g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
              g.setColor(CanvasUtils.getIntResource(83));
              g.drawString(CanvasUtils.truncateWithEllipsis(name,nameWidth,g),xPos+8+12,
            		  yPos+(rowHeight/2)-MainCanvas.getLineHeight(g)/2-1,
            		  Graphics.TOP|Graphics.LEFT);
              g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
              g.setColor(CanvasUtils.getIntResource(85));
              if (message!=null) {
                  // The message is clipped to its own strip on the second line and shifted left by
                  // marqueeOffset; setListClip restores the list clip afterwards.
                  g.setClip(xPos+4,yPos+rowHeight,messageWidth,rowHeight);
                  g.drawString(message,xPos+4-marqueeOffset,yPos+rowHeight,
                		  Graphics.TOP|Graphics.LEFT);
                  setListClip(g);
              }
              if (buddyIcon!=null && MainCanvas.avatarsDisabled==false)
                  drawAvatar(g,buddyIcon,MainCanvas.screenWidth-2-4-MainCanvas.formLabelWidth,yPos+1,false);
              return false;
    	  }
    	  //only roll the message line
          g.setClip(xPos+4,yPos+rowHeight,		
				              messageWidth,rowHeight-1);
          // Clears the strip with the selected background before drawing the shifted text, so the
          // previous frame does not show through.
          g.setColor(CanvasUtils.getIntResource(87));
          g.fillRect(xPos+4,		
	   			              yPos+rowHeight,
	   			              messageWidth,rowHeight);
	      // The marquee stops once the offset passes the text width minus the strip width minus 3.
	      // Example: a 200 px message in a 120 px strip stops when the offset, counting up from 0
	      // in steps of 3, reaches 78.
	      if (message!=null) {
   		        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
      	        g.setColor(CanvasUtils.getIntResource(85));
      	        g.drawString(message,xPos+4-marqueeOffset,   
      	    		         yPos+rowHeight,
      	    		         Graphics.TOP|Graphics.LEFT);  
                //stop if remaining display length is 3px
		        if (marqueeOffset>g.getFont().
   		           stringWidth(message)-messageWidth-3) marqueeFinished=true;
		        else marqueeOffset+=3;
	      }
          return true;	
      }
      if (HialLgt){
          g.setColor(CanvasUtils.getIntResource(87));
          g.fillRect(xPos,		
        		yPos,
        		viewportWidth,rowHeight);
           g.setColor(CanvasUtils.getIntResource(88));
           g.drawLine(xPos, yPos, xPos+viewportWidth, yPos);
           g.drawLine(xPos, yPos+rowHeight, xPos+viewportWidth,yPos+rowHeight);
      }

      //draw buddy icon
      CanvasUtils.drawSpriteIcon(g,
      iconIndex,
      xPos+4,
      (yPos+(rowHeight/2)-6),
      Graphics.TOP |Graphics.LEFT);	

      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));

      if (message!=null) {
	      // The cached text is built once per message; setStatusMessage clears it, and with a null
	      // message it is rebuilt on every draw.
	      if(contact.fallback==null){
	       // rank is the split point after the name and one space. Example: name "abc" and message
	       // "hi" give fallback "abc - hi" and rank 4, so "abc " uses the name colour and "- hi"
	       // the message colour.
	       contact.rank=name.length()+1;
	       contact.fallback=CanvasUtils.truncateWithEllipsis(name+" - "+message,
			  viewportWidth-12-12,g);
	      }
      }
      else {
        contact.rank=-1;
        contact.fallback=CanvasUtils.truncateWithEllipsis(name,viewportWidth-12-12,g);
      }	      	               	      
      if (HialLgt) g.setColor(CanvasUtils.getIntResource(83));
      else g.setColor(CanvasUtils.getIntResource(84));
      // When there is no message, or truncation cut the text at or before the split point, the
      // whole string is drawn in the name colour.
      if (contact.rank!=-1 && contact.rank<contact.fallback.length()) {
        g.drawString((contact.rank==-1)?contact.fallback
    		         :contact.fallback.substring(0,contact.rank),			   
    		         xPos+8+12,			   
    		         (yPos+(rowHeight/2))-MainCanvas.getLineHeight(g) /2-1,
    		         Graphics.TOP|Graphics.LEFT);  
        int widthAdd=g.getFont().stringWidth(contact.fallback.
		         substring(0,contact.rank));
         if (HialLgt) g.setColor(CanvasUtils.getIntResource(85));
          else g.setColor(CanvasUtils.getIntResource(86));
    	
        g.drawString(contact.fallback.
    	        	   substring(contact.rank,contact.fallback.length()),			   
    	        	   xPos+8+12+widthAdd, 			   
    	        	   (yPos+(rowHeight/2))-MainCanvas.getLineHeight(g) /2-1,
    	        	   Graphics.TOP|Graphics.LEFT);  
      }
      else
         g.drawString(contact.fallback,			   
     		          xPos+8+12, 			   
     		          (yPos+(rowHeight/2))-MainCanvas.getLineHeight(g)/2-1,
     		          Graphics.TOP|Graphics.LEFT);      	
      return false;
	}
  
   /**
    * Paints the section header bar one pixel taller than headerRowHeight, down to the lower border
    * line paintList draws at yPos+headerRowHeight, then the icon at labelYOffset and the bold,
    * truncated label, leaving the plain font set.
    */
   public void drawSectionHeader(Graphics g,String name, int xPos, int yPos,boolean HialLgt){
   	
	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
    
   	if (HialLgt){
   		//fill header bar
   		g.setColor(CanvasUtils.getIntResource(76));
   		g.fillRect(xPos, yPos, MainCanvas.screenWidth-4,headerRowHeight+1);
   	}
   	else {
   		g.setColor(CanvasUtils.getIntResource(100));
   		g.fillRect(xPos, yPos, MainCanvas.screenWidth-4,headerRowHeight+1);
   	}
   	
    CanvasUtils.drawSpriteIcon(g,
	    	   39,
	    	   xPos+4,
	    	   yPos + labelYOffset,
	       Graphics.TOP |Graphics.LEFT);
    if (HialLgt) g.setColor(CanvasUtils.getIntResource(77));
    else g.setColor(CanvasUtils.getIntResource(101));
    //draw text 
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));	   

    g.drawString(CanvasUtils.truncateWithEllipsis(name,
 		    viewportWidth-12-12,g),
	            xPos+8+12,			   
 			          (yPos+headerRowHeight/2)-MainCanvas.getLineHeight(g)/2-1,
 			          Graphics.TOP|Graphics.LEFT);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
   }

   
   /**
    * Highlighted when focusIndex is 1, which relies on resetItems keeping the more row at index 1;
    * the label is string resource 159 with MainCanvas.moreCount filled in.
    */
   public void drawMoreRow(Graphics g, int xPos, int yPos){
	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));	
   	if (focusIndex==1){
   		//fill header bar
   		g.setColor(CanvasUtils.getIntResource(76));
   		g.fillRect(xPos, yPos, MainCanvas.screenWidth-4,moreRowHeight+1);
   	}
    //draw more icon
    CanvasUtils.drawSpriteIcon(g,
	    	   38, 
	    	   xPos+4, 
	    	   (yPos + labelYOffset),
	    	   Graphics.TOP |Graphics.LEFT);
    if (focusIndex==1) g.setColor(CanvasUtils.getIntResource(77));
    else g.setColor(CanvasUtils.getIntResource(81));
    
    //draw more text
    g.drawString(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(159),
    		String.valueOf(MainCanvas.moreCount)),
	        xPos+8+12,			   
            yPos+(moreRowHeight/2)-MainCanvas.getLineHeight(g)/2-1,
            Graphics.TOP|Graphics.LEFT);     		
   }

   /**
    * Two-line self row: avatar, presence icon, account name and up to four service icons on the
    * first line, status text on the second. Highlighted when focusIndex is 0.
    */
   public void drawSelfRow(Graphics g, int xPos, int yPos){
	int xOffset=0;
	if (focusIndex==0){
	 g.setColor(CanvasUtils.getIntResource(76));
	 g.fillRect(xPos, yPos-1-4, MainCanvas.screenWidth-4,selfRowHeight+1);
	}	
	//draw avatar
	 if (MainCanvas.avatarsDisabled==false){
	        drawAvatar(g,MainCanvas.settings.getString((short)3),
	        		xPos+4,yPos,true);
	  	    // Text and icons shift right by the avatar width plus 8 px when avatars are shown.
	  	    xOffset=8+MainCanvas.formLabelWidth;
     }
	   // Presence ids 1, 4, 3 and 99 map to icons 8, 9, 10 and 11, the same base-8 table
	   // updateStatus uses for priorities 4, 3 and 99; any other id keeps 8.
	   int index=8;
	   //pick up the presence icon
	   switch (parent.lastMessageId){
	   case 1: index=8;
	      break;
	   case 3: index=10;
	      break;
	   case 4: index=9;
          break;
	   case 99: index=11;
	      break;
	   }
	  
	 CanvasUtils.drawSpriteIcon(g,index,
			       xPos+xOffset+4,
			       yPos,
			       Graphics.TOP |Graphics.LEFT);
	 
	 //count the service icons to show
     int iconCounter=0;
	 
     if (  MainCanvas.canKick==true) iconCounter++;
     if (  MainCanvas.canAdvance==true) iconCounter++; 
     if (  MainCanvas.canRemoveMembers==true ) iconCounter++;	 
     if (  MainCanvas.canMute==true ) iconCounter++;	 	 

     //the icons are shown only if the account name still fits
     if (iconCounter>0){
     // The icons are kept only if the account name, cut to five characters plus "..." when longer,
     // still fits the width left beside them. Example: screenWidth 176, xOffset 40 and two icons
     // leave 176-8-40-12-24-8 = 84 px.
     if (((MainCanvas.settings.getString((short)1).length()>5)?
	 	 g.getFont().stringWidth
	 	(MainCanvas.settings.getString((short)1).substring(0,5)+"..."):
	 	 g.getFont().stringWidth	
	 	(MainCanvas.settings.getString((short)1)+"..."))
	 	 
	 	 >MainCanvas.screenWidth-8-xOffset-12-
	 	      iconCounter*12-iconCounter*4)
	 	  {
		     //clear the counter
		     iconCounter =0;
		  }
	 else {
	     iconCounter =0;
	     if (  MainCanvas.canKick==true) {
	    	 // Icons are placed right to left, 16 px apart, at screenWidth-18-16*n for the n-th
	    	 // drawn icon; each sprite choice depends on a companion flag.
	    	 CanvasUtils.drawSpriteIcon(g,
				MainCanvas.canEditTopic?12:15,
				   MainCanvas.screenWidth-2-4-12-12*iconCounter-4*iconCounter,
				   yPos,
				   Graphics.TOP |Graphics.LEFT);	      		  
			     iconCounter++;
	     }	
	    
	     if ( MainCanvas.canAdvance==true) {
	    	 CanvasUtils.drawSpriteIcon(g,
			 MainCanvas.canEditDescription?20:23,
			   MainCanvas.screenWidth-2-4-12-12*iconCounter-4*iconCounter,
			   yPos,
			   Graphics.TOP |Graphics.LEFT);	 
	    	 iconCounter++;
	     }
	     
	     if ( MainCanvas.canRemoveMembers==true ) {
	    	 CanvasUtils.drawSpriteIcon(g,
			 MainCanvas.canEditNames?16:19,
			   MainCanvas.screenWidth-2-4-12-12*iconCounter-4*iconCounter,
			   yPos,
			   Graphics.TOP |Graphics.LEFT);	 	    	 
	    	 iconCounter++;
	     }
	     
	     if ( MainCanvas.canMute==true ) {
	    	 CanvasUtils.drawSpriteIcon(g,
			 MainCanvas.isBusy?24:27,
			   MainCanvas.screenWidth-2-4-12-12*iconCounter-4*iconCounter,
			   yPos,
			   Graphics.TOP |Graphics.LEFT);	 	    	 
	    	 iconCounter++;
	     }
	 }
	 }
	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));	
    //draw account name
    if (focusIndex==0) g.setColor(CanvasUtils.getIntResource(77));
    else g.setColor(CanvasUtils.getIntResource(78));
    
    g.drawString(CanvasUtils.truncateWithEllipsis(MainCanvas.settings.getString((short)1),
 		        MainCanvas.screenWidth-8-xOffset-12-
 		        iconCounter*12-iconCounter*4,g),
    		    xPos+8+xOffset+12,
 		        yPos,
 		        Graphics.TOP|Graphics.LEFT);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));	

    //second line holds the status message
    if (focusIndex==0) g.setColor(CanvasUtils.getIntResource(77));
    else 
    if (CanvasUtils.isEmpty(MainCanvas.settings.getString((short) 4)))
          g.setColor(CanvasUtils.getIntResource(80));
    else g.setColor(CanvasUtils.getIntResource(79));    
    // The second line falls back to string resource 204 when the stored status, settings string 4,
    // is empty, and uses a different colour in that case.
    g.drawString(CanvasUtils.truncateWithEllipsis(
		    		(CanvasUtils.isEmpty(MainCanvas.settings.getString((short) 4)))?
	         			CanvasUtils.getStringResource(204):MainCanvas.settings.getString((short) 4),
	         		MainCanvas.screenWidth-4-4-xOffset,g),
      		     xPos+4+xOffset,
  		         yPos+rowHeight-1,
  		         Graphics.TOP|Graphics.LEFT);     
	
   }
   
   /**
    * 20 is Graphics.TOP|Graphics.LEFT; the image is centred in an formLabelWidth square. The own
    * avatar is kept in MainCanvas.ownAvatar after its first load.
    */
   public void drawAvatar(Graphics g,String buddyName,int xPos,int yPos, boolean self){
   	   // Loads through parent.loadImage only when settings string 9 is set; when no image is
   	   // available it calls parent.requestAvatar if Settings.fetchAvatars is on, and a null or
   	   // empty name draws default image resource 132.
   	   Image avatarImage=null;
   	   if (buddyName!=null && buddyName.length()>0){
   	      if (self && MainCanvas.ownAvatar!=null){
   	    	  avatarImage=MainCanvas.ownAvatar;
   	      }
   	      else if (MainCanvas.settings.getString((short)9)!=null){
   	        avatarImage=
   	    	parent.loadImage(MainCanvas.buildImageUrl(buddyName),
    		           true);
   	    	if (self) MainCanvas.ownAvatar=avatarImage;
   	      }

		   if (avatarImage!=null){
		     g.drawImage(avatarImage,
		         xPos+MainCanvas.formLabelWidth/2-avatarImage.getWidth()/2,
		         yPos+MainCanvas.formLabelWidth/2-avatarImage.getHeight()/2,
		         20);		 
		   }
		   else {
		     if (Settings.fetchAvatars) parent.requestAvatar(buddyName);
		   }
   	    }   
   	   else {
   		//draw default avatar
		   Image defaultImage=CanvasUtils.getImage(132);
		   g.drawImage(defaultImage,
			    	 xPos+MainCanvas.formLabelWidth/2-defaultImage.getWidth()/2,
			    	 yPos+MainCanvas.formLabelWidth/2-defaultImage.getHeight()/2,
			         20);
   	   }
   	}

    
  
   /**
    * Writes the contact as two ints and nine UTF strings in the fixed order parseItem reads back;
    * each null field is written as the "¤" marker, which parseItem turns back into null. A failure
    * while writing returns null, and an IOException from closing the streams is rethrown
    * unchecked.
    */
   public static byte[] serializeItem(Element item){
       byte [] arrayStream =null;	
       try {
       try {
    	writeBuffer = new ByteArrayOutputStream();
   	    dataOut = new DataOutputStream(writeBuffer);
        dataOut.writeInt(item.startIndex);
  	    dataOut.writeInt(item.endIndex);
  	    dataOut.writeUTF((item.label==null)?"¤":item.label);
   	    dataOut.writeUTF((item.name==null)?"¤":item.name);
   	    dataOut.writeUTF((item.description==null)?"¤":item.description);
   	    dataOut.writeUTF((item.hint==null)?"¤":item.hint);
   	    dataOut.writeUTF((item.caption==null)?"¤":item.caption);
   	    dataOut.writeUTF((item.footer==null)?"¤":item.footer);
   	    dataOut.writeUTF((item.link==null)?"¤":item.link);
  	    dataOut.writeUTF((item.tag==null)?"¤":item.tag);
   	    dataOut.writeUTF((item.alias==null)?"¤":item.alias);
   	    dataOut.flush();
        }  
        catch (Exception e) {return arrayStream;}
  	    finally {
           if (writeBuffer != null)
    		   writeBuffer.close();
  		   if (dataOut != null)
  		       dataOut.close();
  	    }
  	   // Closing a ByteArrayOutputStream has no effect, so its bytes are still available here.
  	   arrayStream=writeBuffer.toByteArray();
  	   return arrayStream;	 
       }
       catch (IOException e) {
    	   throw rethrow(e);
       }
      }
   

    /**
     * Reads the fields in serializeItem's order, keeping the start index under key 53 and the
     * group id under key 54. Any read failure returns null, which loadContacts skips.
     */
    public static Element parseItem(byte[] serializedItem) throws IOException{
     Element item=null;	
   	 String name;
   	 String label;
   	 String description;
   	 String hint;
   	 String caption;
   	 String footer;
   	 String link;
   	 String tag;
   	 String alias;
   	 int iconIndex=7;
   	try {
   	    readBuffer = new ByteArrayInputStream(serializedItem);
   	    dataIn = new DataInputStream(readBuffer);
   	    item=new Element(null,99,-1,0);
   	    item.setAttribute(53,String.valueOf(dataIn.readInt()));
   	    item.setAttribute(54,String.valueOf(dataIn.readInt()));
        label=dataIn.readUTF();
        item.setAttribute(4,(label.equals("¤"))?null:label);
        name=dataIn.readUTF();
        item.setAttribute(1,(name.equals("¤"))?null:name);
        description=dataIn.readUTF();
        // Each present indicator field also sets its icon key to 99 and picks an icon; a later
        // field overrides an earlier one, so the last present of description, hint, caption,
        // footer and link wins. The values 11, 15, 23, 27 and 19 are the priority-99 entries of
        // updateStatus's table (bases 8, 12, 20, 24, 16 plus 3); description and caption together
        // give 23.
        if (!description.equals("¤")) {
           item.setAttribute(57,description);
   	       item.setAttribute(58,"99");
   	       iconIndex=11;
        }
   	    hint=dataIn.readUTF();
        if (!hint.equals("¤")) {
           item.setAttribute(59,hint);
   	       item.setAttribute(60,"99");
   	       iconIndex=15;
        }
        caption=dataIn.readUTF();
        if (!caption.equals("¤")) {
           item.setAttribute(75,caption);
   	       item.setAttribute(76,"99");
   	       iconIndex=23;
        } 
        footer=dataIn.readUTF();
        if (!footer.equals("¤")) {
           item.setAttribute(77,footer);
   	       item.setAttribute(78,"99");
   	       iconIndex=27;
        } 
        link=dataIn.readUTF();
        if (!link.equals("¤")) {
           item.setAttribute(79,link);
   	       item.setAttribute(80,"99");
   	       iconIndex=19;
        } 
        tag=dataIn.readUTF();
        item.setAttribute(90,(tag.equals("¤"))?null:tag);
        alias=dataIn.readUTF();
        item.setAttribute(2,(alias.equals("¤"))?null:alias);
   	    
   	    // Loaded contacts always start at priority 99 until a status update arrives.
   	    item.setAttribute(69,"99");
   	    item.setAttribute(91,String.valueOf(iconIndex));
   	}
   	catch (Exception e) {
   		item=null;
   	}
    finally {
   		if (readBuffer != null)
   			readBuffer.close();
   		if (dataIn != null)
   			dataIn.close();
    }
   	return item;
   }

    /**
     * Opens store "31" without creating it, so a missing store returns false. Each record is
     * parsed and inserted with scroll false, letting insertItem sort it. An Error closes the store
     * and is rethrown; any exception closes it and returns false.
     */
    public boolean loadContacts() {
        Element newItem=null;
        store = null;
        recordEnum=null;
        try {
        	store = RecordStore.openRecordStore("31", false);
        	recordEnum = store.enumerateRecords(null,null,false);
        	while (recordEnum.hasNextElement()){
        	   int id = recordEnum.nextRecordId();
        	   newItem=parseItem(store.getRecord(id));
        	   if (newItem!=null)
                	insertItem(newItem,false,false);
        	}
        	//rebuild the enum
        	recordEnum.rebuild();
        	// rebuild refreshes the enumeration from the store and reset moves it back to the
        	// first record.
        	recordEnum.reset();
        }
        catch (Exception e) {
        	MainCanvas.closeStore(store);
        	return false;
        }
        catch (Error e) {
        	MainCanvas.closeStore(store);
        	throw e;
        }
        MainCanvas.closeStore(store);
        return true;
     }
     
     /**
      * Appends a new record to store "31", creating the store if needed. Any failure, including a
      * null from serializeItem failing on its length, deletes all stores and returns false.
      */
     public static boolean saveContact(Element item){
        byte[] serialOut = null;
        store = null;
	        try {	
			serialOut=serializeItem(item);
	        store = RecordStore.openRecordStore("31" ,true);
	        store.addRecord (serialOut, 0, serialOut.length);
	    } 
	    catch (Exception ex) {
	        deleteAllStores();
	return false;
	    }
	    finally {
        	MainCanvas.closeStore(store);
	    }
	    return true;
     }
     /**
      * Adds one record per contact to "31" and one per group to "30", in list order, under the
      * items lock. Contacts with neither a description nor a name are skipped. Any failure deletes
      * all stores and returns false; both stores are closed in every case.
      */
     public static boolean saveAllContacts(){
      synchronized(items) {
        RecordStore contacts=null;
        RecordStore groups=null;
        byte[] serialOut = null;
        try {
            contacts = RecordStore.openRecordStore("31",true);
            groups=RecordStore.openRecordStore("30" ,true);
            Element item=null;	
            for (int k=0;k<items.size();k++){
            	item=(Element)items.elementAt(k);
        		if (item.type==1) {
         		   //ignore empty contacts
        		    if ((item.description==null || item.description.equals("")) && 
        		         (item.name==null || item.name.equals(""))) continue;
        		 	serialOut=serializeItem(item);
        		    contacts.addRecord (serialOut, 0, serialOut.length);
        		}	
        		else 
        		if (item.type==0) {
 			  	    serialOut=serializeGroup(item);
 			        groups.addRecord(serialOut, 0, serialOut.length);
        		}
            }
            return true;
	    } 
	    catch (Exception ex) {
	        deleteAllStores();
      return false;
	    }
	    finally {
         MainCanvas.closeStore(contacts);
	    	 MainCanvas.closeStore(groups);
	    }      
      }
     }

	//find contact
	public static  int findContactRecord(Element item){
	// Returns the id of the first record in store "31" that the CacheEntry filter accepts for the
	// contact's start index, or -1 when there is none, the store is missing or anything fails.
	int recordId=-1;
	store = null;
	try {
        //open contact store
        store = RecordStore.openRecordStore("31" ,false);
	    // match settings go on static CacheEntry fields before the filter is built;
	    // findGroupRecord sets the same flag the other way.
	    CacheEntry.alternateFormat=false;
 	    CacheEntry.expectedKind=item.startIndex;
	    CacheEntry mf=new CacheEntry();
	    RecordEnumeration re = store.enumerateRecords(mf,null,false);
	    if (re.hasNextElement()) {
		      recordId= re.nextRecordId();
	    }
	    return recordId;
	  } catch (Exception ex) {
		//just return -1
	    return -1;           
	  }
	  finally {
	    MainCanvas.closeStore(store);
	  }
   }

	//find and update, create the record if none is stored
	public static void storeContact(Element item){
	// Overwrites the contact's existing record in place when findContactRecord finds one,
	// otherwise appends it through saveContact. A failed update deletes all stores.
	byte[] serialOut = null;
    int recordId=-1;
    if ((recordId=ContactList.findContactRecord(item))!=-1){
     try {
      //open contact store
      store = RecordStore.openRecordStore("31",false);
      serialOut=serializeItem(item);	
      //update the contact record
      store.setRecord(recordId,serialOut,0,serialOut.length);
	 } 
     catch (Exception ex) {
       deleteAllStores();
     }
     finally {
       MainCanvas.closeStore(store);
      }
    }
    else {
      //create new contact if none stored
      saveContact(item);
    }	
 }
	
	/**
	 * Deletes the contact's record when one is found; a failed delete removes all stores.
	 */
	public static void deleteContact(Element item){
		int recordId=-1;
		if ((recordId=findContactRecord(item))!=-1){
	  	try {
		 //open contact store
		 store = RecordStore.openRecordStore("31" ,false);
		 //delete at the given id	
		 store.deleteRecord(recordId);
		}
		catch (Exception e) {
		   //won't be able to delete reverting to purge state			
		    deleteAllStores();
		}
		 finally {
		   MainCanvas.closeStore(store);		
		 }
		}	
	}
	
    //deals with groups now
    public synchronized static byte[] serializeGroup(Element item){
       // Group record layout is the group id as an int, then the name as UTF. A null name makes
       // writeUTF throw, and the method returns null. Synchronized on the class.
       byte [] arrayStream =null;	
       try {
       try {
    	writeBuffer = new ByteArrayOutputStream();
   	    dataOut = new DataOutputStream(writeBuffer);
    	dataOut.writeInt(item.endIndex);
   	    dataOut.writeUTF(item.content);
   	    dataOut.flush();
        }  
        catch (Exception e) {return arrayStream;}
  	    finally {
           if (writeBuffer != null)
    		   writeBuffer.close();
  		   if (dataOut != null)
  		       dataOut.close();
  	    }
  	   arrayStream=writeBuffer.toByteArray();
  	   return arrayStream;	 
       }
       catch (IOException e) {
    	   throw rethrow(e);
       }
      }
   
    /**
     * Reads the id and name in serializeGroup's order; any read failure returns null.
     */
    public synchronized static Element parseGroup(byte[] serializedItem) throws IOException{
     Element item=null;	
   	 int endIndex;
   	 String content;
   	try {
   	    readBuffer = new ByteArrayInputStream(serializedItem);
   	    dataIn = new DataInputStream(readBuffer);
      	endIndex=dataIn.readInt();
      	content=dataIn.readUTF();
      	item=new Element(content,endIndex,false,0);
   	}
   	catch (Exception e) {
   		item=null;
   	}
    finally {
   		if (readBuffer != null)
   			readBuffer.close();
   		if (dataIn != null)
   			dataIn.close();
    }
   	return item;
   }

    
	/**
	 * Mirrors loadContacts for store "30", inserting each group in name order. insertItem places a
	 * grouped contact after its group only if that group row already exists, otherwise at the end
	 * of the list.
	 */
	public boolean loadGroups() {
		Element newItem=null;
		store = null;
		recordEnum=null;
		try {
		store = RecordStore.openRecordStore("30", false);
		recordEnum = store.enumerateRecords(null,null,false);
	    while (recordEnum.hasNextElement()){
    	   int id = recordEnum.nextRecordId();
    	   newItem=parseGroup(store.getRecord(id));
    	   if (newItem!=null)
    	      insertItem(newItem,false,false);
    	}
		recordEnum.rebuild();
		recordEnum.reset();
	    }
		catch (Exception e) {
	       MainCanvas.closeStore(store);
           return false;
		}
		catch (Error e) {
	       MainCanvas.closeStore(store);
	       throw e;
		}
		MainCanvas.closeStore(store);
		return true;
	}
     
	/**
	 * Appends a group record to store "30", creating it if needed; a failure deletes all stores
	 * and returns false.
	 */
	public static boolean saveGroup(Element item){
	    byte[] serialOut = null;
	    store = null;
	    try {	
		    serialOut=serializeGroup(item);
		    store = RecordStore.openRecordStore("30",true);
		    store.addRecord (serialOut, 0, serialOut.length);
		} 
	   catch (Exception ex) {
		 deleteAllStores();
		 return false;
		}
		finally {
		  MainCanvas.closeStore(store);
		}
	 return true;
	}

	//find group
	public static  int findGroupRecord(Element group){
	// Same lookup as findContactRecord on store "30", with CacheEntry switched to the alternate
	// format and matching the group id; failures are swallowed and give -1.
	int recordId=-1;
	store = null;
	try {
	   //open group store
	   store = RecordStore.openRecordStore("30", false);
	   CacheEntry.alternateFormat=true;
 	   CacheEntry.expectedType=group.endIndex;
	   CacheEntry mf=new CacheEntry();
	   RecordEnumeration re = store.enumerateRecords(mf,null,false);
	   if (re.hasNextElement()) {
		   recordId= re.nextRecordId();
	   }
	} catch (Exception ex) {
	  }
	finally {
	   MainCanvas.closeStore(store);
	}
   	return recordId;
    }  

	//find and update, create the record if none is stored
	public static void storeGroup(Element group){
	   // Updates the group's record in place when one is found, or appends a new one through
	   // saveGroup.
	   int recordId=-1;
	   if ((recordId=findGroupRecord(group))!=-1){
	    byte[] serialOut = null;
	    try {
           //open group store
		   store = RecordStore.openRecordStore("30",false);
		   serialOut=serializeGroup(group);	
		   //update the group record
		   store.setRecord(recordId,serialOut,0,serialOut.length);
		} 
		catch (Exception ex) {
	  	  deleteAllStores();
		} 
	    finally {
	      MainCanvas.closeStore(store);		
		}
      }
	  else {
		  //create new group if none stored
		  saveGroup(group);
	  }	
    }
		
	/**
	 * Deletes the group's record when one is found; a failed delete removes all stores.
	 */
	public static void deleteGroup(Element group){
		int recordId=-1;
		if ((recordId=findGroupRecord(group))!=-1){
	  	 try {
			//open  store
		    store = RecordStore.openRecordStore("30" ,false);
		    //delete at the given id	
		    store.deleteRecord(recordId);
		}
		catch (Exception e) {
		   deleteAllStores();
		}
		finally {
		   MainCanvas.closeStore(store);
		}
	  }	
    }

    /**
     * Each store is deleted in its own try, so a missing store does not stop the others.
     */
    public static void deleteAllStores() {
	   try {
	     RecordStore.deleteRecordStore("32");	
	   }
	   catch (Exception ex){}
	   try {
	      RecordStore.deleteRecordStore("30");	
	   }
	   catch (Exception ex){}
	   try {
	      RecordStore.deleteRecordStore("31");	 }
	   catch (Exception ex){}   
   }
/**
 * Loops forever: waits for wakeScroller's notify, stops any marquee, then sleeps 500 ms at a time
 * until the selection is the same before and after a sleep, and starts the marquee for that row.
 * The outer loop restarts after any exception, including InterruptedException.
 */
public void run() {
	while (true){
	try {
	 while (true){
	   synchronized (this){	  
		wait();
	   }
	   int selection=getSelectedIndex();
	   stopScroll();
	   while (true){
	    Thread.sleep(500);
	    if (getSelectedIndex()==selection) {
	    	//nothing to roll without a message
	    	if (itemAt(getSelectedIndex()).alias==null){
	    	  startScroll(false);
	       	  break;	
	    	}
	        // startScroll gets true only when the alias is wider than textWidth; a missing or
	        // fitting alias starts it with false.
	        if (MainCanvas.defaultFont.stringWidth(itemAt(getSelectedIndex()).alias) 
	            <= textWidth){
	          startScroll(false);
	     	  break;	
	        }
	        else startScroll(true);
	        break;
	     }
	    selection=getSelectedIndex();
	   }
	 }
	}
	catch (Exception e) {
	}
	}	
  }

    //rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and T is inferred as RuntimeException at each call, so
        // callers need no throws clause while the original checked exception propagates unchanged.
        // The RuntimeException return type lets callers write "throw rethrow(e)", so the calling
        // method visibly ends there.
        throw (T) thrown;
    }

}
