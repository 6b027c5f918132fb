/*
 * Keeps a newest-first list of feed messages, lays each one out into positioned runs of text with
 * a relative-age label and underlined links, and draws the visible slice inside the canvas frame
 * with thumbnails and scroll markers. addItem builds a message's runs and height, inserts it by
 * timestamp, trims the list to a cap and recomputes the visible range. firstVisible, lastVisible
 * and scrollOffset together describe that range, and the navigation methods re-anchor either its
 * top (computeLastVisible) or its bottom (computeFirstVisible). paint refreshes age labels more
 * than a minute old before drawing. When paint attempts a thumbnail load it notifies this thread,
 * whose run loop pauses 100 ms and asks the canvas for another repaint.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.ConnectionThread;
import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.Settings;

/**
 * The lock on this object guards the list and view state for the synchronized methods and is also
 * the monitor that paint notifies and run waits on.
 */
public class UpdateFeed extends Thread
{
    /**
     * Messages ordered by timestamp, newest first; each element's count holds its height in
     * pixels.
     */
    private Vector items = new Vector();
    /**
     * Index of the selected message, or -1 when none; moveForward starts from -1 at the first
     * message.
     */
    public int selected;
    /**
     * Index into the selected message's replies, its link Tracks; moveBackward can set it to -1
     * for a message without links.
     */
    private int linkIndex;
    
    /**
     * Both stay -1 until the first addItem; lastVisible may be only partly on screen.
     */
    private int firstVisible = -1;
    private int lastVisible = -1;
    /**
     * Pixels by which firstVisible's top sits above the content area; computeFirstVisible sets it
     * so lastVisible's bottom meets the bottom edge.
     */
    private int scrollOffset;
    
    /**
     * Content area inside a 2-pixel border on each side; the height also leaves out
     * bottomBarHeight.
     */
    public static int contentWidth = MainCanvas.screenWidth - 4;
    public static int contentHeight = MainCanvas.screenHeight - MainCanvas.bottomBarHeight - 4;
    /**
     * Layout metrics shared by all instances: lineHeight is set in the constructor, the other two
     * by applyLayout, and addItem passes wrapWidth and textLeft to each message it creates.
     */
    private static int lineHeight;
    private static int wrapWidth;
    private static int textLeft;
    
    /**
     * Relative-age words read once at class load; reloadLabels reads the same resource ids again.
     */
    static String minuteLabel = CanvasUtils.getStringResource(183);
    static String hourLabel = CanvasUtils.getStringResource(137);
    static String yesterdayLabel = CanvasUtils.getStringResource(324);
    static String dayLabel = CanvasUtils.getStringResource(84);
    
    /**
     * Font used for every width measurement in the layout code, taken from the canvas's buffer
     * graphics when the class loads.
     */
    public static final Font textFont = MainCanvas.bufferGraphics.getFont();
    public static final Font boldFont = Font.getFont(64, 4, 8);
    /**
     * Time of the last age-label refresh in milliseconds; isStale compares against it.
     */
    private long lastRefresh;

    /**
     * Canvas that supplies repaints, image loading and image requests.
     */
    private MainCanvas host;
    /**
     * Thumbnail cache keyed by the URL built with buildImageUrl; imageKeys holds the same keys,
     * least recently used first, and cacheImage keeps the two in step.
     */
    public Hashtable imageCache;
    public Vector imageKeys;
    public static boolean hideSender = true;
    // True once an item arrives while the feed tab is open; the canvas clears it on closing.
    public boolean hasUpdates = false;
    
    /**
     * Sets the shared line height six pixels above MainCanvas.lastIndex, chooses the compact
     * layout when setting 18 equals 1, and lets reset create the empty list and image caches.
     */
    public UpdateFeed(MainCanvas port)
    {
        imageCache = null;
        imageKeys = null;
        lastRefresh = System.currentTimeMillis();
        host = port;
        // lineHeight is static, so constructing another feed changes it for every instance.
        lineHeight = MainCanvas.lastIndex + 6;
        
        // applyLayout has to run before any addItem, since it sets the wrapWidth and textLeft each
        // new message is laid out with.
        applyLayout(MainCanvas.loadSetting(18) == 1);
        reset();
    }
    
    /**
     * Empties the feed and both image caches and clears selection and scrolling; firstVisible
     * returns to -1, which makes paint skip its age refresh until an item arrives.
     */
    public synchronized void reset()
    {
        selected = -1;
        linkIndex = 0;
        
        firstVisible = -1;
        lastVisible = -1;
        scrollOffset = 0;
        
        // New objects are created rather than cleared, so any reference held to the old list or
        // caches keeps its contents.
        items = new Vector();
        imageCache = new Hashtable();
        imageKeys = new Vector();
    }
    
    /**
     * Re-reads the four static age words from the same resource ids as their initialisers.
     */
    public void reloadLabels()
    {
        minuteLabel = CanvasUtils.getStringResource(183);
        hourLabel = CanvasUtils.getStringResource(137);
        yesterdayLabel = CanvasUtils.getStringResource(324);
        dayLabel = CanvasUtils.getStringResource(84);
    }
    
    /**
     * Sets the wrap width and text left edge for later addItem calls; items already laid out keep
     * their positions. With contentWidth 172 and formLabelWidth 32, compact gives 164 and 6,
     * otherwise 128 and 42, leaving room for the thumbnail.
     */
    public void applyLayout(boolean compact)
    {
        if (compact)
        {
            wrapWidth = contentWidth - 2 * 4;
            textLeft = 4 + 2;
        }
        else
        {
            wrapWidth = contentWidth - 4 * 3 - MainCanvas.formLabelWidth;
            textLeft = 4 * 2 + 2 + MainCanvas.formLabelWidth;
        }
    }
    
