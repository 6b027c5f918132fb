/*
 * Builds and draws a scrollable form of typed items for a small-screen canvas: the constructor
 * fills a Vector of PanelInfo items for a numeric form type, then lays out a visible window and
 * places the cursor. Each item's id decides how it is measured and drawn: 2 text line, 4 spacer, 5
 * button, 6 checkbox, 10 underlined link, 12 choice list, 15 image, 16 image row, and 0, 1, 3 and
 * 9 boxed fields. The navigation methods move selected, topIndex and bottomIndex and set
 * drawFromEnd. paint reads that state to draw either downwards from topIndex or upwards from
 * bottomIndex. Layout metrics are static, so every instance shares the values set by the most
 * recent constructor call.
 */
package unnamed;

import com.quavovia.Roshan.GatewayThread;
import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.Main;
import com.quavovia.Roshan.MainCanvas;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FormScreen {

   
    /**
     * Header band height, derived from MainCanvas.lastIndex in the constructor; items are laid out
     * in the space below it.
     */
    private static int headerHeight;
    /**
     * Height of a button's box; consumeItemHeight and drawButton add 2 pixels of gap to it.
     */
    private static int buttonHeight;
    /**
     * Height in pixels of a spacer item (id 4), used both when measuring and when drawing.
     */
    private static int spacing=3; 
    /**
     * Font height plus 2, set on each construction; label lines take lineHeight plus 1, and
     * rowHeight and cellHeight copy this value.
     */
    private static int lineHeight;
    private static int rowHeight;
    private static int cellHeight;
    /**
     * Widest a wrapped text line may be; fixed once, when the class is loaded, from
     * MainCanvas.screenWidth.
     */
    private static int wrapWidth= MainCanvas.screenWidth - 6;
    /**
     * Width of field boxes and choice lists, 20 pixels narrower than the wrap width.
     */
    private static int fieldWidth= wrapWidth - 20; 
    
    /**
     * Form items in display order; selected, topIndex and bottomIndex are indexes into this
     * Vector.
     */
    public Vector items= new Vector(); 
    public String title;
    /**
     * Form type given to the constructor; it chooses the item layout and where the cursor first
     * lands.
     */
    public int type;
    /**
     * Index of the highlighted item.
     */
    private int selected= 0;
    /**
     * First item of the visible window; downward painting starts here.
     */
    private int topIndex= 0;
    /**
     * Last item of the visible window, which may be only partly shown; upward painting starts
     * here.
     */
    private int bottomIndex=0;
    // 1 when the list is laid out upwards from bottomIndex, 0 when downwards from topIndex
    private int drawFromEnd= 0; 
    /**
     * Number of choice-list items (id 12). It sizes the arrays paint uses to defer those lists, so
     * it must match how many times addChoice was called.
     */
    public int selectableCount= 0; 
    
    /**
     * One colour per header pixel row, rebuilt on each constructor call for the current header
     * height.
     */
    private static int[] headerGradient;
    /**
     * Gradient for the button being drawn, rebuilt on every drawButton call to fit buttonHeight.
     */
    private static int[] buttonGradient;
    /**
     * Height of the image decoded from resources bytes 3; set by the type 30 layout and by every
     * drawImageRow call, and used to measure id 16 rows.
     */
    private static int imageHeight; 
    
    /**
     * Source of the string and image bytes read by the type 30 layout and by drawImageRow; it must
     * be assigned before either runs.
     */
    public static Packet resources= null; 

    /**
     * Sets the shared metrics, fills items for the given type, then measures from the top to find
     * bottomIndex and moves the cursor to a first item. externalText is read only by types 18, 22,
     * 36, 53 and 57, and must be non-null for 18, 22, 36 and 53. group is read only by 52 and 57
     * and must hold Element objects.
     */
    public FormScreen(String title, int type, String externalText, Vector group){
		
        this.title= title;
        this.type= type;

        headerHeight=MainCanvas.lastIndex + 6;  
        lineHeight= MainCanvas.bufferGraphics.getFont().getHeight() + 2;	
        rowHeight=lineHeight;
        cellHeight=lineHeight;
        buttonHeight= MainCanvas.bufferGraphics.getFont().getHeight() + 4;
        
        // Interpolates between two colour resources with one entry per header row, matching how
        // paintHeader indexes it from 0 to headerHeight - 1.
        headerGradient= CanvasUtils.interpolateColors( CanvasUtils.getIntResource(62),  CanvasUtils.getIntResource(63), headerHeight);
        
        // Each case appends items top to bottom; that order is both the display order and the
        // order navigation walks.
        switch (type){
        	
         case 1:
        	 addTextLines("Ver: "+Main.version);
        	 addTextLines("Build: "+Main.version+".255");
        	
        	 addTextLines(CanvasUtils.getStringResource(315 ));
        	 addTextLines(CanvasUtils.getStringResource(312));
        	
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 addTextLines(CanvasUtils.getStringResource( 78)); 
        	 items.addElement(new PanelInfo(false, null, 10, "Terms and Conditions"));
         break; 
         
         case 9:
        	
        	 // Seven labelled rows with empty values, each made of a label line, a field and a
        	 // spacer, then one button.
        	 addLabeledRow(CanvasUtils.getStringResource( 93), null);
        	 addLabeledRow(  CanvasUtils.getStringResource( 182), null);
        	 addLabeledRow( CanvasUtils.getStringResource( 184), null);
        	 addLabeledRow(  CanvasUtils.getStringResource(194), null);
        	 addLabeledRow( CanvasUtils.getStringResource( 322), null);
        	 addLabeledRow( CanvasUtils.getStringResource( 133), null);
        	 addLabeledRow( CanvasUtils.getStringResource( 18), null);
        	 
        	 items.addElement(new PanelInfo(false, null, 5,  CanvasUtils.getStringResource(303)));
         break; 
         
         case 13:
        	
        	 // Host and port fields are prefilled from GatewayThread; of the two checkboxes, only
        	 // the one matching Main.mode starts checked.
        	 addLabeledRow(CanvasUtils.getStringResource(  270), GatewayThread.gatewayHost);
        	 addLabeledRow( CanvasUtils.getStringResource(  222), GatewayThread.gatewayPort);
        	 addWrappedField(CanvasUtils.getStringResource(  289), Main.mode == Main.MODE_ONLINE, CanvasUtils.getStringResource( 289));
        	 addWrappedField(CanvasUtils.getStringResource(  136), Main.mode == Main.MODE_LOCAL, CanvasUtils.getStringResource( 136));
        	 
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 items.addElement(new PanelInfo(false, null, 5,  CanvasUtils.getStringResource(  69)));
         break; 
         
         case 14:
        	
        	 addTextLines(CanvasUtils.getStringResource(  329));
        	
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	 addLabeledRow(CanvasUtils.getStringResource(184), MainCanvas.defaultLabel);
        	 
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource( 77)));
         break; 
         
         case 15:
        	
        	 addLabeledRow(CanvasUtils.getStringResource( 306), null);
        	 // A label line followed by a masked field (id 1); both carry resource 218, the label
        	 // setInputValues matches for its second input.
        	 items.addElement(new PanelInfo(false, null, 2,  CanvasUtils.getStringResource( 218)));
        	 items.addElement(new PanelInfo(false, null, 1,  CanvasUtils.getStringResource( 218)));
        	 // Three checkboxes whose checked state is whether settings 8, 5 and 7 equal 1.
        	 addWrappedField(CanvasUtils.getStringResource( 238), MainCanvas.settings.getInteger((short) 8).intValue() == 1, CanvasUtils.getStringResource( 238));
        	 addWrappedField( CanvasUtils.getStringResource( 27), MainCanvas.settings.getInteger((short) 5).intValue() == 1, CanvasUtils.getStringResource(  27));
        	 addWrappedField( CanvasUtils.getStringResource( 171), MainCanvas.settings.getInteger((short) 7).intValue() == 1, CanvasUtils.getStringResource( 171));
        	
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource( 170)));
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	 items.addElement(new PanelInfo(false, null, 10, CanvasUtils.getStringResource( 118)));
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	 items.addElement(new PanelInfo(false, null, 10,CanvasUtils.getStringResource( 235)));
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	 items.addElement(new PanelInfo(false, null, 10, CanvasUtils.getStringResource( 74)));
         break; 
         
         case 17:
        	
        	 items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource( 186)));
        	 items.addElement(new PanelInfo(false, null, 3, CanvasUtils.getStringResource( 186)));
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	 items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource(  187)));
        	 items.addElement(new PanelInfo(false, null, 3, CanvasUtils.getStringResource(  187)));
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 // This checkbox and its spacer appear only when MainCanvas.autoReconnect is set; the
        	 // box starts checked when setting 15 equals 2.
        	 if (MainCanvas.autoReconnect) {
        		 addWrappedField(CanvasUtils.getStringResource(41), MainCanvas.loadSetting(15) == 2,
        				 CanvasUtils.getStringResource(41));
            	 items.addElement(new PanelInfo(false, null, 4, null));
        	 }
  	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource( 42)));
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 // This link and spacer also depend on autoReconnect, so item indexes from here on
        	 // differ between the two cases.
        	 if (MainCanvas.autoReconnect) {
        	   items.addElement(new PanelInfo(false, null, 10, CanvasUtils.getStringResource( 66)));
        	   items.addElement(new PanelInfo(false, null, 4, null));
        	 }
        
        	 items.addElement(new PanelInfo(false, null, 10, CanvasUtils.getStringResource( 135)));
         break; 
         
         case 18:
         case 36:
         	int startPos=0;
             int endPos=0;
             // Splits externalText on newlines and wraps each piece. Example: "A\n\nB" gives the
             // wrapped "A", then a spacer for the empty piece, then the wrapped "B" once indexOf
             // returns -1.
             while (startPos<externalText.length()){
                 endPos=externalText.indexOf("\n", startPos);
                 if (endPos==-1){
                     addTextLines(externalText.substring(startPos, externalText.length()));
                     break;
                 } else {
                     // An empty piece between two consecutive newlines becomes a spacer instead of
                     // a text line.
                     if (externalText.substring(startPos, endPos)==null||externalText.substring(startPos, endPos).length()==0){
                       items.addElement(new PanelInfo(false, null, 4, null));
                     } else {
                       addTextLines(externalText.substring(startPos, endPos)); 
                     }
                 } 
                 // A text that ends in a newline stops here with startPos equal to its length, so
                 // no trailing item is added.
                 startPos=endPos+1;
             }
         break; 
         
         case 22:
        	
        	 items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource(306)));
        	
        	 // The extra text is added only when externalText equals resource 192; it shifts the
        	 // index of the field that follows, which matters to setInputValues' special case for
        	 // index 1.
        	 if (externalText.equals(CanvasUtils.getStringResource(192)))
        	   addTextLines(CanvasUtils.getStringResource( 97));
        	 
        	 items.addElement(new PanelInfo(false, null, 0, CanvasUtils.getStringResource(306)));

        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource( 218)));
        	 items.addElement(new PanelInfo(false, null, 1, CanvasUtils.getStringResource(218)));
         
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource( 249)));
         break; 
         
         case 23:
         
        	 addTextLines(CanvasUtils.getStringResource( 147));
        	
        	 addTextLines(CanvasUtils.getStringResource( 184));
        
        	 // An id 9 field, drawn with a '+' mark, labelled with resource 184.
        	 items.addElement(new PanelInfo(false, null, 9, CanvasUtils.getStringResource( 184)));
        	
        	 addLabeledRow(CanvasUtils.getStringResource( 331), MainCanvas.settings.getString((short) 1));
        	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource( 143)));
         break; 
         
         case 30: {
        	
        	 addLabeledRow(CanvasUtils.getStringResource( 306), null);
        	 addLabeledRow(CanvasUtils.getStringResource( 218), null);
        	 items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource( 184)));
        	 // This id 9 field is prefilled from resources string 1, so resources must be set
        	 // before a type 30 form is built.
        	 items.addElement(new PanelInfo(true, resources.getString((short) 1), 9, CanvasUtils.getStringResource( 184)));
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	 items.addElement(new PanelInfo(false, null, 2, "Date of Birth"));
        	 // Three choice lists follow (day, month, year), so paint needs three slots.
        	 selectableCount = 3;
        	 
        	 // Entry 0 is a placeholder with value "0"; days 1 to 31 are shown with two digits
        	 // ("07") and carry the plain number ("7") as their value.
        	 NamedPair[] days= new NamedPair[32];
        	 for (int day= 0; day < 32; day++) {
        		 if (day == 0)
        			 days[0]= new NamedPair("Day", "0");
        		 else
        			 days[day]= new NamedPair(String.valueOf(day).length() == 1 ? "0" + day : String.valueOf(day), String.valueOf(day));
        	 }
        	 addChoice(0, days, false, 0);
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	 
        	 // Same scheme for months: a placeholder, then "01" to "12" carrying "1" to "12".
        	 NamedPair[] months= new NamedPair[13];
        	 for (int month= 0; month < 13; month++) {
        		 if (month == 0)
        			 months[0]= new NamedPair("Month", "0");
        		 else
        			 months[month]= new NamedPair(String.valueOf(month).length() == 1 ? "0" + month : String.valueOf(month), String.valueOf(month));
        	 }
        	 addChoice(0, months, false, 0);
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	 
        	 // Years from 1932 on; the "Year" placeholder is inserted before 1980 and selected by default
        	 int defaultYear= 0;
        	 int yearCount;
        	 try {
        		 // One entry per year from 1932 up to the year before the current one, plus the
        		 // placeholder, which comes to the current year minus 1933 plus 2. If Calendar
        		 // throws, 78 entries are used.
        		 yearCount= Calendar.getInstance().get(Calendar.YEAR) - 1933 + 2;
        	 } catch (Exception ex) {
        		 yearCount= 78;
        	 }
        	 NamedPair[] years= new NamedPair[yearCount];
        	 // Before the placeholder, index i is labelled 1932 + i with value i + 1, so index 0
        	 // is 1932 with "1". At index 48 the placeholder is stored and index is bumped, so
        	 // 1980 lands at 49 with "50". After that, labels are index + 1931, so index 50 is
        	 // 1981 with "51". Values therefore count positions, not years.
        	 for (int index= 0; index < yearCount; index++) {
        		 if (index + 1933 - 1 == 1980) {
        			 defaultYear= index;
        			 years[index]= new NamedPair("Year", "0");
        			 index++;
        			 years[index]= new NamedPair("1980", String.valueOf(index + 1));
        		 } else if (defaultYear == 0) {
        			 years[index]= new NamedPair(String.valueOf(index + 1933 - 1), String.valueOf(index + 1));
        		 } else {
        			 years[index]= new NamedPair(String.valueOf(index + 1933 - 2), String.valueOf(index + 1));
        		 }
        	 }
        	 addChoice(defaultYear, years, false, 0);
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	 
        	 items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource( 104)));
        	 items.addElement(new PanelInfo(false, null, 16, CanvasUtils.getStringResource( 250)));
        	 // Decodes the image once to learn its height, which consumeItemHeight needs for the
        	 // id 16 row before anything has been painted.
        	 imageHeight= Image.createImage(resources.getBytes((short) 3), 0, resources.getBytes((short) 3).length).getHeight();
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	 
        	 // A checkbox that starts checked and carries "TC" as its extra value.
        	 addWrappedField(CanvasUtils.getStringResource( 138), true, "TC");
        	 items.addElement(new PanelInfo(false, null, 10, "Terms and Conditions"));
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	 
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource( 286)));
        	 items.addElement(new PanelInfo(false, null, 10, CanvasUtils.getStringResource( 135)));
         break; 
         }
         
         case 40:
        	
        	 addTextLines(CanvasUtils.getStringResource( 292));
        	
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 addLabeledRow(CanvasUtils.getStringResource( 184), MainCanvas.defaultLabel);
        
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource( 77)));
    	
         break; 
         
         case 41:
        	
        	 addTextLines(CanvasUtils.getStringResource( 101));
        	
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource( 105)));
        
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource( 246)));
        	
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(281)));
         break; 
         
         case 43:
        	
        	 // The text's placeholder is replaced with the current mode's name: resource 289 when
        	 // online, 136 otherwise.
        	 addTextLines(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource( 73), Main.mode== Main.MODE_ONLINE ? CanvasUtils.getStringResource( 289) :CanvasUtils.getStringResource(136)));
        	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(170)));
        	
        	 addTextLines(CanvasUtils.getStringResource(215));
        	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(236)));
         break; 
         
         case 49:
        	
        	 addTextLines(CanvasUtils.getStringResource(317));
         break; 
         
         case 52:
        	
        	 items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource( 219)));
        	 items.addElement(new PanelInfo(false, null, 9, CanvasUtils.getStringResource(184)));
        	 selectableCount = 1;
        
        	 addLabeledRow(CanvasUtils.getStringResource( 198), null);
        	 items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource( 125)));
        	
          	 Vector groupChoice= group;
          	 // Options are resource 207, then a fixed Create Friend Group entry marked selected,
          	 // which is drawn with a dashed underline while the list is open, then one entry per
          	 // Element with its content as label and its endIndex as value.
          	 NamedPair[] content= new NamedPair[ groupChoice.size() + 2];
          	 content[0]= new NamedPair(CanvasUtils.getStringResource( 207), CanvasUtils.getStringResource( 207));
             NamedPair choice= new NamedPair("Create Friend Group", "Create Friend Group");
             choice.selected= true;
             content[1]= choice;
             
             if (groupChoice.size() > 0)
               for (int i= 0; i < groupChoice.size(); i++) {
          	     Element e= (Element) groupChoice.elementAt(i);
          	     content[i + 2]= new NamedPair(e.content, String.valueOf(e.endIndex));              
               }
             
        	 addChoice(0, content, false, 0);
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource( 6)));
         break; 
         
         case 53:
        	
        	 addTextLines(externalText);
        	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource( 1)));
        	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource( 237)));
        		
        	 addWrappedField(CanvasUtils.getStringResource( 31), false, CanvasUtils.getStringResource( 31));
        	 addWrappedField(CanvasUtils.getStringResource( 23), false, CanvasUtils.getStringResource( 23));
         break; 
         
         case 54:
        	
        	 addTextLines(CanvasUtils.getStringResource( 221));
        	
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(  294)));
        	
        	 addTextLines(CanvasUtils.getStringResource(  215));
        
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 items.addElement(new PanelInfo(false, null, 5,CanvasUtils.getStringResource(  176)));
         break; 
         
         case 57:
        	
        	 items.addElement(new PanelInfo(false, null, 2,  CanvasUtils.getStringResource( 182)));
        	 // A field prefilled with externalText.
        	 items.addElement(new PanelInfo(false, externalText, 0, CanvasUtils.getStringResource( 306)));
        	 selectableCount = 1;
        
        	 items.addElement(new PanelInfo(false, null, 2,  CanvasUtils.getStringResource( 15)));
        	
        	 // Reuses the locals declared under case 52, which share the switch block's scope;
        	 // each is assigned again before use.
        	 groupChoice= group;

          	 content= new NamedPair[ groupChoice.size() + 2];
          	 content[0]= new NamedPair(CanvasUtils.getStringResource( 207), CanvasUtils.getStringResource( 207));
             choice= new NamedPair("Create Friend Group", "Create Friend Group");
             choice.selected= true;
             content[1]= choice;
             
             if (groupChoice.size() > 0)
               for (int i= 0; i < groupChoice.size(); i++) {
         	     Element e= (Element) groupChoice.elementAt(i);
         	     content[i + 2]= new NamedPair(e.content, String.valueOf(e.endIndex));
               }
             
             addChoice(0, content, false, 0);
             
             addWrappedField(CanvasUtils.getStringResource( 275), false, CanvasUtils.getStringResource( 274));
        	 items.addElement(new PanelInfo(false, null, 4, null));
        	
        	 items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource( 6)));
         }
    	
        // Measures items from the top to find the last one that fits below the header.
        topIndex= 0;
        int sizeLeftToFill= MainCanvas.screenHeight - headerHeight;
        int i= 0;
        
        for (i= 0; i < items.size(); i++) {
       	 sizeLeftToFill= consumeItemHeight(i, sizeLeftToFill);
       	 if (sizeLeftToFill < 0) break;
        }
        // If an item overflowed, it counts as the last, partly visible item; otherwise the loop
        // ran off the end and bottomIndex is the final item. Example: with 40 pixels free, a label
        // (lineHeight 14, so 15), a field (rowHeight 14, so 16) and a spacer (3) leave 6; a second
        // label then leaves -9, so bottomIndex is 3.
        bottomIndex= sizeLeftToFill < 0 ? i : i -1;
       
        i= 0;
        // Chooses the first item to select. Text-only types start at topIndex. Type 15 keeps
        // selection 0 and skips moveCursorTo. Type 40 looks for the first button. All other types
        // stop at the first item of a selectable kind.
        switch(type){
           case 18:
           case 36:
           case 49:
              i= topIndex;
              break;
           case 15:
           	return;
           case 40:
        	  while (getItemType(i) != 5)
        		  i++; 
        	  break;
           default:
        	  while (getItemType(i) != 5 &&
        	         getItemType(i) != 0 &&
        			 getItemType(i) != 1 &&
        			 getItemType(i) != 12 &&
        			 getItemType(i) != 9 &&
        			 getItemType(i) != 16 &&
        			 getItemType(i) != 3 &&
        			 getItemType(i) != 10 &&
        			 i < items.size()) i++;
        }             
        // moveCursorTo also shifts the window when i lies beyond bottomIndex.
        moveCursorTo(i);
    }

    /**
     * Replaces each id 16 item with a new one built as in the type 30 layout, so text set on it is
     * dropped; positions and the item count stay the same.
     */
    public void refreshImageItems() {
    	for (int i= 0; i < itemCount(); i++) 
    		if (getItemType(i) == 16) 
    			items.setElementAt(new PanelInfo(false, null, getItemType(i), CanvasUtils.getStringResource(250)), i);
    }
    
    /**
     * Appends three items: a label line showing key, an id 0 field holding value (null leaves it
     * blank) with key as its label, and a spacer. setInputValues finds fields by that label.
     */
    private void addLabeledRow(String key, String value) {
    	items.addElement(new PanelInfo(false, null, 2, key));
        items.addElement(new PanelInfo(false, (value != null) ? value : null, 0, key));
        items.addElement(new PanelInfo(false, null, 4, null));
    }
    
    /**
     * Scrolls only when a rough total of lineHeight + 1 per item exceeds the space below the
     * header; the per-type heights are not used here. Example: 200 free pixels and lineHeight 14
     * allow scrolling with 14 items (210 needed) but not with 13 (195). At the last item the
     * window stays put, yet drawFromEnd is still set so paint anchors to bottomIndex.
     */
    public void scrollDown(){
    	 synchronized (this) {
             if ((bottomIndex <= itemCount() - 1) && ((MainCanvas.screenHeight - headerHeight) - itemCount()* (lineHeight +1) <0)){
                
                 if (bottomIndex != itemCount() -1) {
                     bottomIndex= bottomIndex + 1;
                     topIndex= topIndex + 1;
                 }
                 drawFromEnd= 1; 
             }
         } 
    }
    
    /**
     * While a choice list is selected and open, moves its highlighted option down by one, stopping
     * at the last option, instead of leaving the item. Otherwise finds the next item of a
     * selectable kind. It then either moves the cursor within the window or, at or past
     * bottomIndex, rebuilds the window so that item is the last one.
     */
    public void selectNext(){
    	 synchronized (this) {

         if (getSelected() < itemCount() - 1) {

         	if (getItemType(getSelected()) == 12) {
         		PanelInfo ag= (PanelInfo) items.elementAt(getSelected());
         		if ((ag.id == 12) && ag.flag) {
         			ag.count += 1;
         			if (ag.count > ag.items.length - 1)
         			  ag.count -=1;
         			return;
         		} else
         			ag= null;
         	}
         	
         	// Skips everything except fields (0, 1, 3, 9), choice lists, image rows, buttons,
         	// links and enabled checkboxes.
         	int nextSelectable= getSelected() + 1;
         	

         	while ( (nextSelectable <= itemCount() -1 ) &&
         			((getItemType(nextSelectable) != 0 ) &&
                     (getItemType(nextSelectable) != 9 ) &&
                     (getItemType(nextSelectable) != 12 ) &&
                     (getItemType(nextSelectable) != 16 ) &&
         			 (getItemType(nextSelectable) != 1 ) &&
         			 (getItemType(nextSelectable) != 3 ) &&
                     (getItemType(nextSelectable) != 5 ) &&
                     (getItemType(nextSelectable) != 10 ) &&
                     ((getItemType(nextSelectable) != 6 ) ||
                       (getItemType(nextSelectable) == 6 && !isItemSelectable(nextSelectable))))) {
         		
         		nextSelectable++;
         	}

             // With nothing selectable below, the cursor goes to the last item, whatever its kind.
             if (nextSelectable > itemCount() -1) {
                 nextSelectable = itemCount() -1;
             }

             if (nextSelectable > itemCount() - 1) return;
             

             // Reaching bottomIndex makes the new item the bottom of the window; topIndex is then
             // found by measuring upwards.
             if (nextSelectable >= bottomIndex) {
                 moveCursorTo (nextSelectable);
                 
                 // Disabled checkbox lines directly below the target are taken into the window as
                 // well, so one of them may become bottomIndex.
                 if (getItemType(nextSelectable) == 6) {
                     while ((nextSelectable + 1 <=  itemCount() -1) && (getItemType(nextSelectable + 1) == 6 && !isItemSelectable(nextSelectable + 1))) {
                         nextSelectable= nextSelectable + 1;
                     }
                 }

                 
                 bottomIndex= nextSelectable;
                 int sizeLeftToFill=MainCanvas.screenHeight - headerHeight;
                 int i= bottomIndex;
                 // Walks up from bottomIndex, subtracting item heights until the space is used up.
                 while (i >= 0){
                     sizeLeftToFill= consumeItemHeight(i, sizeLeftToFill);
                     if ((sizeLeftToFill <0)){
                         break;
                     }
                     i--;
                 }

                 // If every item down to index 0 fit with space left, i ends at -1, topIndex
                 // becomes 0 and the form is drawn from the top. Otherwise topIndex is the item
                 // below the one that overflowed, and painting is anchored at the bottom. A
                 // remainder of exactly 0 also takes the bottom-anchored branch.
                 if (sizeLeftToFill > 0) {
                     topIndex= i + 1;
                     drawFromEnd= 0;
                 } else {
                     topIndex= i + 1;
                     drawFromEnd= 1;
                 } 

                 
             } else {

                 // Inside the window, an open choice list takes the step; any other item just
                 // moves the cursor to the target.
                 PanelInfo ag = (PanelInfo) items.elementAt(getSelected());
                 if ((ag.id == 12) && ag.flag) {
                      ag.count +=1;
                      if (ag.count > ag.items.length - 1)
                    	  ag.count -=1;
                 } else {
                	 moveCursorTo (nextSelectable);
                     }
                 ag= null;
             }
         } else if (getSelected() < items.size()) {
         	
         	// On the last item, the only possible effect is advancing an open choice list's
         	// option.
         	PanelInfo ag = (PanelInfo) items.elementAt(getSelected());
         	if ((ag.id == 12) && ag.flag) {
         		ag.count +=1;
         		if (ag.count > ag.items.length - 1)
              	  ag.count -=1;
         	} 
         	ag= null;
         	return;
         }
    }
    }
    
    /**
     * Measures all items from index 0 and scrolls only when they do not fit on screen. Then the
     * window moves up by one unless it is already at the top, and painting goes back to anchoring
     * at topIndex.
     */
    public void scrollUp(){
    	synchronized (this) {
            if (topIndex >= 0 ){
           	 int sizeLeftToFill=MainCanvas.screenHeight - headerHeight;
           	 for (int i= 0; i < itemCount(); i++) {
           		 sizeLeftToFill= consumeItemHeight(i, sizeLeftToFill);
           		 if (sizeLeftToFill < 0) {
           			 break;
           		 }
           	 }
           	 
           	 if (sizeLeftToFill < 0){
           		 
           		 if (topIndex > 0 ) {
           			 bottomIndex= bottomIndex -1;
           			 topIndex= topIndex - 1;
           		 }
           		 drawFromEnd= 0;	 
           	 }
            }
       }
    }
    
    /**
     * Steps back over spacers, label lines, images and disabled checkboxes; the scan stops at
     * index 0 without testing its kind. An open choice list moves its highlight up instead, not
     * below 0. This path never moves the cursor to index 0.
     */
    public void selectPrevious(){
    	synchronized (this) {
            if (getSelected() > 0) {

            int nextSelectable= getSelected() - 1;

            while (nextSelectable > 0 && (getItemType(nextSelectable) == 4 ||
                    getItemType(nextSelectable) == 2 ||
                    getItemType(nextSelectable) == 15 ||
                    (getItemType(nextSelectable) == 6 && !isItemSelectable(nextSelectable)) )) {

                nextSelectable-= 1;
            }


            PanelInfo ag = (PanelInfo) items.elementAt(getSelected());
            if ((ag.id == 12) && ag.flag) {
            	
            	ag.count -=1;
                    if (ag.count <0)
                    	ag.count= 0;
              } else if (nextSelectable > 0) {
                
               moveCursorTo (nextSelectable);
                
                  // Walks back over label lines and spacers directly above the new item so they
                  // scroll into view with it. Example: with items label 0, field 1, spacer 2,
                  // label 3, field 4 and field 4 selected, the cursor goes to 1, and the window
                  // then starts at 0, keeping the label shown.
                  while ((nextSelectable - 1 >= 0) && (getItemType(nextSelectable - 1) == 4 ||
                          getItemType(nextSelectable - 1) == 2 ) ) {
                       nextSelectable-= 1;
                  }
               if (nextSelectable <= topIndex) {

                    topIndex= nextSelectable;
                    // bottomIndex is recomputed by measuring forward from the new topIndex, ending
                    // on the first item that does not fit.
                    int sizeLeftToFill=MainCanvas.screenHeight - headerHeight;
                    int i= topIndex;
                    while (i < itemCount()) {
                      	
                        sizeLeftToFill= consumeItemHeight(i, sizeLeftToFill);
                        if (sizeLeftToFill < 0){
                            break;
                        }
                        i++;
                    }
                    bottomIndex= i;
                    drawFromEnd= 0;
                }
              }
           }
        }
    }
    
    /**
     * Subtracts one item's layout height from the remaining space and returns the rest, which may
     * go negative. Label and link lines take lineHeight + 1; fields and choice lists rowHeight +
     * 2; spacers 3; buttons buttonHeight + 2; images their own height; checkboxes cellHeight;
     * image rows rowHeight + 3 + imageHeight. An unknown id returns 0, so the next item with any
     * height drives the total negative.
     */
    private int consumeItemHeight(int i, int sizeLeftToFill){
		
		switch(getItemType(i)){
		  case 2:
		  case 10:
			  sizeLeftToFill-=(lineHeight + 1);
			  break;
		  case 0:
          case 9:
		  case 1:
          case 3:
          case 12:
			  sizeLeftToFill-=(rowHeight + 2);
			  break;
		  case 4:
			  sizeLeftToFill-=spacing;
			  break;
		  case 5:
			  sizeLeftToFill-=(buttonHeight+2);
			  break;
		  case 15:
			  sizeLeftToFill-=getItemImage(i).getHeight();
			  break;
		  case 6:
			  sizeLeftToFill-=cellHeight;
			  break;
		  case 16:
			  sizeLeftToFill-=(rowHeight + 3 + imageHeight);
			  break;
		  default:
			  return 0;
		}
		return sizeLeftToFill;
     }

    /**
     * Writes input0 into every id 0 or 1 field labelled resource 306, rebuilding it as a plain
     * field (id 0). Writes input1 into those labelled resource 218, rebuilding them as masked
     * fields (id 1).
     */
    public synchronized void setInputValues(String input0, String input1){
            
    	// Index of a blank field to focus. A blank input0 (checked after trim) always overwrites
    	// it; an empty input1 only sets it when nothing is recorded yet.
    	int lastInputEmptyFld= -1;
    	for (int i = 0; i < itemCount(); i++) {
	      if (getItemType(i) == 0 || getItemType(i) == 1) {
	    	  if (getLabel(i).equals(CanvasUtils.getStringResource(306))) {
	    		  if (input0 == null || (input0.trim().length() == 0))  
	    			  lastInputEmptyFld= i;
	    		  items.setElementAt(new PanelInfo(false, input0, 0, CanvasUtils.getStringResource( 306)), i);
	    	  } else if (getLabel(i).equals(CanvasUtils.getStringResource( 218))) {
	    		  if ((input1 == null || input1.length() == 0) && lastInputEmptyFld == -1)
	    			  lastInputEmptyFld= i;
	    		  items.setElementAt(new PanelInfo(false, input1, 1, CanvasUtils.getStringResource( 218)), i);
	    	  } 
	      } else if (getItemType(i) == 5) {
	    	  if (lastInputEmptyFld == 1) {
                  if (topIndex == 1) topIndex= 0;
	    		  selected= 1;
	    	  } else if (lastInputEmptyFld != -1) {
	    		  moveCursorTo(lastInputEmptyFld);
	    	  } else { 
	    		  if (i > bottomIndex) {
	    			  drawFromEnd= 1;
		    		  bottomIndex= i;
	    		  }
	    		  selected= i;
	    	  }
	      }
    	}
    }
    
    /**
     * This accessor and those below take the same object lock as the navigation methods and paint.
     */
    public synchronized int itemCount(){
        return items.size();
    }

    public synchronized int getSelected(){
        return selected;
    }
    
    /**
     * Returns the item's id, the code every layout and paint switch branches on.
     */
    public synchronized int getItemType(int i){
        return ((PanelInfo) items.elementAt(i)).id;
    }

    public synchronized Image getItemImage(int i){
        return ((PanelInfo) items.elementAt(i)).icon;
    }
    
    /**
     * selectNext and selectPrevious skip id 6 items for which this is false, and drawCheckbox
     * draws no box for them.
     */
    public synchronized boolean isItemSelectable(int itemNum){
        return ((PanelInfo) items.elementAt(itemNum)).enabled;
    }
    
    /**
     * For a checkbox this is its checked state; for a choice list the same flag marks the list as
     * open.
     */
    public synchronized boolean isChecked(int itemNum){
        return ((PanelInfo) items.elementAt(itemNum)).flag;
    }
    
    public synchronized void setChecked(int itemNum, boolean val){
       ((PanelInfo) items.elementAt(itemNum)).flag= val;
    }
    
    /**
     * setItemText and getValue share the field that boxed fields draw as their text. setItemValue
     * and getItemValue share the other field, which id 3 fields show instead when it is non-empty.
     */
    public synchronized void setItemText(int itemNum, String val){
       ((PanelInfo) items.elementAt(itemNum)).title= val;
    }
    
    public synchronized void setItemValue(int itemNum, String val){
       ((PanelInfo) items.elementAt(itemNum)).label= val;
    }
    
    public synchronized String getValue(int itemNum){
       return ((PanelInfo) items.elementAt(itemNum)).title;
    }
    
    public synchronized String getItemValue(int itemNum){
       return ((PanelInfo) items.elementAt(itemNum)).label;
    }
    
    /**
     * Returns the label text that label lines, buttons and links draw and that setInputValues
     * matches on.
     */
    public synchronized String getLabel(int itemNum){
       return ((PanelInfo) items.elementAt(itemNum)).subtitle;
    }
    
    /**
     * Copies the saved option back into the current one, reverting moves made since
     * saveItemCursor.
     */
    public synchronized void restoreItemCursor(int itemNum){
       ((PanelInfo) items.elementAt(itemNum)).count= ((PanelInfo)items.elementAt(itemNum)).kind;
    }
    
    /**
     * Saves the current option so restoreItemCursor can return to it.
     */
    public synchronized void saveItemCursor(int itemNum){
       ((PanelInfo) items.elementAt(itemNum)).kind= ((PanelInfo) items.elementAt(itemNum)).count;
    }
    
    /**
     * Clips to the area inside the frame so items cannot draw over the header or border, then
     * paints items in the direction drawFromEnd chooses. Finally it clips to the header band and
     * paints the header last, over any item that crossed into it.
     */
    public synchronized void paint(Graphics g){
    	g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));        
         CanvasUtils.drawFramedBox(g, 0, headerHeight, 2, 
        		           MainCanvas.screenWidth, (MainCanvas.screenHeight - headerHeight), false, false);
         g.setClip(2, headerHeight + 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - headerHeight - 4);
         if (drawFromEnd == 0) {
           
           paintFromTop(g);
         } else {
           paintFromBottom(g);
         }

        g.setClip(0, 0, MainCanvas.screenWidth, headerHeight);
        paintHeader(g);
        
        CanvasUtils.drawCorners(g, 0, headerHeight, 2, MainCanvas.screenWidth, (MainCanvas.screenHeight - headerHeight));
    }

     /**
      * Draws items from topIndex, each helper returning the height it used, until the next item
      * would start below the screen. Choice lists only reserve their row here; their y and index
      * go into arrow and origin, which hold selectableCount entries.
      */
     private void paintFromTop(Graphics g){
        int drawAt=headerHeight;
       
        int i=topIndex;

        int[] arrow=new int[selectableCount];
        int[] origin=new int[selectableCount];
        int arrows=0;
        while ((drawAt<=MainCanvas.screenHeight)&&(i<=itemCount()-1)) {
         g.setStrokeStyle(Graphics.SOLID);
         PanelInfo item= (PanelInfo) items.elementAt(i);  
         switch(item.id){
             case 0:
             case 9:
             case 1:
             case 3:
               drawAt+=drawFieldItem(g, item.id, item.title, item.label, item.subtitle, drawAt, (i==getSelected()));
               break;
                case 2:
                  drawAt+=drawTextLine(g, item.subtitle, drawAt);
                break;
                case 4:
                    drawAt+=spacing;
                break;
                case 5:
                    drawAt+=drawButton(g, item.subtitle, 6, drawAt, (i==getSelected()));
                break;
                case 6:
                    drawAt+=drawCheckbox(g, item.subtitle, 6, drawAt, (i==getSelected()), item.enabled, item.flag);
                break;
                case 10:
                    drawAt+=drawHighlightText(g, item.subtitle, 6, drawAt, (i==getSelected()));
                break;
                case 12:
                  // choice lists are drawn after the other items so an open list lies on top
                  arrow[arrows]=drawAt;
                  drawAt += rowHeight+2;
                 
                  origin[arrows]=i;
                  arrows++;
                break;
                case 15:
                 drawAt+= drawImageItem(g, item.icon, 6, drawAt);
                break;
                case 16:
                  drawAt += drawImageRow(g, item.title, drawAt, (i==getSelected()));
                  break;
         }
         
         i++;
        }
        
        int dropCountry= -1;
        // The arrays start zeroed, so the first slot holding index 0 ends the loop; in these
        // layouts no choice list sits at index 0.
        for (int j=0; j<origin.length; j++) {
	       if (origin[j] == 0) break; 
	       
	       PanelInfo ag = (PanelInfo) items.elementAt(origin[j]);
	       // At most one list can be both selected and open; its slot is remembered in dropCountry
	       // and drawn once the loop ends.
	       if ((origin[j] == getSelected()) && ag.flag) {
	    	   dropCountry= j;
	       } else
	         drawChoiceList(g, 4, arrow[j], (origin[j] == getSelected()), ag.items, ag.count, ag.kind, ag.flag, ag.position);
	       ag= null;
        }
        
       if (dropCountry != -1) {
    		PanelInfo ag = (PanelInfo) items.elementAt(origin[dropCountry]);
    		drawChoiceList(g, 4, arrow[dropCountry], (origin[dropCountry] == getSelected()), ag.items, ag.count, ag.kind, ag.flag, ag.position);  
       }
      	
     // Scroll hints: one icon near the top when items above are hidden, one near the bottom when
     // drawing ran past the screen.
     if (topIndex>0){
       CanvasUtils.drawSettingsIcon(g, (MainCanvas.screenWidth - 2)-12,headerHeight+2); 
     }
     
     if (drawAt>MainCanvas.screenHeight){
       CanvasUtils.drawWarningIcon(g, (MainCanvas.screenWidth - 2) - 12, MainCanvas.screenHeight - 2 - 12); 
    }
	}
   

    /**
     * Walks back from bottomIndex, starting one button height plus 4 above the bottom edge. Each
     * item is drawn with its top at the current drawAt, then drawAt moves up by the height it
     * returned. Choice lists are deferred as in paintFromTop.
     */
    private void paintFromBottom(Graphics g){
        int drawAt=MainCanvas.screenHeight - buttonHeight - 4;
       
        int i=bottomIndex;

        int[] index=new int[selectableCount];
        int[] origin=new int[selectableCount];
        int arrow=0;
        while ((drawAt>=0)&&(i>=0)) {
          
         PanelInfo item= (PanelInfo) items.elementAt(i);  
         switch(item.id){
                case 0:
                case 9:
                case 1:
                case 3:
                  drawAt-=drawFieldItem(g, item.id, item.title, item.label, item.subtitle, drawAt, (i==getSelected()));
                break;
                case 2:
                  drawAt-=drawTextLine(g, item.subtitle, drawAt);
                break;
                case 4:
                    drawAt-=spacing;
                break;
                case 5:
                    drawAt-=drawButton(g, item.subtitle, 6, drawAt, (i==getSelected()));
                break;
                case 6:
                    drawAt-=drawCheckbox(g, item.subtitle, 6, drawAt, (i==getSelected()), item.enabled, item.flag);
                break;
                case 10:
                    drawAt-=drawHighlightText(g, item.subtitle, 6, drawAt, (i==getSelected()));
                break;
                case 12:
                  index[arrow]=drawAt;
                  drawAt -= rowHeight+2;
                  
                  origin[arrow]=i;
                  arrow++;
                break; 
                case 15:
                    drawAt-=drawImageItem(g, item.icon, 6, drawAt);
                break;
                // The image row is drawn at drawAt minus the image height, and drawAt then drops
                // by rowHeight more.
                case 16:
                  drawAt -= imageHeight;
                  drawImageRow(g, item.title, drawAt, (i==getSelected()));
                  drawAt -= rowHeight;
                  
                break;
         }
         
         i--;
        }

        
        int dropCountry= -1;
        for (int j=0; j<index.length; j++) {
	       if (origin[j] == 0) break; 
	       
	       PanelInfo ag = (PanelInfo) items.elementAt(origin[j]);
	       if ((origin[j] == getSelected()) && ag.flag) {
	    	   dropCountry= j;
	       } else
	         drawChoiceList(g, 4, index[j], (origin[j] == getSelected()), ag.items, ag.count, ag.kind, ag.flag, ag.position);
	     
        }
        if (dropCountry != -1) {
    		PanelInfo ag = (PanelInfo) items.elementAt(origin[dropCountry]);
    		drawChoiceList(g, 4, index[dropCountry], (origin[dropCountry] == getSelected()), ag.items, ag.count, ag.kind, ag.flag, ag.position);  
        }
          
     // The icons appear only when drawing ran above the top; the lower one only when bottomIndex
     // is not the final item.
     if (drawAt<0){
	   if (topIndex>=0){
         CanvasUtils.drawSpriteIcon(g, 68, (MainCanvas.screenWidth - 2)-12, headerHeight+2, 20);
	   }
       if (bottomIndex!=itemCount() - 1){
         CanvasUtils.drawSpriteIcon(g, 69, (MainCanvas.screenWidth - 2)-12,MainCanvas.screenHeight - 2 - 12, 20);
       } 
     }
    }

    /**
     * Draws one horizontal line per header row in its gradient colour, then centres the title at
     * the top.
     */
    private void paintHeader(Graphics g){
        int subdomain=0; 
        while (subdomain<headerHeight){

        	 g.setColor(headerGradient[subdomain]);
             g.drawLine(0, subdomain, MainCanvas.screenWidth + 1, subdomain);
             subdomain++;
         }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(CanvasUtils.getIntResource(64));
        g.drawString(title, MainCanvas.screenWidth/2, 0, Graphics.HCENTER | Graphics.TOP);

        
    }
    
    /**
     * Returns the image height plus 2 as the space the image used.
     */
    private int drawImageItem(Graphics g, Image icon, int gapx, int aty){
        g.drawImage(icon, gapx, aty, Graphics.TOP | Graphics.LEFT);
        return icon.getHeight() + 2;
   	
    }
    
    /**
     * Draws a sprite only for enabled checkboxes: frame 3 or 2 when selected, 1 or 0 otherwise,
     * the odd frame when checked. The text starts 16 pixels right of gapx and is centred within
     * cellHeight.
     */
    private int drawCheckbox(Graphics g, String subdomain, int gapx, int aty, boolean people, boolean countries, boolean wait){
	    
        g.setColor(CanvasUtils.getIntResource(48));
    	
    	if (countries) {
    	  if (people)
    		  CanvasUtils.drawSpriteIcon(g, wait ? 3 : 2, gapx, aty + 2, 20);
    	  else
    		  CanvasUtils.drawSpriteIcon(g, wait ? 1 : 0, gapx, aty + 2, 20);
        }
    	
    	g.drawString(subdomain, gapx + 4 + 12, (aty + cellHeight/2 - MainCanvas.getLineHeight(g)/2), Graphics.LEFT | Graphics.TOP);
  	 
    	return cellHeight + 2;
    }
  
    /**
     * Draws a closed list as a box holding its current option (index old) and a down-arrow sprite;
     * wait overrides the box width, with 0 meaning fieldWidth. When the list is selected and open
     * (people and group), it also draws the options as a drop-down, keeping old among the visible
     * rows.
     */
    private int drawChoiceList(Graphics g, int gapx, int aty, boolean people, NamedPair[] countries, int old, int features, boolean group, int wait){
    	
    	int wtf= gapx + (wait == 0 ? fieldWidth: wait);
    	
    	CanvasUtils.drawFilledPanel(g, gapx, wtf, aty, aty + rowHeight, CanvasUtils.getIntResource(49),
                             CanvasUtils.getIntResource(52), CanvasUtils.getIntResource(53));

    	// A selected, closed list gets an outline; the arrow is hidden only while the list is both
    	// open and selected.
    	if (people && !group) 
    		CanvasUtils.drawOutlineBox(g, gapx, gapx + fieldWidth, aty, aty + rowHeight);
    	if (!people || !group)
          CanvasUtils.drawSpriteIcon(g, 69, wtf - 12, aty, 20);
    	
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(CanvasUtils.getIntResource(47));
	    // A negative option index leaves the box empty.
	    if (old >= 0)
           g.drawString(CanvasUtils.truncateWithEllipsis(countries[old].key, fieldWidth, g), gapx + 4, aty + 2, Graphics.LEFT | Graphics.TOP);
        
       // an open list opens upwards in the lower half of the screen, downwards otherwise
       if (group && people) {
    	  int zero= 0;
    	  
         int dropCountry= gapx;
         int dropItem= aty + rowHeight;
         int listTop= dropItem;
         int dropHeight= -1;
         
          int positions;  
	      // Example of the upward case: aty 200, bottomBarHeight 20 and rowHeight 16 give 11 rows,
	      // so the list starts at y 24 and ends at the field's top edge, 200.
	      if (aty > (MainCanvas.screenHeight)/2) {
	    	 positions= (aty - MainCanvas.bottomBarHeight)/rowHeight;
	         dropItem= aty - positions*rowHeight;
	         listTop= dropItem;
	      } else {
	         // Downward case: the rows that fit between the field's bottom edge and the screen
	         // bottom. With screenHeight 320, rowHeight 16 and aty 40, that is 16 rows starting at
	         // y 56.
	         positions= (MainCanvas.screenHeight - rowHeight - aty)/rowHeight;
	      }
	      
	      int start= 0;
	      int end= 0;
	      
	      // Upwards, positions becomes the last row offset, so start to end spans the same row
	      // count, and start keeps old as the bottom row when needed. With 11 rows and old 15,
	      // rows 5 to 15 are shown.
	      if (aty > (MainCanvas.screenHeight)/2) {
	    	  positions= positions -1;
	    	  start= old - positions < 0 ? 0 : old - positions;
	    	  end= ((start + positions) > (countries.length-1)) ? countries.length -1 : start + positions;
	      } else if (old + 1 > (MainCanvas.screenHeight - listTop)/rowHeight) {
	    	  start= old + 1 - positions;
	    	  end= (start + positions - 1) > (countries.length - 1) ? countries.length - 1 : start + positions - 1;
	      } else {
	    	  // Otherwise the list starts at option 0; end is clamped so a short list draws only
	    	  // its own rows.
	    	  end= positions - 1 > (countries.length - 1) ? countries.length - 1 : positions - 1;
	      }
	      dropHeight= rowHeight*(end - start + 1);
	      int row= start;
    	  while( row <= end ) {
    		  g.setColor(row == old ? CanvasUtils.getIntResource(55) 
    				                  : CanvasUtils.getIntResource(54));
    		  g.fillRect(gapx, dropItem, wait == 0 ? fieldWidth : wait, rowHeight);
    	      if (row == old) 
                 g.setColor(CanvasUtils.getIntResource(56));
              else
  	  	         g.setColor(CanvasUtils.getIntResource(57));	 
    		 
              g.drawString(CanvasUtils.truncateWithEllipsis(countries[row].key, fieldWidth - 4 - 12, g), gapx + 4 + 12, dropItem + 2, Graphics.LEFT | Graphics.TOP);
    		// Options flagged selected get a dashed underline: 4-pixel dashes every 5 pixels
    		// across the field width, at most 100 of them.
    		if (countries[row].selected) {
    		   int maxLen= 0;
    		   int x= gapx;
    		   while ((maxLen++ < 100) && (x + 3 <= (fieldWidth + gapx))) {
    			  g.setColor(CanvasUtils.getIntResource(58));
                  g.drawLine(x, dropItem + rowHeight - 1, x + 3, dropItem + rowHeight - 1);
                  x+= 5;
    		   }
    		 }
    		 
    		 dropItem= dropItem + rowHeight;
    		 row= row + 1;
    	  }
        
    	  g.setColor(CanvasUtils.getIntResource(55));
    	  g.drawRect(dropCountry, listTop, (wait == 0  ? fieldWidth : wait), dropHeight);
    	  
          // These markers show that options lie above start or below end; their y depends on which
          // way the list opened.
          if (start > 0) {
        	  CanvasUtils.drawSettingsIcon(g, (wait == 0 ? fieldWidth : wait) - 10, aty > (MainCanvas.screenHeight)/2 ? listTop + 2 : aty + 18);
    	  }
          if (end < (countries.length - 1)) {
              CanvasUtils.drawWarningIcon(g, (wait == 0 ? fieldWidth : wait) - 10, aty > (MainCanvas.screenHeight)/2 ? aty - 12 : listTop + dropHeight - 12);
          
          }
       }
                    
        // Returns the same height consumeItemHeight charges for id 12.
        return rowHeight + 2;
    }
    
    /**
     * Draws at x 4, centred within lineHeight, and returns lineHeight + 1, the height
     * consumeItemHeight charges for id 2.
     */
    private int drawTextLine(Graphics g, String subdomain, int aty){   
         g.setColor(CanvasUtils.getIntResource(48));
         g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         g.drawString(subdomain, 4, aty + lineHeight/2 - MainCanvas.getLineHeight(g)/2, Graphics.LEFT | Graphics.TOP);	 
         return lineHeight + 1;
    }
    
   /**
    * subdomain is the item id, person its text, countries the alternate text used by id 3, and
    * requests whether it is selected. id 9 boxes start at x 16 with a '+' at the left; all others
    * start at x 4. Every box has the same right edge, 4 + fieldWidth.
    */
   private int drawFieldItem(Graphics g, int subdomain, String person, String countries, String wait, int aty, boolean requests){
    	
        if (subdomain == 9) {
        	CanvasUtils.drawFilledPanel(g, 16, 4 + fieldWidth, aty,
                    aty + rowHeight, CanvasUtils.getIntResource(49),
                    CanvasUtils.getIntResource(52), CanvasUtils.getIntResource(53));
        	g.setColor(CanvasUtils.getIntResource(48));
       	    g.drawString("+", 6, aty + 2, Graphics.LEFT | Graphics.TOP);
       	   
        } else {
           
        	CanvasUtils.drawFilledPanel(g, 4, 4+fieldWidth, aty, aty + rowHeight, 
        		                                 CanvasUtils.getIntResource(49), CanvasUtils.getIntResource(52), CanvasUtils.getIntResource(53));
            
        }
        if (requests) {	 
        	if (subdomain == 9)
        	  CanvasUtils.drawOutlineBox(g, 16, 4 + fieldWidth, aty, aty + rowHeight);
        	else
               CanvasUtils.drawOutlineBox(g, 4, 4+fieldWidth, aty, aty + rowHeight);
       }
        // Text is drawn only when non-empty; the width left for it shrinks when the '+' mark or an
        // icon takes room.
        if (person!=null && person.length() > 0){
            g.setColor(CanvasUtils.getIntResource(47));
            if (subdomain==1){
               // password fields show one '*' per character
               StringBuffer c = new StringBuffer();
               for (int i = 0; i < person.length(); i++) {
            	   c.append('*');
               }
               person=c.toString();
            }
            
            // id 3 shows countries when that is non-empty and person otherwise, keeping 18 pixels
            // clear for the icon drawn after it.
            if (subdomain==3) {
            	g.drawString(CanvasUtils.truncateWithEllipsis(CanvasUtils.isEmpty(countries) ? person : countries, 
            			     fieldWidth-(12)-6, g), 6, 
            			     aty + rowHeight/2 - MainCanvas.getLineHeight(g)/2, Graphics.LEFT | Graphics.TOP);
            } else if (subdomain == 9)
                g.drawString(CanvasUtils.truncateWithEllipsis(person, fieldWidth-(12)-4, g), 18, 
    	   		     aty + rowHeight/2 - MainCanvas.getLineHeight(g)/2, Graphics.LEFT | Graphics.TOP);	
            else
              g.drawString(CanvasUtils.truncateWithEllipsis(person, fieldWidth-(4), g), 6, 
    	   		     aty + rowHeight/2 - MainCanvas.getLineHeight(g)/2, Graphics.LEFT | Graphics.TOP);	
            
        }
        if (subdomain==3)
         CanvasUtils.drawSpriteIcon(g, 6, (4 + fieldWidth) - 12 - 2, aty + rowHeight/2 - 6 + 1, Graphics.LEFT | Graphics.TOP);
         return rowHeight + 2;
    }

   /**
    * Decodes the image from resources bytes 3 on every call and stores its height in imageHeight.
    * It then draws a half-width box holding person, with the image below it. The returned
    * rowHeight + imageHeight + 3 matches what consumeItemHeight charges for id 16.
    */
   private int drawImageRow(Graphics g, String person, int aty, boolean requests) {
  	
	   Image icon= Image.createImage(resources.getBytes((short) 3), 0, resources.getBytes((short) 3).length);
	   imageHeight= icon.getHeight();
	   CanvasUtils.drawFilledPanel(g, 4, (4 + fieldWidth)/2, aty + 1, aty + 1 + rowHeight, 
        		                      CanvasUtils.getIntResource(49), CanvasUtils.getIntResource(52), CanvasUtils.getIntResource(53));
	   
       if (requests) {
    	   CanvasUtils.drawOutlineBox(g, 4, (4 + fieldWidth)/2, aty + 1 , aty + rowHeight);
       } 
       if (person != null && person.length() > 0){
            g.setColor(CanvasUtils.getIntResource(47));
        	g.drawString(CanvasUtils.truncateWithEllipsis(person, fieldWidth-(4), g), 6, 
 	   		     aty + 1, Graphics.LEFT | Graphics.TOP);	
       }
       g.drawImage(icon, 4, aty + rowHeight + 3, Graphics.TOP | Graphics.LEFT);
       return rowHeight + imageHeight + 3;
  }

    /**
     * The button is as wide as its caption plus 10 pixels. buttonGradient gets bottom - aty - 1
     * entries, exactly one per row from aty + 1 to bottom - 1, so the fill loop stays within it.
     * Returns buttonHeight + 2, the same as consumeItemHeight charges.
     */
    private int drawButton(Graphics g, String subdomain, int gapx, int aty, boolean people){

         int right= gapx + g.getFont().stringWidth(subdomain) + 10;
         int bottom= aty + buttonHeight;
         
         CanvasUtils.drawBorder(g, gapx, right, aty, bottom, 
        		CanvasUtils.getIntResource(52), CanvasUtils.getIntResource(53));
             buttonGradient= CanvasUtils.interpolateColors(CanvasUtils.getIntResource(18), CanvasUtils.getIntResource(19), bottom - aty - 1);
             
    	
            int k= 0;
            for (int i= aty + 1; i <= bottom - 1; i++) {
            	g.setColor(buttonGradient[k++]);
                g.drawLine(gapx + 1, i, right - 1, i);
            }
            
            if (people) {
               CanvasUtils.drawOutlineBox(g, gapx, right, aty, bottom);
      
            }	 
        
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(CanvasUtils.getIntResource(20));   
            g.drawString(subdomain, gapx + 6, aty + (bottom - aty - MainCanvas.getLineHeight(g))/2, Graphics.LEFT | Graphics.TOP);
        
         return buttonHeight + 2;
    }
   
   /**
    * font is the x position and zoom the y. Both states use an underlined font, and selection adds
    * a filled box behind the text. The plain font is restored before lineHeight + 2 is returned.
    */
   private int drawHighlightText(Graphics g, String dictionary, int font, int zoom, boolean tree){

	   if (tree) {
         
         g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
    	 g.setColor(CanvasUtils.getIntResource(59));
         g.fillRect(font, zoom + 2, g.getFont().stringWidth(dictionary) + 3, lineHeight - 2);

	     g.setColor(CanvasUtils.getIntResource(60));
        	 
         g.drawString(dictionary, font + 1, zoom + 3, Graphics.LEFT | Graphics.TOP);
         } else {
           
           g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
       	   g.setColor(CanvasUtils.getIntResource(61));
           g.drawString(dictionary, font + 1, zoom + 3, Graphics.LEFT | Graphics.TOP);
        }
         
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
   	    return lineHeight + 2;
    }

    /**
     * Adjusts the window before selecting. A target past bottomIndex becomes the new bottom, but
     * topIndex moves down by only one, whatever the distance. A target above topIndex becomes the
     * new top, and bottomIndex moves up by one. Label lines and spacers are selected unless they
     * are the last item, in which case selected keeps its old value.
     */
    public synchronized void moveCursorTo(int stPtr) {
        
    	
    	if (stPtr > bottomIndex) {
    		topIndex+= 1;
    		bottomIndex = stPtr;
    	} else if (stPtr < topIndex) {
    		topIndex = stPtr;
    		bottomIndex += -1;
    	}
    	
        if (getItemType(stPtr) == 2 || getItemType(stPtr) == 4){
        	if (stPtr != itemCount() - 1)
        		selected= stPtr;
        } else selected= stPtr;
    }
 
    /**
     * Word-wraps lines into label items (id 2) no wider than wrapWidth. Example: if "aa bb" fits
     * but "aa bb cc" does not, it adds "aa bb" and then "cc". A word wider than wrapWidth still
     * gets a line of its own and is not split. An empty string adds nothing on this path.
     */
    public synchronized void addTextLines(String lines) {
        
        int indx= 0;
        int component= 0;
        String textx= "";
        String myLine= "";
        
        // count the space-separated words
        if (lines.length() > 0) {
          // For "a b", indexOf finds 1 and then -1; ++indx turns -1 into 0, which ends the loop
          // with component 2.
          do {
             component++;
             indx= lines.indexOf(" ", indx);
        	} while (++indx > 0);
        }
        
        indx= 0;
        
        // When setting 6 is zh-CN, wrapText does the wrapping instead and may break between
        // characters; an empty string then yields one empty label item.
        if (MainCanvas.settings.getString((short) 6).equals("zh-CN")) {
        	
        	Vector myLabel= wrapText(lines, MainCanvas.bufferGraphics.getFont(), wrapWidth);
        	for (int i= 0; i < myLabel.size(); i++) {
        		items.addElement(new PanelInfo(false, null, 2, myLabel.elementAt(i).toString()));
        	}
        	return;
        }

        for (int i = 0; i < component; i++) {
            
            if (i < component -1) {
               textx = lines.substring(indx, lines.indexOf(" ", indx));	
               indx = lines.indexOf(" ", indx) + 1;	
            } else {
          	     textx = lines.substring(indx, lines.length());	
            }

          // The current line grows while the joined text fits; otherwise the line is flushed if
          // non-empty, and the word starts a new line.
          if (myLine.length() > 0 && MainCanvas.bufferGraphics.getFont().stringWidth(myLine + " " + textx) <= wrapWidth) {            
        	  myLine = myLine.concat(" " + textx);

          } else if (myLine.length() == 0 && MainCanvas.bufferGraphics.getFont().stringWidth(textx) <= wrapWidth) {
              
        	 myLine = myLine.concat(textx);
        	

          } else {
        	
              if (myLine != null && myLine.length() > 0) {
               	items.addElement(new PanelInfo(false, null, 2, myLine));
                
              }
        	  
          	  myLine= textx;
          	
          }

          // The last word always flushes the current line.
          if ((i +1) == component){
        	items.addElement(new PanelInfo(false, null, 2, myLine));
          }
        }
        myLine= null;
        textx= null;
        
    }
    
    // Breaks text into lines of at most maxPixelWidth; CJK text may break anywhere, other text at spaces
    public Vector wrapText(String text, Font font, int maxPixelWidth) {
    	Vector lines= new Vector();
    	String s= text;
	    int numLines = 0;
    	int_linen:
    	for (int int_linen = 0, n_lword = s.length(); int_linen <= n_lword; int_linen++) {
    		// At the end of the text, the remainder from numLines becomes the last line, even when
    		// it is empty.
    		if ((int_linen) >= s.length()) {
    			lines.addElement(s.substring(numLines, int_linen));
    			numLines = int_linen;
    			
    			break int_linen;
    		}
    		
    		// Compares the width up to int_linen with the width including one more character, so
    		// the break is taken at the first position where the next character would overflow.
    		int lineWidth = font.stringWidth(s.substring(numLines, int_linen));
    		int nextWidth = font.stringWidth(s.substring(numLines, int_linen + 1));
    		if (lineWidth <= maxPixelWidth && nextWidth > maxPixelWidth) {
    
    			// Any char value of 19968 or more passes this test, since a Java char never
    			// exceeds 65535; the line then ends right before int_linen.
    			if ((s.charAt(int_linen - 1) >= 19968 && s.charAt(int_linen - 1) <= 171941)) {
    				lines.addElement(s.substring(numLines, int_linen));
    				numLines = int_linen;
    				continue;
    			}
      
                // Other text backs up to a space. Example: with room for 10 characters, "hello
                // world" overflows at index 10; the scan backs up to index 6, whose preceding char
                // is the space, so "hello " becomes a line and the next one starts at "world".
                while (s.charAt(int_linen) != 32 && s.charAt(int_linen - 1) != 32) {
                	int_linen--;
                }

                // When the scan stops on a space, the line ends before it and the space is
                // skipped.
                if (s.charAt(int_linen) == 32) {
         			lines.addElement(s.substring(numLines, int_linen));
         			int_linen++;
         			numLines = int_linen;	
                } else if (s.charAt(int_linen - 1) == 32){
                	lines.addElement(s.substring(numLines, int_linen));
         			numLines = int_linen;	
                }

    		}
    	}

    	return lines;
    }
    
    /**
     * Adds a checkbox (id 6) whose text is wrapped 23 pixels narrower than wrapWidth to leave room
     * for the box. kanji is its initial checked state and chinese its extra value. Only the first
     * line belongs to the checkbox; the rest become label lines. An empty string adds nothing
     * outside the zh-CN path.
     */
    public synchronized void addWrappedField(String pinyin, boolean kanji, String chinese) {
    
        if (MainCanvas.settings.getString((short) 6).equals("zh-CN")) {
            
        	Vector myLabel= wrapText(pinyin, MainCanvas.bufferGraphics.getFont(), wrapWidth - 19 - 4);
        	for (int i= 0; i < myLabel.size(); i++) {
        	  if (i == 0)
        	    items.addElement(new PanelInfo(true, kanji, chinese, 6, 
            	                myLabel.elementAt(i).toString()));
        	  else 
                items.addElement(new PanelInfo(false, null, 2, myLabel.elementAt(i).toString()));
        	}
        	myLabel= null;
        	
        	return;
        }
    	
    	int indx= 0;
        int component= 0;
        String textx= "";
        String myLine= "";
        boolean requests= true;
        
        if (pinyin.length() > 0) {
          do {
             component++;
             indx= pinyin.indexOf(" ", indx);
        	} while (++indx > 0);
        }
        
        indx= 0;
        
        for (int i = 0; i < component; i++) {
            
            if (i < component -1) {
               textx = pinyin.substring(indx, pinyin.indexOf(" ", indx));	
               indx = pinyin.indexOf(" ", indx) + 1;	
            } else {
          	     textx = pinyin.substring(indx, pinyin.length());	
            }

          if (myLine.length() > 0 && MainCanvas.bufferGraphics.getFont().stringWidth(myLine + " " + textx) <= 
        		                                 (wrapWidth - 19 - 4)) {            
        	  myLine = myLine.concat(" " + textx);

          } else if (myLine.length() == 0 && MainCanvas.bufferGraphics.getFont().stringWidth(textx) <=
        		                                   (wrapWidth - 19 - 4)) {
              
        	 myLine = myLine.concat(textx);
        	

          } else {
        	
        	// the first line goes beside the checkbox, the rest of the text below it
        	if (requests) {
        	  // On the first overflow, the rest of the original text from the first line's length
        	  // onwards is added unwrapped as one label line, and the method returns. Example: for
        	  // "Remember my password" with room for "Remember my", the label is " password",
        	  // leading space included. If the first word alone is too wide, the checkbox text is
        	  // empty and the whole text follows as the label.
        	  items.addElement(new PanelInfo(requests, kanji, chinese, 6, myLine));
        	  if (!myLine.trim().equals(pinyin.trim()))  
            	  items.addElement(new PanelInfo(false, null, 2, pinyin.substring(myLine.length())));
        	  return;
            }
            items.addElement(new PanelInfo(false, null, 2, myLine));
            requests= false;
            myLine= textx;
        		
          }

          // If every word fits, the checkbox gets the whole text and the leftover test finds
          // nothing to add.
          if ((i +1) == component){
            if (requests) {
              items.addElement(new PanelInfo(requests, kanji, chinese, 6, myLine));
              if (!myLine.trim().equals(pinyin.trim()))  
            	  items.addElement(new PanelInfo(false, null, 2, pinyin.substring(myLine.length())));
              return;
            }
            items.addElement(new PanelInfo(false, null, 2, myLine));
            requests= false;
          }
        }
    	
    }
    
    /**
     * Returns the key of the first option whose value is "0", which in the date lists is the Day,
     * Month or Year placeholder; returns null when no option has it.
     */
    public String findDefaultLabel(PanelInfo question) {
    	for (int questionOne = 0; questionOne < question.items.length; questionOne++) {
    		if (question.items[questionOne].value.equals("0"))
    			return question.items[questionOne].key;
    	}
    	return null;
    }
    
    /**
     * Appends a choice list (id 12) over labels, enabled, with defaultOption as its starting
     * option; every caller here passes 0 as the last argument. Each call needs its own slot in
     * selectableCount so paint can defer the list.
     */
    public synchronized void addChoice(int defaultOption, NamedPair[] labels,
                  boolean option, int fail) {
         items.addElement(new PanelInfo(true, 12, defaultOption, defaultOption, labels, false, fail)); 
    }

}
