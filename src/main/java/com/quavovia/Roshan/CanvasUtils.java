/*
 * Static helpers for a canvas-based MIDP client, drawing boxes, bars, backgrounds and icons from
 * images and colors stored as attributes of MainCanvas.currentContact. Those attributes are read
 * through getImage and getIntResource, and drawSpriteIcon cuts 12-pixel cells out of one sprite
 * sheet. Text helpers measure strings with a Font to wrap, truncate or fit them, and parse simple
 * tag markup read from a reader into tags and text runs, then into space-separated attributes. URL
 * helpers strip, join and fill addresses against MainCanvas.defaultPrefix or the gateway address,
 * and persistence helpers keep a single setting, a key/value copy of MainCanvas.imageCache and one
 * record store per cache entry in RMS. Decoded images and the attribute parse position live in
 * static fields shared by every caller, so cached images stay until clearImageCache drops them.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import unnamed.ItemData;

/**
 * Holds no instance state; every field and method is static.
 */
public final class CanvasUtils {
    /**
     * Lazily filled image slots: spriteSheet is loaded on the first drawSpriteIcon call and
     * smallIcon by getImage for id 132; clearImageCache resets both.
     */
    private static Image smallIcon, spriteSheet;
    /**
     * Start offset of the piece before the one parseTagAttributes last read, kept between its
     * outer-loop passes so the next search resumes there; being static, it is shared by all
     * callers.
     */
    private static int parseIndex = -1;
    /**
     * Per-id image slots that getImage fills on a cache miss and clearImageCache resets.
     */
    private static Image tileImage, borderImage, cornerImage, bgTile, stripeImage;


    /**
     * Covers the area from (x, y) with copies of image 130 on a fixed 6-pixel grid, whatever the
     * image's own size. At the end of each row the index is reset to -1, which becomes 0 after the
     * increment. A row runs until i*6 exceeds w, so one tile is drawn past the edge, and rows stop
     * once verticaltiles*6 exceeds h. Example: w=20 draws tiles at offsets 0, 6, 12, 18 and 24,
     * then starts the next row. maxTiles bounds only the length of a single row.
     */
    public static void tileBackground(Graphics g, int x, int y, int w, int h) {
        int maxTiles = 100;
        int verticaltiles = 0;
        Image tile = getImage(130);
        
        for (int i=0; i < maxTiles; i++) {
            g.drawImage(tile, (i * 6 + x), (verticaltiles * 6) + y, 
                        Graphics.TOP|Graphics.LEFT);
           
            if ( (i * 6) > w ) {
                i = -1;
                verticaltiles++;
            }
            
            if ( (verticaltiles * 6) > h ) 
                i = maxTiles;
        }
    }

    /**
     * Clips to an 8-pixel-high strip of width w at (x, y) and tiles image 133 across it at the
     * image's own size, using the same row-restart loop as tileBackground. It then draws sprite 70
     * for type 0, or sprite 71 raised 4 pixels for type 1. Other types draw no icon, h is not
     * read, and the clip is left set for the caller.
     */
    public static void drawHeaderBar(Graphics g, int x, int y, int w, int h,
                                     int type) {
        
            int maxTiles = 1000;
            int verticaltiles = 0;
            // The clip keeps the tiles within 8 pixels of height whatever the tile size; it is not
            // restored afterwards.
            g.setClip(x, y, w, 8);
            Image tile = getImage(133);
            
            for (int i=0; i < maxTiles; i++) {
                g.drawImage(tile, (i * tile.getWidth()) + x, 
                            (verticaltiles * tile.getHeight()) + y,
                            
                            Graphics.TOP|Graphics.LEFT);
               
                if ( (i * tile.getWidth()) > w ) {
                    i = -1;
                    verticaltiles++;
                }
                
                // The loop ends once the row offset passes 8, the fixed strip height, not the h
                // parameter.
                if ( (verticaltiles * tile.getHeight()) > 8 ) 
                    i = maxTiles;
            }
        
        switch (type) {
            case 0:
                // w/2 - 6 centres the 12-pixel sprite cell horizontally within the bar.
                drawSpriteIcon(g, 70, x + (w/2) - 6, y, 
                               Graphics.TOP|Graphics.LEFT);
                break;
                
            case 1:
                drawSpriteIcon(g, 71, x + (w/2) - 6, 
                              y-4, Graphics.TOP|Graphics.LEFT);
                break;
        }
    }