    /**
     * Turns an age in seconds into an absolute millisecond time. The 1000L keeps the product in
     * long: as an int, secs * 1000 would overflow past 2,147,483 seconds, about 24.8 days.
     */
    public static long secondsAgo(int secs)
    {
        return System.currentTimeMillis() - secs * 1000L;
    }
    
    /**
     * Picks a unit from the whole seconds elapsed since mStamp and fills the count into a resource
     * string. For example 150 s gives minutes with 2, 7,200 s hours with 2, 100,000 s the
     * yesterday string, and 200,000 s days with 2. A stamp at or after the current time leaves
     * time at 0 or below, so measure stays 0 and the result is the less-than-one-minute text.
     */
    public String formatAge(long mStamp)
    {
        int measure = 0;
        int age = 0;
        // Integer division drops the milliseconds; an int holds about 68 years of seconds.
        int time = (int) ((System.currentTimeMillis() - mStamp) / 1000);
        
        if (time > 0)
        {
            // Below one minute the shown count is the text "< 1" rather than 0.
            if (time < 60)
            {
                measure = 0; // minutes
                age = 1;
            }
            else if (time < 60 * 60)
            {
                measure = 1; // minutes
                age = time / 60;
            }
            else if (time < 24 * 60 * 60)
            {
                measure = 2; // hours
                age = time / (60 * 60);
            }
            else if (time < 2 * 24 * 60 * 60)
            {
                // Between 24 and 48 hours age is 1, but the yesterday string takes no count.
                measure = 3; // yesterday
                age = time / (24 * 60 * 60);
            }
            else
            {
                measure = 4; // days
                age = time / (24 * 60 * 60);
            }
        }
        
        // The labels' ids are those of the canvas's string table (163 minutes, 165 hours, 166
        // yesterday, 84 days).
        if (measure == 0) // minutes
            return CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(163), "< 1");
        if (measure == 1) // minutes
            return CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(163), "" + age);
        if (measure == 2) // hours
            return CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(165), "" + age);
        if (measure == 3) // yesterday
            return CanvasUtils.getStringResource(166);
        if (measure == 4) // days
            return CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(84), "" + age);
        
        return "-";
    }
    
    /**
     * True when more than 60,000 ms have passed since lastRefresh, which only the constructor and
     * refreshAges set.
     */
    private boolean isStale()
    {
        if ((System.currentTimeMillis() - lastRefresh) > (1000 * 60))
        {
            return true;
        }
        return false;
    }

    /**
     * Tells paint whether the first visible message's age label changed, comparing only lengths of
     * the old and new text: a count going from 9 to 10 returns true, while 5 to 6 returns false.
     * With no items it returns false.
     */
    private boolean hasTextChanged(String timestamp1)
    {
        int sampleLen = 0;
        
        String timestamp2;
        if (items.size() > 0)
        {
            // Reads the label of the message at firstVisible, the same message whose old label
            // paint captured.
            timestamp2 = ((ChatMessage) items.elementAt(firstVisible)).sender;
            
            sampleLen = timestamp2.length();
            if (timestamp1.length() == sampleLen)
            {
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Reflows every message's runs in place, using the message's offsetX as the wrap width and
     * offsetY as the left edge, then recomputes its height from the depth between its first and
     * last run. In compact layout a message shorter than the thumbnail box keeps its previous
     * count. paint calls it when a label's length changed, since a longer label can push words
     * onto new lines.
     */
    private void relayoutAll()
    {
        for (int f = 0; f < items.size(); f++)
        {
            // lay out each item
            Vector attachments = ((ChatMessage) items.elementAt(f)).attachments;
            int listOffsetX = 0;
            
            for (int r = 0; r < attachments.size(); r++)
            {
                Choice word = (Choice) attachments.elementAt(r);
                
                // A run wider than the space left on the line starts a new line one lineHeight
                // below the previous run, one space in from the left edge. With offsetX 128 and
                // 100 pixels used, a 40-pixel run wraps because 40 > 28.
                if (textFont.stringWidth(word.label) >
                    ((ChatMessage) items.elementAt(f)).offsetX - listOffsetX)
                {
                    listOffsetX = 0;
                    word.index = ((ChatMessage) items.elementAt(f)).offsetY +
                            textFont.stringWidth(" ");
                    word.depth = ((Choice) attachments.elementAt(r - 1)).depth +
                            lineHeight;
                }
                else
                {
                    word.index = ((ChatMessage) items.elementAt(f)).offsetY +
                            listOffsetX + textFont.stringWidth(" ");
                    
                    // The first run keeps its own depth, which anchors the rest of the message.
                    if (r > 0)
                    {
                        word.depth = ((Choice) attachments.elementAt(r - 1)).depth;
                    }
                }
                
                // update layout state
                listOffsetX += textFont.stringWidth("" + word.label + " ");
            }
            
            // count the actual total heights
            int totalDepth = ((Choice) attachments.elementAt(attachments.size() - 1)).depth -
                    ((Choice) attachments.elementAt(0)).depth;
            
            // the item is at least as high as a thumbnail
            if (totalDepth + 4 * 2 + lineHeight >
            4 * 2 + MainCanvas.formLabelWidth)
            {
                ((ChatMessage) items.elementAt(f)).count =
                        totalDepth + 4 * 2 + lineHeight;
            }
            else if (textLeft != 6) // not in compact layout
            {
                ((ChatMessage) items.elementAt(f)).count =
                        4 * 2 + MainCanvas.formLabelWidth;
            }
        }
    }
    
    /**
     * Builds a message from an age in seconds, a type, a sender and markup text, lays the text out
     * into positioned runs, then inserts the message in time order and trims the list. Runs are
     * Choice objects with id 3 for the age label, 2 for link text and 1 for plain text, index
     * holding x and depth holding y relative to the message top. Each link becomes a Track
     * spanning the list positions of its first and last run, with the href as its text.
     */
    public synchronized void addItem(int timestamp, byte type, String sender, String text)
    {
        // create the structure
        boolean token_is_link = false;
        // href and track live across loop iterations so all runs of a link, which may span several
        // text segments, belong to the Track its opening tag created.
        String href = null;
        // The sender reaches the message only when thumbnails are enabled; paint draws a thumbnail
        // only for a message whose text is non-null.
        ChatMessage update = new ChatMessage(
                MainCanvas.thumbnailsDisabled ? null : sender,
                timestamp,
                type,
                wrapWidth,
                textLeft);
        
        // The constructor received the raw age in seconds; this replaces it with the absolute time
        // that ordering and formatAge need.
        update.timestamp = secondsAgo(timestamp);
        
        Vector links = new Vector();
        Track track = null;
        
        // lay out text
        int relayoutX = textLeft;
        // Layout starts 4 pixels below the message top.
        int relayoutY = 4;
        int listLineWidth = 0;
        String justification;
        Choice word;
        int runWidth;
        String token;
        
        // push the age label first
        Vector attachments = ConnectionThread.splitTokens(text);
        // Collects every run in drawing order; the age label is always element 0, which
        // refreshAges and relayoutAll rely on.
        Vector excluded = new Vector();
        
        // The label text is also kept in sender so refreshAges can tell when it changes.
        String issuer = formatAge(update.timestamp) + ":";
        update.sender = issuer;
        
        word = new Choice(3, issuer);
        word.depth = relayoutY;
        word.index = relayoutX;
        excluded.addElement(word);
        listLineWidth = textFont.stringWidth(issuer);
        relayoutX += listLineWidth;
        
        // break up each segment individually
        justification = "";
        // Segments from splitTokens are handled as an opening anchor tag, a closing </a>, or plain
        // text.
        for (int a = 0; a < attachments.size(); a++)
        {
            token = attachments.elementAt(a).toString();
            
            // link start
            if (token.startsWith("<a"))
            {
                // Runs created until the closing tag get id 2.
                token_is_link = true;
                word = new Choice(2, null);

                // extract href
                Vector qualifiers = CanvasUtils.parseTagAttributes(token);

                for (int q = 0; q < qualifiers.size(); q++)
                {
                    String qual = (String) qualifiers.elementAt(q);
                    if (qual.toLowerCase().startsWith("href="))
                    {
                        // Skips the five characters of href= plus the opening quote and drops the
                        // closing quote, so href="page" yields page.
                        href = qual.substring(6, qual.length() - 1);
                    }
                }
                // Both ends start at the position the next run will take; the closing tag sets the
                // end.
                track = new Track(excluded.size(), excluded.size());
                track.text = href;
            }
            else if (token.equals("</a>"))
            {
                token_is_link = false;
                // The last run added so far is the link's final run; paint highlights runs whose
                // position lies between index and length inclusive.
                track.length = excluded.size() - 1;
                links.addElement(track);
                
                track = null;
                href = null;
            }
            else
            {
                // normal text
            
                // segment into tokens
                token = token.trim();
                
                // Splits the trimmed segment on each space; the text after the final space is
                // added when indexOf returns -1.
                Vector tokens = new Vector();
                int pos = 0;
                int start = 0;
            
                // generate tokens
                while (true)
                {
                    pos = token.indexOf(" ", start);

                    if (pos > 0)
                    {
                        tokens.addElement(token.substring(start, pos));
                    }
                    else if (pos == -1)
                    {
                        tokens.addElement(
                                token.substring(start, token.length()));
                        break;
                    }
                    start = pos + 1;
                }
                
                for (int t = 0; t < tokens.size(); t++)
                {
                    // Each word is placed by one of four cases: it fits on a line that already has
                    // content, it opens an empty line, it is wider than a whole line and is cut,
                    // or it moves to a new line.
                    runWidth = textFont.stringWidth(tokens.elementAt(t).toString());
                    
                    // there is room on this line for the word
                    if (listLineWidth > 0 &&
                        runWidth + textFont.stringWidth(" ") <=
                        wrapWidth - listLineWidth)
                    {
                        // append this word with a space to the previous one
                        if (relayoutX == listLineWidth + textLeft)
                        {
                            // When a run starts right after content already on the line, such as
                            // the age label, relayoutX equals textLeft plus listLineWidth, so the
                            // word goes in without a leading space and the gap is added to
                            // relayoutX below.
                            justification = justification.concat(
                                    tokens.elementAt(t).toString());
                        }
                        else
                        {
                            justification = justification.concat(
                                    " " + tokens.elementAt(t).toString());
                        }
                        // Charges the word plus a space on each side against the line's used
                        // width.
                        listLineWidth += textFont.stringWidth(" ") +
                                runWidth + textFont.stringWidth(" ");
                        
                        // this is not the first word on the line, add a space
                        if (relayoutX != textLeft)
                        {
                            relayoutX += textFont.stringWidth(" ");
                        }
                    }
                    // nothing has yet been written to the line, check if the
                    // whole line is enough
                    else if (listLineWidth == 0 && textFont.stringWidth(
                            tokens.elementAt(t).toString()) <= wrapWidth)
                    {
                        // The first word on an empty line opens a new pending run.
                        justification = tokens.elementAt(t).toString();
                        listLineWidth += runWidth;
                    } // it fits on a line by itself
                    // manually chop it up
                    else if (textFont.stringWidth(
                            tokens.elementAt(t).toString()) > wrapWidth)
                    {
                        // Cuts the word character by character, with breaker counting the leading
                        // characters that still fit. On a line with content the first piece holds
                        // the pending run, a space and those characters; each later piece fills an
                        // empty line, and every piece is emitted as its own run.
                        String editor = tokens.elementAt(t).toString();
                        do
                        {
                            int breaker = 0;
                            // j is the pending run's width, counted on top of listLineWidth when
                            // testing the fit.
                            int j = textFont.stringWidth(justification);
                            
                            while (editor.length() >= breaker + 1)
                            {
                                // check space available
                                if (listLineWidth > 0 &&
                                j + textFont.stringWidth(" " +
                                        editor.substring(0, breaker + 1)) <=
                                        wrapWidth - listLineWidth)
                                {
                                    breaker++;
                                }
                                else if (listLineWidth == 0 && textFont.stringWidth(
                                        editor.substring(0, breaker + 1)) <=
                                        wrapWidth)
                                {
                                    breaker++;
                                }
                                else
                                {
                                    break;
                                }
                            }
                            
                            // space available
                            if (listLineWidth > 0)
                            {
                                // append current work and move cursor
                                relayoutX += textFont.stringWidth(" ");
                                word = new Choice(
                                        token_is_link ? 2 : 1,
                                        justification + " " +
                                        editor.substring(0, breaker));
                            }
                            else
                            {
                                word = new Choice(
                                        token_is_link ? 2 : 1,
                                        editor.substring(0, breaker));
                            }
                            word.index = relayoutX;
                            word.depth = relayoutY;
                            excluded.addElement(word);

                            // After each cut the line is finished, so the cursor moves to the
                            // start of the next line.
                            justification = "";
                            editor = editor.substring(breaker, editor.length());
                            relayoutX = textLeft;
                            listLineWidth  = 0;
                            relayoutY += lineHeight;
                            
                        } while (textFont.stringWidth(editor) >
                                wrapWidth - listLineWidth);
                        
                        // The remainder fits on a line and becomes the pending run; the flush
                        // below emits it if this is the segment's last word.
                        justification = editor;
                    }
                    else
                    {
                        // the word goes to the next line
                        // carry over to next line(s)
                        if (t != 0)
                        {
                            // At t == 0 the pending run is always empty, because it starts as an
                            // empty string and the flush below empties it at each segment's last
                            // word, so only later words flush it here.
                            word = new Choice(
                                    token_is_link ? 2 : 1,
                                    justification);
                            word.index = relayoutX;
                            word.depth = relayoutY;
                            excluded.addElement(word);
                        }
                        
                        // The word starts a new pending run at the left edge of the next line, and
                        // its width becomes that line's used width.
                        justification = tokens.elementAt(t).toString();
                        relayoutY += lineHeight;
                        relayoutX = textLeft;
                        listLineWidth = textFont.stringWidth(justification);
                    }
                    
                    // At a segment's last word the pending run is emitted, and relayoutX moves to
                    // the end of the used width so a following segment, such as a link, continues
                    // on the same line.
                    if (justification != null && justification.length() > 0 &&
                        t == tokens.size()-1)
                    {
                        word = new Choice(
                                token_is_link ? 2 : 1,
                                justification);
                        word.index = relayoutX;
                        word.depth = relayoutY;
                        excluded.addElement(word);
                        relayoutX = textLeft + listLineWidth;
                        
                        // flush the last line
                        justification = "";
                    }
                }
            }
        }
        // attachments receives the runs and replies the link Tracks; paint and getSelectedUrl
        // index replies with linkIndex.
        update.attachments = excluded;
        update.replies = links;
        
        // the item is at least as high as a thumbnail
        if (textLeft == 6) // compact layout
        {
            // applyLayout sets textLeft to 6 only in compact layout (otherwise 10 +
            // formLabelWidth), so here height follows the text alone. Three lines with lineHeight
            // 20 give relayoutY 44 and count 44 + 20 + 4 = 68.
            update.count = relayoutY + lineHeight + 4;
        }
        else if (relayoutY + lineHeight + (4 * 2) >
                4 * 2 + MainCanvas.formLabelWidth)
        {
            // Outside compact layout a message is at least 8 + formLabelWidth high, the thumbnail
            // box. With formLabelWidth 32 and lineHeight 20, one line (relayoutY 4) gives 32, not
            // above 40, so count is 40; two lines (relayoutY 24) give 52, so count is 24 + 20 + 4
            // = 48.
            update.count = relayoutY + lineHeight + 4;
        }
        else
        {
            update.count = 4 * 2 + MainCanvas.formLabelWidth;
        }
        
        // The message goes before the first strictly older one, so an equal timestamp lands after
        // existing messages, and a message older than all of them is appended.
        if (items.size() != 0)
        {
            int i = 0;
            while (i < items.size())
            {
                if (update.timestamp > ((ChatMessage) items.elementAt(i)).timestamp)
                {
                    // Here the new message lands at or before firstVisible, which is not changed,
                    // so the view now begins one message earlier in the list. selected is
                    // incremented, following its message when that message sits at or after the
                    // insertion point, and scrollOffset drops by the new height when it is at
                    // least that large.
                    if (update.timestamp > ((ChatMessage) items.elementAt(firstVisible)).timestamp)
                    {
                        items.insertElementAt(update, i);
                        selected++;
                        
                        // readjust scroll offset
                        if (scrollOffset >= update.count)
                        {
                            scrollOffset -= update.count;
                        }
                        else
                        {
                            int amt = update.count - scrollOffset;
                            scrollOffset = update.count - amt;
                        }
                    }
                    else
                    {
                        // Inserted after firstVisible, the message at the view's top stays the
                        // same.
                        items.insertElementAt(update, i);
                    }
                    break;
                }
                else if (i == items.size() - 1)
                {
                    // The last message was reached without finding an older one.
                    items.addElement(update);
                    break;
                }
                i++;
            }
        }
        else
        {
            // The first message starts the view at the top with nothing scrolled.
            items.addElement(update);
            scrollOffset = 0;
            firstVisible = 0;
            lastVisible = 0;
        }
        // Recomputes the bottom of the view from firstVisible now that the list has changed.
        computeLastVisible();
        
        // visible age labels reformat if stale
        if (isStale())
        {
            // Once labels are more than a minute old, every message's label is reformatted here as
            // well as in paint.
            refreshAges();
        }
        
        // clear off old items if too long
        int listCap = 10; // default
        // A positive maxUpdates replaces the default cap of 10.
        if (MainCanvas.maxUpdates > 0)
        {
            listCap = MainCanvas.maxUpdates;
        }
        
        // Over the cap, the oldest message is removed unless it is on screen; in that case the
        // selection moves off it if needed and the view is re-anchored with the selection at its
        // bottom instead.
        if (items.size() > listCap)
        {
            // Moves the selection off the oldest message and back to the first link.
            if (selected == items.size() - 1)
            {
                selected--;
                linkIndex = 0;
            }
            
            if (lastVisible == items.size() - 1)
            {
                lastVisible = selected;
                computeFirstVisible();
            }
            else
            {
                items.removeElementAt(items.size() - 1);
            }
        }
    }
    
    // compute from firstvisible
    private void computeLastVisible()
    {
        // Walks down from firstVisible summing heights; the first message whose bottom, less
        // scrollOffset, reaches contentHeight becomes lastVisible, or the last message if none
        // does. With contentHeight 150, heights 40, 60, 70 and scrollOffset 10, the bottoms are
        // 30, 90 and 160, so lastVisible is 2.
        ChatMessage message;
        int cumulativeBottom = 0;
        for (int m = firstVisible; m < items.size(); m++)
        {
            message = (ChatMessage) items.elementAt(m);
            if (message.count - scrollOffset + cumulativeBottom >= contentHeight)
            {
                lastVisible = m;
                break;
            }
            else
            {
                cumulativeBottom += message.count;

                // All remaining messages fit, so the list's end is the bottom of the view.
                if (m == items.size() - 1)
                {
                    lastVisible = m;
                    break;
                }
            }
        }
    }
    
    // compute from lastvisible
    private void computeFirstVisible()
    {
        // Walks up from lastVisible summing heights until they reach contentHeight, then sets
        // scrollOffset to the overflow so lastVisible's bottom meets the bottom of the content
        // area. With heights 40, 60, 70, lastVisible 2 and contentHeight 150, the sums are 70, 130
        // and 170, giving firstVisible 0 and scrollOffset 20.
        ChatMessage message;
        int cumulativeTop = 0;
        for (int m = lastVisible; m >= 0; m--)
        {
            message = (ChatMessage) items.elementAt(m);
            if (message.count + cumulativeTop >= contentHeight)
            {
                scrollOffset = message.count + cumulativeTop - contentHeight;
                firstVisible = m;
                break;
            }
            else
            {
                cumulativeTop += message.count;
                
                if (m == 0)
                {
                    // Everything from the top fits, so nothing is scrolled off.
                    scrollOffset = 0;
                    firstVisible = m;
                    break;
                }
            }
        }
    }
    
    /**
     * Reformats every message's age label, and for each one whose text changed, rewrites run 0 and
     * moves the runs sharing its line. Afterwards it recomputes lastVisible and restarts the
     * one-minute staleness clock.
     */
    private void refreshAges()
    {
        ChatMessage message;
        Vector links;
        String issuer;
        Choice word;
        int runner;
        int rx = 0;
        int ry = 0;
        int yShift = 0;
        
        for (int m = 0; m < items.size(); m++)
        {
            message = (ChatMessage) items.elementAt(m);
            links = message.attachments;
            issuer = formatAge(message.timestamp) + ":";
            
            // Messages whose label text is unchanged are left as they are.
            if (!issuer.equals(message.sender))
            {
                // update the term and get its length
                rx = textFont.stringWidth(issuer) +
                        textFont.stringWidth(" ");
                
                message.sender = issuer;
                ((Choice) links.elementAt(0)).label = message.sender;
                
                // add header length, account line breaks as necessary
                for (int q = 1; q < links.size(); q++)
                {
                    word = (Choice) links.elementAt(q);
                    // rx sums the new label, a space and the runs on the label's line, stopping at
                    // the first run with a different depth, to estimate the new first-line width.
                    if (word.depth != ((Choice) links.elementAt(0)).depth)
                    {
                        break;
                    }
                    rx += textFont.stringWidth(word.label);
                }
                
                ry = message.offsetY;
                yShift = 0;
                // If the first line no longer fits in offsetX, runs from position 1 are rewrapped:
                // whenever the running width w would pass offsetX, that run moves down by another
                // lineHeight, counted in yShift, and the message's count becomes yShift.
                if (rx > message.offsetX)
                {
                    int w = 0;
                    for (runner = 1; runner < links.size(); runner++)
                    {
                        word = (Choice) links.elementAt(runner);
                        
                        if (textFont.stringWidth(word.label) + w >
                                message.offsetX)
                        {
                            w = textFont.stringWidth(word.label);
                            rx = message.offsetY + w;
                            yShift += lineHeight;
                            word.index += message.offsetX;
                            word.depth = yShift;
                        }
                        else
                        {
                            w += textFont.stringWidth(word.label);
                        }
                    }
                    message.count = yShift;
                }
                else
                {
                    // Otherwise only the first line moves: its runs, label included, are placed
                    // left to right from offsetY, each one a run width plus a space after the
                    // previous.
                    runner = 0;
                    while (runner < links.size())
                    {
                        word = (Choice) links.elementAt(runner);
                        if (word.depth != ((Choice) links.elementAt(0)).depth)
                        {
                            break;
                        }
                        word.index = ry;
                        ry += textFont.stringWidth(word.label) +
                            textFont.stringWidth(" ");
                        runner++;
                    }
                }
            }
        }
        
        // update the rendering state
        computeLastVisible();
        
        // update the tick
        lastRefresh = System.currentTimeMillis();
    }
    
    /**
     * Reports whether a message is shown in full. Messages strictly between firstVisible and
     * lastVisible always are, firstVisible only when nothing is scrolled, and lastVisible when the
     * visible heights less scrollOffset fit within bottomBarY less 2 * 2. Any other index, -1
     * included, gives false, and a single visible message with scrollOffset 0 passes the
     * firstVisible check.
     */
    private boolean isIndexVisible(int idx)
    {
        int h = 0;
        
        if (items.size() > 0)
        {
            // nothing selected
            if (idx == -1)
                return false;
            
            // items between first and last visible are fully inside
            if (idx > firstVisible && idx < lastVisible)
            {
                return true;
            }
            // unless scrolled down, first is also visible
            if (idx == firstVisible && scrollOffset == 0)
            {
                return true;
            }
            // is it perhaps completely visible
            if (idx == lastVisible)
            {
                // calculate whether it's full
                h = -scrollOffset;
                for (int m = firstVisible; m <= lastVisible; m++)
                {
                    h += ((ChatMessage) items.elementAt(m)).count;
                }
                // The limit is taken from bottomBarY rather than contentHeight.
                if (h > MainCanvas.bottomBarY - 2 * 2)
                {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Selects the last message, scrolls so its bottom meets the bottom edge, then asks the canvas
     * to repaint.
     */
    public synchronized void selectLast()
    {
        if (items.size() > 0)
        {
            lastVisible = items.size() - 1;
            selected = lastVisible;
            linkIndex = 0;

            computeFirstVisible();
            host.requestRepaint(Integer.MAX_VALUE);
        }
    }
    
    /**
     * Selects the first message and shows the list from its top.
     */
    public synchronized void selectFirst()
    {
        if (items.size() > 0)
        {
            selected = 0;
            
            firstVisible = 0;
            linkIndex = 0;
            scrollOffset = 0;
            
            computeLastVisible();
            host.requestRepaint(Integer.MAX_VALUE);
        }
    }
    
    /**
     * Pages down. If the selection is not yet the bottom visible message it jumps there and
     * re-anchors that message at the bottom; otherwise the view's top moves to the old bottom
     * message, or one further when a single message fills the view, and the new bottom message is
     * selected and anchored. Each call resets linkIndex to the first link.
     */
    public synchronized void selectNext()
    {
        if (items.size() > 0)
        {
            if (selected != lastVisible)
            {
                selected = lastVisible;
                computeFirstVisible();
            }
            else // already at the bottom, scroll down
            {
                // Without the increment a single message taller than the view would become the top
                // again and the page would not move.
                if (firstVisible == lastVisible &&
                lastVisible < items.size()-1)
                {
                    firstVisible++;
                }
                else
                {
                    firstVisible = lastVisible;
                }
                
                // compute visible range
                computeLastVisible();

                // select bottom item
                selected = lastVisible;
                computeFirstVisible();
            }
            linkIndex = 0;
            host.requestRepaint(Integer.MAX_VALUE);
        }
    }
    
    /**
     * Pages up, mirroring selectNext. The selection first jumps to the top visible message shown
     * from its top; further calls make the old top the new bottom, or move one message up when
     * only one is visible, fill the view above it and select the new top. At message 0 it returns
     * without repainting.
     */
    public synchronized void selectPrevious()
    {
        if (items.size() > 0)
        {
            if (firstVisible == 0)
            {
                if (selected == 0)
                {
                    // already at the top
                    return;
                }
                else
                {
                    // select the top visible item
                    selected = firstVisible;

                    scrollOffset = 0;
                    computeLastVisible();
                }
            } // below here firstVisible != 0
            else
            {
                if (selected != firstVisible) // selection not at the top
                {
                    scrollOffset = 0;
                    
                    selected = firstVisible;
                    computeLastVisible();
                }
                else // already at the top, scroll up
                {
                    if (lastVisible == firstVisible && firstVisible > 0)
                    {
                        lastVisible--;
                    }
                    else
                    {
                        lastVisible = firstVisible;
                    }
                    
                    // compute from lastVisible
                    computeFirstVisible();

                    // computeFirstVisible may leave a scroll offset; clearing it shows the new top
                    // message from its top, and computeLastVisible then finds the bottom again.
                    scrollOffset = 0;
                    selected = firstVisible;
                    computeLastVisible();
                }
            }
            linkIndex = 0;
        }
        // Reached also when the list is empty.
        host.requestRepaint(Integer.MAX_VALUE);
    }
    
    /**
     * Steps the cursor forward through the links of the selected message, then on to the next
     * message, returning true when the selection or view changed. A selected message not shown in
     * full is first scrolled into view with its bottom at the bottom edge, without moving the
     * cursor. At the last link of the last message it returns false.
     */
    public boolean moveForward()
    {        
        if (items.size() > 0)
        {
        synchronized (this)
        {
            if (selected == -1) // default at first item
            {
                scrollOffset = 0;
                firstVisible = 0;
                selected = 0;

                linkIndex = 0;
                
                computeLastVisible();
                return true;
            }
            else if (isIndexVisible(selected))
            {
                // visible selection entirely
                if (linkIndex < ((ChatMessage) items.elementAt(selected)).replies.size() - 1)
                {
                    linkIndex++;
                    return true;
                }
                else if (selected == items.size() - 1)
                {
                    return false;
                }
                else
                {
                    selected++;
                    linkIndex = 0;
                    // The next message may extend past the bottom; anchoring it as lastVisible
                    // brings it fully on screen.
                    if (!isIndexVisible(selected))
                    {
                        lastVisible = selected;
                        computeFirstVisible();
                    }
                    return true;
                }
            }
            else
            {
                lastVisible = selected;
                computeFirstVisible();
                return true;
            }
        }
        }
        return false;
    }
    
    /**
     * Mirrors moveForward through links and messages; with nothing selected, or at the first link
     * of message 0, it returns false. A selection not shown in full is brought into view by
     * anchoring it at the bottom.
     */
    public boolean moveBackward()
    {
        if (items.size() > 0)
        {
        synchronized (this)
        {
            if (selected == -1) // nothing selected
            {
                return false;
            }
            else if (isIndexVisible(selected))
            {
                // visible selection entirely
                if (linkIndex > 0)
                {
                    linkIndex--;
                    return true;
                }
                else if (selected == 0)
                {
                    return false;
                }
                else
                {
                    selected--;
                    // Enters the previous message at its last link; for a message without links
                    // this is -1, which the linkIndex > 0 test treats as nothing to step back
                    // through.
                    linkIndex = ((ChatMessage) items.elementAt(selected)).replies.size() - 1;
                    if (!isIndexVisible(selected))
                    {
                        // The previous message is shown from its top.
                        firstVisible = selected;
                        scrollOffset = 0;
                        computeLastVisible();
                    }
                    return true;
                }
            }
            else
            {
                lastVisible = selected;
                computeFirstVisible();
                return true;
            }
        }
        }
        return false;
    }

    /**
     * Returns the href stored in the selected link's Track; selected must be a valid index and
     * linkIndex a valid link of that message.
     */
    public synchronized String getSelectedUrl()
    {
        return ((Track) ((ChatMessage) items.elementAt(selected)).replies.elementAt(linkIndex)).text;
    }
    
    /**
     * Draws the framed list from firstVisible to lastVisible, placing each run at its message's
     * top plus the run's depth. Before drawing, stale labels are refreshed, and relayoutAll runs
     * when the first visible label changed length.
     */
    public synchronized void paint(Graphics g)
    {
        // check for refresh
        if (isStale() && firstVisible >= 0)
        {
            // The old label is captured before refreshAges overwrites it, so hasTextChanged can
            // compare lengths.
            String timestamp1 = ((ChatMessage) items.elementAt(firstVisible)).sender;

            refreshAges();

            if (hasTextChanged(timestamp1))
            {
                relayoutAll();
            }
        }
        Choice w;
        ChatMessage e;
        Vector elements;

        CanvasUtils.drawFramedBox(g,
                0, MainCanvas.bottomBarHeight,
                2, MainCanvas.screenWidth, MainCanvas.bottomBarY,
                false, false);

        // trap anything that goes outside this area
        g.setClip(2, MainCanvas.bottomBarHeight + 2, MainCanvas.screenWidth - 4, MainCanvas.bottomBarY - 4);
        
        Track connections;
        int render_start_x = 2;
        int render_start_y = 0;
        // stage_height is the screen y of the current message's top; it starts scrollOffset above
        // the content area so the first message can be partly hidden, and grows by each message's
        // count.
        int stage_height = MainCanvas.bottomBarHeight + 2 - scrollOffset;
        boolean imageWasStreamed = false;
        if (items.size() > 0)
        {
            for (int ii = firstVisible; ii <= lastVisible; ii++)
            {
                e = (ChatMessage) items.elementAt(ii);
                
                elements = e.attachments;

                // draw the thumbnail, noting whether one was newly loaded
                if (!imageWasStreamed && e.text != null &&
                        drawThumbnail(g,
                            e.text,
                            render_start_x + 4,
                            stage_height + 4))
                {
                    // Once a load was attempted in this frame, later messages skip drawThumbnail
                    // for the rest of the frame, limiting each frame to one load attempt.
                    imageWasStreamed = true;
                }
                
                for (int j = 0; j < elements.size(); j++)
                {
                    w = (Choice) elements.elementAt(j);
                    
                    // render the items
                    switch (w.id)
                    {
                        case 3: // age label
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                                    Font.STYLE_PLAIN,
                                    Font.SIZE_SMALL));
                            g.setColor(CanvasUtils.getIntResource(107));
                            // Anchor 4 | 16 is Graphics.LEFT | Graphics.TOP, so index and depth
                            // give the run's top-left corner.
                            g.drawString(w.label,
                                    w.index,
                                    stage_height + w.depth, 4 | 16);
                        break;
                        case 2: // links
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                                    Font.STYLE_UNDERLINED,
                                    Font.SIZE_SMALL));
                            g.setColor(CanvasUtils.getIntResource(109));
                            // draw link selection
                            
                            if (ii == selected)
                            {
                                // Highlights only the runs of the selected link: list positions
                                // from the Track's index to its length inclusive.
                                connections = ((Track) e.replies.elementAt(linkIndex));
                                if (j >= connections.index &&
                                    j <= connections.length)
                                {
                                    g.setColor(CanvasUtils.getIntResource(111));
                                    // The highlight is one lineHeight tall and as wide as the run
                                    // measured in textFont.
                                    g.fillRect(w.index,
                                        stage_height + w.depth,
                                        textFont.stringWidth(w.label),
                                        lineHeight);

                                    g.setColor(CanvasUtils.getIntResource(110));
                                }
                            }
                            g.drawString(w.label, w.index,
                                    stage_height + w.depth, 4 | 16);
                        break;
                        case 1: // normal text
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                                    Font.STYLE_PLAIN,
                                    Font.SIZE_SMALL));
                            g.setColor(CanvasUtils.getIntResource(108));

                            // draw raw text
                            g.drawString(w.label,
                                w.index,
                                stage_height + w.depth, 4 | 16);
                        break;
                    }
                }
                // render_start_y ends as the total height of the visible messages, which the
                // more-below test uses.
                render_start_y += e.count;
                stage_height += e.count;
                
                // draw separator line
                g.setStrokeStyle(Graphics.DOTTED);
                g.setColor(CanvasUtils.getIntResource(125));
                // The separator lies on the last pixel row of the message, just above the next
                // one's top.
                g.drawLine(render_start_x, stage_height - 1,
                        MainCanvas.screenWidth - 2 * 2,
                        stage_height - 1);
                
                // draw cap lines
                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(CanvasUtils.getIntResource(124));
                
                // Short solid ticks at both edges mark the ends of each separator.
                g.drawLine(render_start_x, stage_height - 2, render_start_x, stage_height);
                g.drawLine(MainCanvas.screenWidth - 2 - 1, stage_height - 2,
                        MainCanvas.screenWidth - 2 - 1, stage_height);
            }
            
            // more content up
            if (firstVisible != 0 || (firstVisible == 0 && scrollOffset != 0))
            {
                // Content lies above when the view starts below message 0 or message 0 is
                // scrolled.
                CanvasUtils.drawSettingsIcon(g,
                    MainCanvas.screenWidth - 2 - 12,
                    MainCanvas.bottomBarHeight + 2);
            }
            
            // more content down
            if (lastVisible < items.size() - 1 ||
            (lastVisible == items.size() - 1 &&
                render_start_y - scrollOffset > contentHeight))
            {
                // Content lies below when messages follow lastVisible or the last message reaches
                // past the bottom of the content area.
                CanvasUtils.drawWarningIcon(g,
                    MainCanvas.screenWidth - 2 - 12,
                    MainCanvas.screenHeight - 2 - 12);
            }
        }
        else
        {
            g.setColor(CanvasUtils.getIntResource(48));
            g.drawString("No updates available.",
                    4,
                    MainCanvas.bottomBarHeight + 2 - scrollOffset,
                    4 | 16);
        }
        CanvasUtils.drawCorners(g,
                0, MainCanvas.bottomBarHeight,
                2, MainCanvas.screenWidth, MainCanvas.bottomBarY);
        
        // poke it into life
        if (imageWasStreamed)
        {
            // Wakes run, which waits on this same monitor, so the canvas repaints shortly after a
            // thumbnail load was attempted.
            synchronized (this)
            {
                try
                {
                    this.notify();
                }
                catch (Exception x) {}
            }
        }
    }
    
    /**
     * Draws the thumbnail for url at x, y, loading it through the canvas on a cache miss, and
     * returns true only when a load was attempted, whether or not it produced an image. A null url
     * draws resource image 132 centred in a formLabelWidth square.
     */
    public boolean drawThumbnail(Graphics g, String url, int x, int y)
    {
        Image cachedImage;
        boolean wasStreamed = false;
        
        if (url != null)
        {
            final String key = MainCanvas.buildImageUrl(url);
            if (!imageCache.containsKey(key))
            {
                // A null result still counts as streamed, so paint notifies run and the repaint
                // that follows tries the load again while the run loop is active.
                cachedImage = host.loadImage(
                        key,
                        true);
                
                wasStreamed = true;
            }
            else
            {
                // take the cached image
                cachedImage = ((Image) imageCache.get(key));
            }
            if (cachedImage != null)
            {
                // Adds a newly loaded image, or marks a cached one as most recently used.
                cacheImage(key, cachedImage, wasStreamed);
                g.drawImage(cachedImage, x, y, 4 | 16);
            }
            else if (Settings.autoDownloadImages)
            {
                // With nothing to draw and automatic download enabled, the canvas is asked for the
                // image by the raw url rather than the built key.
                host.requestImage(url);
            }
        }
        else
        {
            cachedImage = CanvasUtils.getImage(132);
            g.drawImage(cachedImage,
                    x + MainCanvas.formLabelWidth / 2 - cachedImage.getWidth() / 2,
                    y + MainCanvas.formLabelWidth / 2 - cachedImage.getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        
        return wasStreamed;
    }
    
    /**
     * Keeps imageCache and imageKeys as a least-recently-used cache of up to 15 images. A known
     * key is moved to the end of imageKeys; a new one first evicts the oldest key from both when
     * 15 are held, so adding a 16th image drops the first.
     */
    public void cacheImage(String key, Image i, boolean newEntry)
    {
        if (!newEntry)
        {
            for (int ix = 0; ix < imageKeys.size(); ix++)
            {
                if (imageKeys.elementAt(ix).toString().equals(key))
                {
                    // mark as most recently used
                    imageKeys.removeElementAt(ix);
                    imageKeys.addElement(key);
                    break;
                }
            }
        }
        else
        {
            if (imageKeys.size() >= 15)
            {
                // drop the oldest image
                imageCache.remove(imageKeys.elementAt(0).toString());

                // remove oldest record
                imageKeys.removeElementAt(0);
            }
            imageCache.put(key, i);
            imageKeys.addElement(key);
        }
    }
    
    /**
     * Loops for the life of the thread: waits on this object until paint calls notify, sleeps 100
     * ms to give the loading image time, then requests a full repaint. Interruptions and other
     * exceptions are ignored and the loop waits again.
     */
    public void run()
    {
        while (true)
        {
            try
            {
                // wait until thread is woken by renderer
                synchronized (this)
                {
                    // wait has to be called while holding this object's lock, or it throws
                    // IllegalMonitorStateException.
                    this.wait();
                }

                // allow time for image to load
                Thread.sleep(100);
                
                // repaint
                host.requestRepaint(Integer.MAX_VALUE);
            }
            catch (InterruptedException munge)
            {
            }
            catch (Exception e) {}
        }
    }
}