    /**
     * Chooses sprite 60 for false and 61 for true; with drawSpriteIcon's layout these are column
     * 15, rows 0 and 1 of the sheet.
     */
    public static void drawCheckIcon(Graphics g, boolean status, int x, int y) {
        int icon;
        
        if (status == false)
            icon = 60;
        else
            icon = 61;
        
        drawSpriteIcon(g, icon, x, y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Chooses sprite 62 for false and 63 for true, which are column 15, rows 2 and 3 of the sheet.
     */
    public static void drawRadioIcon(Graphics g, boolean status, int x, int y) {
        int icon;
        
        if (status == false)
            icon = 62;
        else
            icon = 63;
      
        drawSpriteIcon(g, icon, x, y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Looks the id up as a short in MainCanvas.currentPacket and returns null when no packet is
     * loaded; the empty starting value is always overwritten.
     */
    public static String getStringResource(int id) {
        String value = "";
        
        if (MainCanvas.currentPacket != null)
            value = MainCanvas.currentPacket.getString((short) id);
        else
            value = null;
            
        return value;
    }
    
    /**
     * Returns the attribute's integer from MainCanvas.currentContact, or 0 when the attribute is
     * absent, so a missing color draws black rather than failing; currentContact itself must be
     * set.
     */
    public static int getIntResource(int id) {
        int value = 0;
             
        if (MainCanvas.currentContact.getAttribute((short) id) != null)
            value = MainCanvas.currentContact.getInteger((short) id);
          
        return value;
    }

    /**
     * Fills a w by h box at y with color 124 as a border, then fills the area inset 2 pixels with
     * color 123, white for a search box, or color 43 when selected. Only an unselected non-search
     * box then gets image 126: tiled over the inner area when attribute 127 is nonzero, otherwise
     * placed once at one inner corner chosen by attribute 128. x and type are not read, so the box
     * always starts at x=0, and the clip is left on the inner area.
     */
    public static void drawFramedBox(Graphics g, int x, int y, int type,
                                    int w, int h, boolean search, boolean selected) {
                                    
        Image tile = null;
        
        if (search == false && selected == false)
            tile = getImage(126);
        
        // The first clip bounds the border fill to the box; the second limits the inner fill and
        // any tiles to 2 pixels in from each edge.
        g.setClip(0, y, w, h);
        g.setColor(getIntResource(124));
        g.fillRect(0, y, w, h);
        g.setClip(2, y+2, w - 4, h - 4);
        
        if (selected == false) {
            if (search == false)
                g.setColor(getIntResource(123));
            else
                g.setColor(0xffffff);
        }
        
        else {
            g.setColor(getIntResource(43));
        }

        g.fillRect(2, y+2, w - 4, h - 4);
  
        // A missing attribute reads as 0, which sends the image down the single-corner branch.
        int tiled = getIntResource(127);
        int corner = getIntResource(128);
        
        
        if (tile != null) {
            if (tiled != 0) {
                // Same row-restart loop as tileBackground, but stepping by the image's size and
                // stopping after a row passes h - 4. Any exception is printed and ends the tiling.
                try {
                    int maxTiles = 500;
                    int verticaltiles = 0;
                    
                    for (int i=0; i < maxTiles; i++) {
                        g.drawImage(tile, (i * tile.getWidth()) + 2, 
                                    (verticaltiles * tile.getHeight()) + y + 2,
                                    Graphics.TOP|Graphics.LEFT);
                       
                        if ( (i * tile.getWidth()) > (w - 4) ) {
                            i = -1;
                            verticaltiles++;
                        }
                        
                        if ( (verticaltiles * tile.getHeight()) > (h - 4) ) 
                            i = maxTiles;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
   
            else {
                // The corner value is also the anchor of the corner image
                switch (corner) {
                     // In Graphics, 20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT and 40
                     // BOTTOM|RIGHT, so each case pins the image to the matching inner corner; any
                     // other value draws nothing.
                     case 20:
                        g.drawImage(tile, 2, y + 2, corner);
                        break;
                        
                    case 24:
                        g.drawImage(tile, 0 + w - 2, y + 2, corner);
                        break;
                    
                    case 36:
                        g.drawImage(tile, 2, (y + h) - 2, corner);
                        break;
                        
                    case 40:
                        g.drawImage(tile, 0 + w - 2, (y + h) - 2, corner);
                }
            }
        }
   }

   /**
    * Draws a 2-pixel border in color 124 around an inner area filled with bgcolor, as
    * drawFramedBox does, then sets the four inner corner pixels back to the border color, rounding
    * the inner rectangle by one pixel. x, type, item and fixedHeight are not read, and the clip
    * stays on the inner area.
    */
   public static void drawPanel(Graphics g, int x, int y, int type, int w, int h, Image item, 
                                int bgcolor, boolean fixedHeight) {
        
        g.setClip(0, y, w, h);
        g.setColor(getIntResource(124));
        g.fillRect(0, y, w, h);
        g.setClip(2, y+2, w - 4, h - 4);
        g.setColor(bgcolor);
        g.fillRect(2, y+2, w - 4, h - 4);
        g.setColor(getIntResource(124));
        
        // Each drawLine with equal end points sets one pixel: (2, y+2), (2, y+h-3), (w-3, y+2) and
        // (w-3, y+h-3). Example: w=100, h=20, y=0 sets (2,2), (2,17), (97,2) and (97,17).
        g.drawLine(2, y+2, 2, y+2);
        g.drawLine(2, y + h-4 +1, 2, y + h-4 +1);
        g.drawLine(0 + w-4 +1, y+2, 0 + w-4 +1, y+2);
        g.drawLine(0 + w-4 +1, y + h-4 +1, 0 + w-4 +1, y + h-4 +1);
    }

    /**
     * Sets only the same four corner pixels as drawPanel for a w1 by h1 box at y, without filling,
     * so other boxes can get the same rounded inner corners; x and type are not read and the
     * current clip applies.
     */
    public static void drawCorners(Graphics g, int x, int y, int type, int w1, int h1) {
        g.setColor(getIntResource(124));
        g.drawLine(2, y+2, 2, y+2);
        g.drawLine(2, y + h1-4 +1, 2, y + h1-4 +1);
        g.drawLine(0 + w1-4 +1, y+2, 0 + w1-4 +1, y+2);
        g.drawLine(0 + w1-4 +1, y + h1-4 +1, 0 + w1-4 +1, y + h1-4 +1);
    }

    /**
     * Here w and h are the right and bottom coordinates, not sizes; note the parameter order x, w,
     * y, h. Draws two nested rectangles in color 51, 1 and 2 pixels in from the edges, then
     * redraws the outer top line in color 50. Example: x=0, w=100, y=0, h=50 gives rectangles
     * (1,1,98,48) and (2,2,96,46), and a line from (1,1) to (99,1).
     */
    public static void drawOutlineBox(Graphics g, int x, int w, int y, int h) {
        g.setColor(getIntResource(51));
        g.drawRect(x+1, y+1, w-x-2, h-y-2);
        g.drawRect(x+2, y+2, w-x-4, h-y-4);
        g.setColor(getIntResource(50));
        g.drawLine(x+1, y+1, w-1, y+1);
    }

    /**
     * w and h are the right and bottom coordinates. Left and top edges use lcolor, right and
     * bottom use rcolor. Each line stops one pixel short of the corners, so (x,y), (w,y), (x,h)
     * and (w,h) are left untouched.
     */
    public static void drawBorder(Graphics g, int x, int w, int y, int h, int lcolor,
                                  int rcolor) {
        g.setColor(lcolor);
        g.drawLine(x, h - 1, x, y+1);
        g.drawLine(x+1, y, w-1, y);
        g.setColor(rcolor);
        g.drawLine(w, y+1, w, h-1);
        g.drawLine(w-1, h, x+1, h);
    }

    /**
     * Splits str into lines whose width in font fits width, and returns them as Strings in a
     * Vector. Each pass keeps a newline-terminated line if it fits; otherwise it searches for the
     * longest fitting prefix. When delimiter is non-empty it then steps back to just after the
     * last delimiter character, adds that piece, and continues on the remainder, dropping one
     * leading newline. totalLines is not read, and any exception ends the loop with the lines
     * gathered so far.
     */
    public static Vector wrapText(String str, Font font, int 
                         width, String delimiter, int totalLines) {
        
            Vector lines = new Vector();
            boolean done = false;
            String currentLine, line;
            int i, j;
            int index = 1;
            line = str;
                
            try {
                while (done == false) { 
                    if (line.equals(""))
                        break;
                  
                    // Start measuring from the length of the previous line
                    i = index;
                    index = line.indexOf("\n");
                    
                    // index > 0 ignores a newline at position 0. A fitting newline-terminated line
                    // keeps index so the cut falls at the newline; one too wide is handled as if
                    // there were no newline.
                    if (index > 0) {
                        currentLine = line.substring(0, index-1);
                 
                        if (font.stringWidth(currentLine) >= width) {
                            index = -1;
                        }
                    }
                    
                    if (index == -1) {
                        if (i <= line.length()) {
                            currentLine = line.substring(0, i);
                            int linePixel = font.stringWidth(currentLine);
                            int length;
                        
                            // length is the search step: +1 grows the guess when the prefix
                            // already fits, -1 shrinks it when the prefix is too wide.
                            if (linePixel <= width) 
                                length = 1;
                            else 
                                length = -1;
                            
                            if (i < line.length()) {
                                // Stops at the first i where i characters fit and i+1 do not.
                                // Example: width 50 with 10-pixel characters stops at i=5, because
                                // 5 characters measure 50 and 6 measure 60. If the whole remainder
                                // fits, the loop runs to its length.
                                do {
                                    if (font.stringWidth(line.substring(0, i)) <= width
                                            && font.stringWidth(line.substring(0, i+1)) > width)
                                        break;
                                  
                                    i += length;

                                } while (i != line.length());
                            }
                        } else
                            i = line.length();
            
                        // Prefer to break the line after a delimiter
                        if (delimiter.equals("") == false) {
                            if (i < line.length()) {
                                // Walks back from the cut to the last character before it that
                                // appears in delimiter, and cuts just after that character; if j
                                // reaches 0 the cut stays at i. Example: "ab cd ef" with delimiter
                                // " " and i=7 finds the space at position 5 and yields "ab cd ".
                                j = i;
                                do {
                                    currentLine = line.substring(j-1, j);
                                    
                                    if (delimiter.indexOf(currentLine) != -1)
                                        break;
                                } while (--j != 0);
                              
                                if (j == 0) 
                                    index = i; 
                                else 
                                    index = j;
                                
                            } else index = i;
                       
                        } else index = i;
                                  
                    }
                    
                    // The piece keeps any trailing delimiter; only a newline at the start of the
                    // remainder is removed below.
                    currentLine = line.substring(0, index);
       
                    lines.addElement(currentLine);
                
                    // Taking the whole remainder empties line, and the empty-string check then
                    // ends the loop; otherwise the rest is wrapped on the next pass.
                    if (index == line.length())
                        line = "";
                    else {
                        line = line.substring(index);
                        currentLine = line.substring(0, 1);
                        
                        if (currentLine.equals("\n"))
                            line = line.substring(1);
                    }
                }
            } catch (Exception e) {
                // Return the lines wrapped so far
            }
           
           return lines;
    }

    /**
     * Cuts cell which from the sprite sheet (image 129, loaded once into spriteSheet) as a 12 by
     * 12 region at column which/4 and row which%4, so four icons stack in each column. Example:
     * which=70 reads from (204, 24). The anchor argument is not used; the cell is always drawn
     * TOP|LEFT.
     */
    public static void drawSpriteIcon(Graphics g, int which, int x, int y, int anchor) {
           if (spriteSheet == null)
                 spriteSheet = CanvasUtils.getImage(129);
      
        g.drawRegion(spriteSheet, (which/4) * 12, (which%4) * 12, 12, 12, 0, x, y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * True only for a non-null Vector with at least one element.
     */
    public static boolean hasItems(Vector vector) {
        if (vector != null && vector.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Drops every cached image, so the next getImage or drawSpriteIcon call decodes afresh from
     * the current contact's attributes.
     */
    public static void clearImageCache() {
        spriteSheet = tileImage = borderImage = cornerImage = smallIcon = bgTile =
        stripeImage = null;        
    }

    /**
     * Maps a version number to a 24-bit RGB color; version 2 and any value not listed get the
     * default color.
     */
    public static int getThemeColor(int version) {
        int color;
   
        switch (version) {
            case 0:
                color = 0x086834;
                break;
                
            case 1:
                color = 0x406ac0;
                break;
                
            case 3:
                color = 0xff7300;
                break;
             
            case 4:
                color = 0xfcc504;
                break;
                
            case 5:
                color = 0x993300;
                break;
                
            case 6:
                color = 0;
                break;
                
            case 7:
                color = 0x9f9f9f;
                break; 
                
            default:
                color = 0xff0000;
        }
        
        return color;
    }
    
    /**
     * Treats null and the zero-length string alike; a string of only spaces counts as non-empty.
     */
    public static boolean isEmpty(String str) {
        if ( (str == null) || (str.length() == 0) )
            return true;
         else
            return false;
    }
    
    /**
     * Detects the optional file connection API by whether the system property giving its version
     * is set; any exception from the lookup counts as unsupported.
     */
    public static boolean supportsFileConnection()
    {
        boolean ret = false;
        
        try{
            ret = System.getProperty("microedition.io.file.FileConnection.version") != null;            
        }catch(Exception e){
            ret = false;
        }
        
        return ret;
    }
      
    /**
     * True only when the media API reports a version and supports.video.capture is exactly "true";
     * a missing property becomes "" and counts as false.
     */
    public static boolean supportsVideoCapture() {
        boolean ret = false;
        
        try {
            if (System.getProperty("microedition.media.version") != null) {
                String cap = (System.getProperty("supports.video.capture") != null ?
                              System.getProperty("supports.video.capture") : "");
                
                if ("true".equals(cap))
                    ret = true;
            }
        }
        
        catch(Exception e) { ret = false; }
        
        return ret;
    }
   
    public static void drawInfoIcon(Graphics g, int x, int y) {
        drawSpriteIcon(g, 59, x, y, Graphics.TOP|Graphics.LEFT);  
    }

    public static void drawSettingsIcon(Graphics g, int x, int y) {
        drawSpriteIcon(g, 68, x, y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Reads characters up to a line feed (10), returns them without it, and drops every carriage
     * return. It returns null only when nothing was gathered and the last read gave -1, so a blank
     * line mid-stream yields "" and a final line with no line feed is still returned. Being static
     * synchronized, it shares the class lock with loadCacheEntry and saveCacheEntry.
     */
    private static synchronized String readLine(InputStreamReader response) {
        int character = -1;
        StringBuffer stringBuffer = new StringBuffer();
        
        try {
            while ( (character = response.read()) != -1 ) {
                if ( (char) character == 10 ) 
                    break;
              
                // Ignore 13
                if ( (char) character != 13 )
                    stringBuffer.append( (char) character);
            }
        } catch (Exception e) {
            // A failed read keeps the last character read
        }
        
        if (stringBuffer.length() == 0) {
            if (character == -1)
                return null;
            else
                return "";
        }
       
        return stringBuffer.toString();
    }
 
    /**
     * Builds "h:mm AM" or "h:mm PM" from the 12-hour fields, turning hour 0 into 12 and
     * zero-padding minutes below 10. Example: 00:05 gives "12:05 AM" and 13:07 gives "1:07 PM".
     */
    public static String formatTime(Calendar cal) {
        int hours = cal.get(Calendar.HOUR);
        int minutes = cal.get(Calendar.MINUTE);
  
        if (hours == 0) hours = 12;
 
        return hours + ":" + ((minutes < 10) ? "0" + minutes : "" + minutes) + 
               " " +
               (( (cal.get(Calendar.AM_PM) != 0) ? "PM" : "AM"));
    }
   
    /**
     * Replaces each space with %20 and copies every other character unchanged, so no other
     * character is encoded.
     */
    public static String urlEncodeSpaces(String data){
        StringBuffer out = new StringBuffer();
        
        for(int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            
            switch (c) {    
            case ' ':
                out.append("%20");
                break;
                
            default:
                out.append(c);
                break;
            }
        }
        
        return out.toString();
    }

    /**
     * Removes the brackets of one tag line and splits it at spaces, then glues pieces back
     * together with a space while the running count of double quotes is odd. This keeps a quoted
     * value that contains spaces as one element. The tag name comes first, then each attribute as
     * written. Example: <a href="x y" id=2> gives "a", href="x y" and id=2.
     */
    public static Vector parseTagAttributes(String line) {
         Vector attributes = new Vector(1);
         int attributeCount = 1, index = -1;
         int stringEncountered = 0;  // Count the number of quotes
         String newLine = "";
         int inc = 1;
         
         // Removing the space after "=" keeps a spaced value in the same piece as its name; "/>"
         // becomes ">" and is then removed with the other brackets.
         line = CanvasUtils.replaceAll(line, "= ", "=");
         line = CanvasUtils.replaceAll(line, "<", "");
         line = CanvasUtils.replaceAll(line, "/>", ">");
         line = CanvasUtils.replaceAll(line, ">", "");
    
                while (true) {
                    
                    inc = 1;
                    String attribute = "";
                    
                     // From the second pass on, the search resumes at parseIndex with inc one
                     // behind attributeCount, so one step of the inner loop lands on the next
                     // piece; the first pass starts before position 0.
                     if (attributeCount > 1) {
                         inc = attributeCount - 1;
                         index = parseIndex;
                     }
                     else {
                         inc = 1;
                         index = -1;
                     }
                       
                     while (true) {
                        int new_index = index;
                        parseIndex = new_index;
                        index = line.indexOf(' ', new_index + 1);
                        
                        // When inc reaches attributeCount, the piece runs from after new_index to
                        // the next space or the end of the line; running out of spaces first means
                        // every piece has been read.
                        if (attributeCount == inc) {
                            if (index == -1)
                                attribute = line.substring(new_index + 1, line.length());
                            else
                                attribute = line.substring(new_index + 1, index);
                          
                             break;
                        } else if (index == -1) {
                            attribute = null;
                            break;
                        }
                        inc++;
                     }
       
                     if (attribute == null) break;
                     
                    int charCount = 0;
                    int charIndex = 0;
                    
                    // Counts the double quotes in this piece.
                    do {
                        charIndex = attribute.indexOf("\"", charIndex);
                        if (charIndex == -1)
                            break;
                        charCount++;
                        charIndex++;
                    } while (charIndex != attribute.length());
                    
                    stringEncountered += charCount;
                    
                    // A piece following one whose quotes were still open is joined back on with
                    // the space the split removed.
                    if (newLine.length() > 0)
                        attribute = newLine + " " +attribute;
                    
                    if (stringEncountered%2 == 0) {
                    // Quotes are balanced, so the attribute is complete
                            attributes.addElement(attribute);
                            attribute = ""; //Clear the String from previous ones
                    }
                    
                    // After an element is added, attribute is "", so newLine carries only a piece
                    // whose quotes are still open; if they never balance, those trailing pieces
                    // are never added.
                    newLine = attribute;
                    
                        attributeCount++;
                    
            }
        
        
        return attributes;
    }
    
    /**
     * Reads lines with readLine, trims them, skips blank ones, and splits the text into a flat
     * Vector. Each element is either a whole tag from "<" through ">" or the text between tags.
     * Anything left open at the end of a line is carried in line and joined with one space to the
     * next non-blank line, so tags spanning several lines come out whole. Whatever is still
     * carried when the stream ends becomes the last element.
     */
    public static Vector parseTags(InputStreamReader response) {
       Vector lines = new Vector();
        String line = "", rawLine, returnedLine;
       
        while ( (rawLine = CanvasUtils.readLine(response)) != null ) {
            returnedLine = rawLine.trim();
            
            if (returnedLine.length() == 0)
                continue;
            
                int openTagIndex = -1;
                int closeTagIndex = -1;
                String tempLine;
             
                // Joins carried text to this line with one space where the line break was.
                if (line.length() > 0) line += " ";
                
                do {
                    openTagIndex = returnedLine.indexOf("<");

                    //For tags that go on for over several lines
                    if (openTagIndex != -1) {
                        // Text before "<" completes whatever was carried and is added only when
                        // non-empty; line then restarts with the "<" just consumed.
                        tempLine = (line + returnedLine.substring(0, openTagIndex));
                        if (tempLine.length() > 0)
                            lines.addElement(tempLine);
                      
                        line = "<";
                        returnedLine = returnedLine.substring(openTagIndex+1);
                    }
                    
                    closeTagIndex = returnedLine.indexOf(">");

                    if (closeTagIndex != -1) {
                        // The tag runs through ">"; a ">" with no "<" before it on this line
                        // completes a tag carried from earlier lines.
                        tempLine = (line + returnedLine.substring(0, closeTagIndex+1));
                        if (tempLine.length() > 0)
                            lines.addElement(tempLine);
              
                        line = "";
                        returnedLine = returnedLine.substring(closeTagIndex+1);
                    }
                
                //Repeat the above for tags all on the same line
                
                } while (returnedLine.indexOf("<") != -1 || returnedLine.indexOf(">") != -1);
                
                // Carry the text after the last tag over to the next line
                line += returnedLine;
        }
 
        if (line.length() > 0)
            lines.addElement(line);
         
        return lines;
            
    }
    
    /**
     * Returns how many leading characters of text fit in walkie pixels in the current font: the
     * full length when everything fits, -1 for null. The guess uses integer division, walkie /
     * maxCharacters, which is 0 whenever the text is wider, so the upward walk finds the answer.
     * Example: "abcdef" at 10 pixels per character with walkie 35 measures prefixes of 1 to 4
     * characters, stops at 40 and returns 3.
     */
    public static final int maxFittingChars(String text, int walkie, Graphics graphics) {
        if (text != null) {
            int maxCharacters = graphics.getFont().stringWidth(text);
            int i = 0;
            
            if (maxCharacters <= walkie) return text.length();
          
            i = ( (walkie / maxCharacters) * text.length());
            
            if (graphics.getFont().stringWidth(text.substring(0,i)) <= walkie) {
                do {
                    i++;
                } while (graphics.getFont().stringWidth(text.substring(0,i)) <= walkie);
                
                return i-1;
            }
            
            do {
                i--;
            } while (graphics.getFont().stringWidth(text.substring(0,i)) <= walkie);
            
            return i +1;
        }
        
        return -1;
    }

    /**
     * null gives 0xffffff, and the color names below match regardless of case. Any other text has
     * a leading "#" and then a leading "0x" removed, and the rest is parsed as hex; text that is
     * not hex throws NumberFormatException. Example: "#FF8800" becomes "ff8800", which parses to
     * 0xff8800.
     */
    public static int parseColor(String newColor) {
        
        if (newColor == null) {
            return 0xffffff;
        }
        
        String line = newColor.toLowerCase(); //Force string to lowercase
        
        //Set appropriate color according to its name
        if (line.equals("black"))
            return 0;
        else if (line.equals("blue"))
            return 0x0000ff;
        else if (line.equals("cyan"))
            return 0x00ffff;
        else if (line.equals("gray") || line.equals("grey"))
            return 0x808080;
        else if (line.equals("green"))
            return 0x00ff00;
        else if (line.equals("magenta"))
            return 0xff00ff;
        else if (line.equals("red"))
            return 0xff0000;
        else if (line.equals("white"))
            return 0xffffff;
        else if (line.equals("yellow"))
            return 0xffff00;
     
        //An RGB value was entered, so filter out unwanted characters and then convert the String to an int
        if (line.startsWith("#")  && line.length() > 1)
            line = line.substring(1);
       
        // Both prefixes are stripped in turn, so "#0x12" also parses to 0x12.
        if (line.startsWith("0x") && line.length() > 2)
            line = line.substring(2);
     
        
        return Integer.parseInt(line, 16);
    }
    
    public static String getBaseUrl(String str ) {
        String first, last;
        int lastslash;
        boolean isSecure = false;
             
         if (str == null) return "";
         
         if (str.startsWith("http://")) {
             str = str.substring(7);
         } else if (str.startsWith("https://")) {
             isSecure = true;
             str = str.substring(8);
         }
       
         if (str.length() == 0) return "";
         
         lastslash = str.lastIndexOf('/');
         
         if (lastslash == -1)
             last = str + "/";
         else
             last = str.substring(0, lastslash +1);
         
         if (isSecure == true)
             first = "https://" + last;
         else
             first = "http://" +last;
         
         // The result is used only if its first 43 characters equal defaultPrefix. Otherwise,
         // including when either string is shorter than 43, regionMatches is false and
         // defaultPrefix comes back.
         // No home site set (defaultPrefix stays null): pages resolve against their own folder.
         if (MainCanvas.defaultPrefix == null) return first;
         if (first.regionMatches(false, 0, MainCanvas.defaultPrefix, 0, 43) == false)
             return MainCanvas.defaultPrefix;
         else
             return first;
    }

	/**
	 * Decodes byte attribute id of MainCanvas.currentContact, returning null when the attribute is
	 * absent or the bytes fail to decode. Ids 74, 126 and 130 to 133 are kept in static fields, so
	 * each is decoded once until clearImageCache runs. Every other id is decoded on each call;
	 * drawSpriteIcon keeps its own copy of id 129. A failed decode stores null, so that id is
	 * tried again next time.
	 */
	public static Image getImage(int id) {
		 if (MainCanvas.currentContact.getAttribute((short) id) == null) {
		     return null;
		 }
		 
	         Image image = null;

	         switch(id) {
	         case 126: 
	             if (borderImage != null)
	                 return borderImage;
	             break;
	         case 131:   
	             if (tileImage != null)
	                 return tileImage;
	             break;
	         case 74: 
	             if (cornerImage != null) 
	                 return cornerImage;
	             break;
	         case 132:
	             if (smallIcon != null) 
	                 return smallIcon;
	             break;
	         case 130:    
	             if (bgTile != null) 
	                 return bgTile;
	             break;
	         case 133:   
	             if (stripeImage != null) 
	                 return stripeImage;
	             break;
	         }
	            
	         // Reached only on a cache miss or for an id that is not cached.
	         byte[] temp = MainCanvas.currentContact.getBytes((short) id);
	         
	         try {
	             image = Image.createImage(temp, 0, temp.length);
	         } catch (Exception e)  {       
	             image = null;
	         }
	         
	         // Stores the result, possibly null, in the slot for a cached id.
	         switch (id) {         
	         case 131: 
	             tileImage = image; 
	             break;
	         case 126: 
	             borderImage = image; 
	             break;
	         case 74: 
	             cornerImage = image; 
	             break;
	         case 132: 
	             smallIcon = image; 
	             break;
	         case 130: 
	             bgTile = image; 
	             break;
	         case 133: 
	             stripeImage = image; 
	             break;
	         }
	         
	         return image;
	}

    /**
     * Rounds the quotient up only when the remainder is positive; an exact division or a negative
     * remainder keeps Java's truncated quotient. A denominator of 0 throws ArithmeticException.
     */
    public static final int ceilDiv(int numerator, int denominator) {
        // ceilDiv(17,3)=6
        // ceilDiv(17,5)=4
        // ceilDiv(17,6)=3
        if (numerator % denominator <= 0)
            return numerator / denominator;
        else
            return 1 + (numerator / denominator);
    }
    
    /**
     * Returns null for null and text unchanged when it fits maxWidth. Otherwise it returns the
     * longest prefix that still fits with the ellipsis width added, followed by "...". That width
     * is MainCanvas.ellipsisWidthBold for a font whose style is exactly bold, and ellipsisWidth
     * otherwise. Example: 10-pixel characters, ellipsis 15, maxWidth 60 and ten characters guess
     * i=(45*10)/100=4; 40+15 fits, 50+15 does not, so four characters and "..." are returned.
     */
    public static final String truncateWithEllipsis(String text, int maxWidth, 
                                                    Graphics graphics) {

        int finalWidth = 0, length = 0;
        boolean done = false;
       
        if (text != null) {
            finalWidth = graphics.getFont().stringWidth(text);
            if (finalWidth <= maxWidth) done = true;
          
            if (done == false) {
                int ellipsisWidth;
                
                if (graphics.getFont().getStyle() == Font.STYLE_BOLD)
                    ellipsisWidth = MainCanvas.ellipsisWidthBold;
                else
                    ellipsisWidth = MainCanvas.ellipsisWidth;
                
                // Estimate the cut point, then move it one character at a time
                int i = ( ( (maxWidth - ellipsisWidth)*text.length())/finalWidth);
         
                length = text.length();
                
                finalWidth = graphics.getFont().stringWidth(text.substring(0,i));
      
                // The guess is too wide: step back until the prefix plus ellipsis fits, stopping
                // at 0 characters.
                if (finalWidth + ellipsisWidth > maxWidth) {
                    do {
                        i--;
                    } while ( i > 0 && 
                            (graphics.getFont().stringWidth(text.substring(0, i)) + ellipsisWidth > maxWidth));  
                    
                   text = text.substring(0, i) + "...";
                } else   {     
                    // The guess fits: step forward and cut before the first character that
                    // overflows; the preset full text plus "..." is kept only if no step
                    // overflows.
                    String truncated = text.substring(0, length) + "...";
                    
                    while (++i <= length) {
                        finalWidth = graphics.getFont().stringWidth(text.substring(0, i));
                        
                        if (finalWidth + ellipsisWidth > maxWidth) {
                            truncated = text.substring(0, i-1) + "...";
                            break;
                        }
                    }
                    
                    text = truncated;
                }
            }
        } else {
            return null;
        }
   
        return text;
    }

    /**
     * Draws sprite 69, column 17, row 1 of the sheet.
     */
    public static void drawWarningIcon(Graphics g, int x, int y) {
       drawSpriteIcon(g, 69, x, y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Parameters play different roles than their names: w is the left x, h the right x, y the top,
     * w1 the bottom and v the fill color. Fills below the top line out to the right edge, then
     * draws drawBorder's two-color frame on those edges.
     */
    public  static void drawFilledPanel(Graphics g, int w, int h, int y, 
                                        int w1, int v, int color, int rcolor) {
        
       g.setColor(v);
       g.fillRect(w, y + 1, h - w, w1 - y - 1);
       drawBorder(g, w, h, y, w1, color, rcolor);
    }

    /**
     * Replaces each non-overlapping occurrence of oldStr from left to right and never rescans
     * inserted text, so a newStr that contains oldStr is not replaced again. null returns null.
     * Example: replaceAll("a= b= c", "= ", "=") gives "a=b=c".
     */
    public static String replaceAll(String sourceStr, String oldStr, String newStr) {
        if (sourceStr == null) return sourceStr;
        String newString = "";
        boolean done = false;
        
        while (done == false) {
            int index = sourceStr.indexOf(oldStr);
          
            if (index != -1) {
                String first = sourceStr.substring(0, index);
                String second = sourceStr.substring(index + oldStr.length());
                sourceStr = second;
                newString = newString + first + newStr;
             // Keep looping until all occurrences are replaced
            } else {
              done = true;
              newString = newString + sourceStr;
            }
        }
        
        return newString;
    }

    /**
     * Cuts sourceStr at each delimiter into an array. A trailing delimiter yields a final empty
     * element, and text with no delimiter yields a one-element array. Example: "a,b,,c" with ","
     * gives "a", "b", "" and "c".
     */
    public static String[] splitString(String sourceStr, String delimiter) {  
        Vector vector = new Vector();
        int index = sourceStr.indexOf(delimiter), lastIndex = 0;

        while (index < sourceStr.length() && index != -1) {
            vector.addElement(sourceStr.substring(lastIndex, index));
            lastIndex = index + delimiter.length();  
            index = sourceStr.indexOf(delimiter, 
                                      index + delimiter.length());
        }
        
        // For a one-character delimiter, lastIndex + 1 - delimiter.length() equals lastIndex, the
        // start of the last piece.
        vector.addElement(sourceStr.substring(lastIndex + 1 -
                                              delimiter.length()));
        
        String[] parsedStr = new String[vector.size()];
        vector.copyInto(parsedStr);

        return parsedStr;
    }

    /**
     * A URL not starting with "http" is made absolute with joinPath, against defaultPrefix or
     * against GatewayThread.gatewayUrl when no prefix is set. A non-null extra then fills the
     * first "%s". Example: "list?q=%s" with extra "x" and a prefix ending in "/" gives the prefix
     * plus "list?q=x".
     */
    public static String buildUrl(String url, String extra) {
        String finalURL = url;
        
        // With no home site set, the program's own pages are those of the gateway's web address.
        if (url.startsWith("http") == false) 
            finalURL = CanvasUtils.joinPath(url, MainCanvas.defaultPrefix != null ? MainCanvas.defaultPrefix : GatewayThread.gatewayUrl);
        
        if (extra != null)
            return replacePlaceholder(finalURL, extra);
        else
            return finalURL;
    }

    /**
     * Replaces only the first "%s" and inserts extra as it is, without encoding; a URL without
     * "%s", or a null extra, comes back unchanged.
     */
    public static String replacePlaceholder(String url, String extra) {
        String finalURL = url;
        
        if (extra != null) {
            int index = url.indexOf("%s", 0);
     
            if (index >= 0) {
                finalURL = url.substring(0, index) + extra +
                           url.substring(index+2, url.length());
            }
            
            return finalURL;
        }
            
        return url;
    }
    
    /**
     * Leaves a url starting with "http" as it is. Otherwise it appends url to the base extra so
     * that exactly one "/" sits at the join in all four slash combinations. Example: "base/" with
     * "/p" gives "base/p", and "base" with "p" gives "base/p".
     */
    public static String joinPath(String url, String extra) {
        String finalURL = url;
        
        //Link is a navigation link
        if (url.startsWith("http") == false) {
            //Remake link
            if (extra.endsWith("/")){
                if (url.startsWith("/"))
                    finalURL = extra + url.substring(1, url.length());
                else
                    finalURL = extra + url;
            } else {
                if (url.startsWith("/")){
                    finalURL = extra + url;
                } else {
                    finalURL = extra + "/" + url;
                }
            }
        }
        
        return finalURL;
    }
    
    /**
     * Returns record 1 of store "47" as a string, or null for a missing store, an empty store or
     * any error. The finally block closes the store on every path, including the early returns.
     */
    public static String loadSetting() {
        RecordStore rs = null;
        
        try {
            rs = RecordStore.openRecordStore("47", false);
            
            if (rs.getNumRecords() == 0) return null;
            
            byte[] rawdata = rs.getRecord(1);
            // new String uses the platform default encoding, the same one getBytes uses in
            // saveSetting.
            String setting = new String(rawdata);
            return setting;
            
        } catch (Exception e) {
            return null;
        } finally {
                MainCanvas.closeStore(rs);
        }
    }

    /**
     * Creates store "47" if needed and writes the setting as record 1, adding it while the store
     * is empty and overwriting it afterwards; every error, including a null setting, is swallowed.
     */
    public static void saveSetting(String setting) {
   
        RecordStore rs = null;
        
        try {
            rs = RecordStore.openRecordStore("47", true);
            byte[] rawdata = setting.getBytes();
            
            if (rs.getNumRecords() == 0)
                rs.addRecord(rawdata, 0, rawdata.length);
            else 
                rs.setRecord(1, rawdata, 0, rawdata.length);
            
        } catch(Exception e) {
        } finally {
            MainCanvas.closeStore(rs);
        }
    }

    /**
     * Rewrites store "40" from scratch: deletes it, ignoring any failure, recreates it, and adds
     * one record for each entry of MainCanvas.imageCache. Holding imageCache's monitor keeps other
     * code synchronized on it, such as clearPreferences, from changing the map during the walk.
     * Records follow enumeration order, and an error midway leaves the store partly written.
     */
    public static void savePreferences() {
       synchronized(MainCanvas.imageCache) {
           RecordStore rs = null;
         
           try {
               RecordStore.deleteRecordStore("40");
           } catch(Exception e) { }
                       
           try {
               rs = RecordStore.openRecordStore("40", true);
                
                Enumeration theKeys = MainCanvas.imageCache.keys();

                while (theKeys.hasMoreElements()) {
                    Object key = theKeys.nextElement();
                    
                    //2-parted record: key/value
                    ByteArrayOutputStream output_bs = new ByteArrayOutputStream();
                    DataOutputStream output_ds = new DataOutputStream(output_bs);
                    
                    // writeUTF prefixes each string with a two-byte length, so the key and value
                    // can be read back in order with readUTF.
                    output_ds.writeUTF(key.toString());
                    output_ds.writeUTF(MainCanvas.imageCache.get(key).toString());
             
                    output_ds.flush();
                    output_ds.close();
                    
                    byte[] data = output_bs.toByteArray();
                    rs.addRecord(data, 0, data.length);
                }
                
            } catch(Exception e) {
            } finally {
                    MainCanvas.closeStore(rs);
            }
       }
    }
    
    /**
     * Treats each imageCache value as a record store name and deletes that store, ignoring
     * failures. It then empties the map and calls savePreferences, which rewrites store "40" with
     * no records. It always returns true. Java monitors are reentrant, so the nested lock in
     * savePreferences does not block.
     */
    public static boolean clearPreferences() {
        synchronized(MainCanvas.imageCache) {
            Enumeration theKeys = MainCanvas.imageCache.keys();
            
            while (theKeys.hasMoreElements()) {
                Object key = theKeys.nextElement();
                 
                try {
                    // Deleting a store that is missing or still open throws, and the failure is
                    // ignored.
                    RecordStore.deleteRecordStore(MainCanvas.imageCache.get(key).toString());
                } catch(Exception e) { }
            }
            
            MainCanvas.imageCache.clear();
            
            savePreferences();
        } 
        
        return true;
    } 
   
    // Return an array of n colors interpolated between colorBegin and colorEnd
    public static final int[] interpolateColors(int colorBegin, int colorEnd, int n) {
        // Returns n colors from colorBegin to colorEnd, stepping alpha, red, green and blue
        // linearly. It returns null when colorBegin is -1 or n is 0. Integer division in each step
        // can leave the last color slightly short of colorEnd. Example: from 0xFF000000 to
        // 0xFF0000FF with n=3, dB is (255<<8)/2=32640, so blue goes 0, 127 and 255.
        int[] colorInter = new int[n];
        
        if (colorBegin==-1 || n==0)
            return null;
        
        if (n == 1)
            colorInter[0] = colorBegin;
        else {
            // Components are kept in 8.8 fixed point
            int a = (colorBegin >>> 24) << 8;
            int dA = (((colorEnd >>> 24) - (colorBegin >>> 24)) << 8) / (n - 1);
            
            int r = ((colorBegin >>> 16) & 0xff) << 8;
            int dR = ((((colorEnd >>> 16) & 0xff) - ((colorBegin >>> 16) & 0xff)) << 8) / (n - 1);
            
            int g = ((colorBegin >>> 8) & 0xff) << 8;
            int dG = ((((colorEnd >>> 8) & 0xff) - ((colorBegin >>> 8) & 0xff)) << 8) / (n - 1);
            
            int b = ((colorBegin) & 0xff) << 8;
            int dB = ((((colorEnd) & 0xff) - ((colorBegin) & 0xff)) << 8) / (n - 1);
            
            colorInter[0] = colorBegin;
    
            for (int i = 1; i < n; i++) {
                b += dB;
                a += dA;
                r += dR;
                g += dG;

                // Each 8.8 channel is moved to its byte: alpha shifted up 16, red up 8, green
                // unshifted and blue down 8, with the masks dropping the fraction bits.
                colorInter[i] = ((a << 16) & 0xff000000) |
                                ((r << 8)   & 0x00ff0000) |
                                ((g)       & 0x0000ff00) |
                                    (b >>> 8);
            }
        }
        
        return colorInter;
    }
   
    /**
     * Read a record from the store.
     * @param storeName cache store name. The real store name is "e" + storeName.
     * @return ItemData object, or null if no match.
     */
    public static synchronized ItemData loadCacheEntry( String storeName) {
            // Reverses saveCacheEntry's layout: an int type, then per-type strings and bytes. A
            // missing store or any read or decode failure returns null. An unknown type returns a
            // ItemData with none of these fields set.
            ItemData result = null;
            RecordStore rs = null;
            DataInputStream is = null;
            ByteArrayInputStream bs = null;
            
            try {
                rs = RecordStore.openRecordStore("e"+storeName, false); //open an existing record store
                bs = new ByteArrayInputStream(rs.getRecord(1)); //one object per "recStore"
                
                is = new DataInputStream(bs);
                result = new ItemData();
                
                int cacheType = is.readInt();
                
                switch (cacheType) {
                    case 0:   
                        // Read 2 Strings
                        result.type = cacheType;
                        result.name = is.readUTF();
                        result.label = is.readUTF();
                        break;
                    case 1:
                    case 2: {
                        // Read 3 Strings, one int, then byte array
                        result.type = cacheType;
                        result.name = is.readUTF();
                        result.label = is.readUTF();
                        result.description = is.readUTF();
                        int bytes = is.readInt();
                        byte[] data = new byte[bytes];
                           
                        is.read(data, 0, bytes);
                        
                        // Types 1 and 2 keep only the decoded image, not the raw bytes.
                        result.icon = Image.createImage(data, 0, bytes);
                        break;
                    }
                    case 3: {
                        result.type = cacheType;
                        result.name = is.readUTF();
                        result.label = is.readUTF();
                        result.description = is.readUTF();
                        int bytes = is.readInt();
                        byte[] data = new byte[bytes];
                        
                        is.read(data, 0, bytes);
                        
                        // Type 3 keeps the frames that MainCanvas.decodeImages returns.
                        result.frames = MainCanvas.decodeImages(data);
                        break;
                    }
                    case 4: {
                        result.type = cacheType;
                        result.name = is.readUTF();
                        result.label = is.readUTF();
                        result.description = is.readUTF();
                        int cbytes = is.readInt();
                        byte[] cdata = new byte[cbytes];
                        is.read(cdata, 0, cbytes);
                        // Type 4 keeps the first decoded element as icon and the raw bytes in
                        // data.
                        result.icon = (Image) MainCanvas.decodeImageAndStream(cdata)[0];
                        result.data = cdata;
                        break;
                    }
                }
            } catch (Exception e) {
                // A partly filled result is dropped, so callers get either a complete entry or
                // null.
                result = null;
            } finally {
                // Each close has its own try, so one failing close does not skip the rest.
                try {
                    if (bs!=null)
                        bs.close();
                } catch (Exception e) { }
                
                try {
                    if (is!=null)
                        is.close();
                } catch (Exception e) { }
                
                MainCanvas.closeStore(rs);
            }
            
            return result;
    }

    /**
     * Store a cache entry as record 1 of its own record store.
     * The store name is "e" + cacheURLWithQuery for type 0, otherwise "e" + cacheText.
     * @return false if the RecordStore is full, true otherwise
     */
    public static synchronized boolean saveCacheEntry(int cacheType, String cacheText,
                                                      String cacheURLWithQuery, String cacheName, byte[] data) {
            // Decodes data first for types 1 to 4; type 0 (a keyword) stores no bytes and needs
            // none. Type 0 is keyed by "e" + cacheURLWithQuery, others by "e"
            // + cacheText. loadCacheEntry must be given that same suffix.
            RecordStore rs = null;
            byte[] bytes;
            ByteArrayOutputStream output_bs = null;
            DataOutputStream output_ds = null;
            Image  img = null;
            Image [] images = null;
        
            try {               
              // Populate the correct object according to cache type
              switch (cacheType) {
                 // Decoding first means bad image bytes throw before anything is written; that
                 // exception falls to the general catch below.
                 case 1:
                 case 2:
                     img = Image.createImage(data, 0, data.length);
                     break;
                 case 3:
                     images = MainCanvas.decodeImages(data);
                     break;
                 case 4:
                     Object[] retValue = MainCanvas.decodeImageAndStream(data);
                     img = (Image) retValue[0];
                     break;
              }
            
              ItemData newEntry = new ItemData(cacheType, cacheText, cacheURLWithQuery, 
                                               cacheName, img, images, data); 
            
              output_bs = new ByteArrayOutputStream();
              output_ds = new DataOutputStream(output_bs);
            
              switch (newEntry.type) {
                case 0:
                    // Write type and 2 Strings
                    output_ds.writeInt(newEntry.type);
                   output_ds.writeUTF(newEntry.name);
                   output_ds.writeUTF(newEntry.label); 
                   break;
                 case 1:
                 case 2:
                 case 3:
                 case 4: 
                                          // Write type, 3 Strings, one int, then byte array
                                          output_ds.writeInt(newEntry.type);
                                         output_ds.writeUTF(newEntry.name);
                                         output_ds.writeUTF(newEntry.label);
                                         output_ds.writeUTF(newEntry.description);
                                         // The length prefix lets loadCacheEntry size its buffer
                                         // before reading the bytes.
                                         output_ds.writeInt(data.length);
                                         output_ds.write(data);
                                         break;
            }
            
            output_ds.flush();
            bytes = output_bs.toByteArray();
        
            if (cacheType == 0)
                rs = RecordStore.openRecordStore("e"+cacheURLWithQuery, true);
           else
                rs = RecordStore.openRecordStore("e"+cacheText, true);
        
            // Record 1 is added on the first save and overwritten afterwards, so each store holds
            // one entry.
            if (rs.getNumRecords() == 0)
                rs.addRecord(bytes, 0, bytes.length);
            else
                rs.setRecord(1, bytes, 0, bytes.length);
            } catch (RecordStoreFullException rfe) {  //CATCH FIRST
                // Only a full store reports false. This catch must precede the Exception catch,
                // since that class is a subclass of Exception and would otherwise be unreachable,
                // which fails to compile.
                return false;
            } catch (Exception e) {
                // Every other failure reports true, as the method's contract states.
                return true;
            } finally {
                try {
                    if (output_bs!=null)
                        output_bs.close();
                } catch (Exception e) {}
            
                try {
                    if (output_ds!=null)
                        output_ds.close();
                } catch (Exception e) {}
                // Closes the record store on every path, including the early returns from the
                // catch blocks.
                MainCanvas.closeStore(rs);
            }
            
            return true;
    }
}
