/*
 * Holds one chat's scrollback as a list of pre-wrapped display rows and paints a window of them
 * inside a framed panel. addMessage replaces markup characters in incoming text with spaces, adds
 * an optional time stamp and coloured sender prefix, wraps emoticon names in image markers, and
 * breaks the result into rows no wider than textWidth. It then passes the old row count to
 * adjustScroll, which caps the list and keeps the view on the newest row if it was already there.
 * paint reads each row back and splits it on the same markers to switch colours, draw emoticon
 * frames or placeholders, and draw ticker rows. The firstLine/lastLine window and mode are shared
 * by paint, adjustScroll and the scroll methods; paint, addMessage, appendIdleNotice and every
 * scroll method synchronize on the instance.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MessageView {

    /**
     * Both sizes are fixed once, when the class loads, from MainCanvas values; panelHeight bounds
     * the clip in paint and, divided by the row height, gives linesPerPage.
     */
    public static int panelHeight = (com.quavovia.Roshan.MainCanvas.bottomBarY - 4), panelWidth = com.quavovia.Roshan.MainCanvas.screenWidth - 4;
    /**
     * Display rows, each a String that may hold colour runs (an opening ¤ followed by a decimal
     * colour and ¤, closed by a later ¤), image names enclosed in ± pairs, or a ◊ that turns the
     * rest of the row into a ticker; addMessage and appendIdleNotice append, and adjustScroll
     * prunes from the front.
     */
    public Vector lines;
    public int firstLine = 0; // Index of the first line visible within the panel. There could be
    public int lastLine = 0;  // more lines below, for which you would have to scroll.
    private int lineHeight;
    /**
     * Row cap enforced by adjustScroll, which drops the oldest rows from index 0.
     */
    private final int maxLines = 50;
    /**
     * Selects which source field getKindValue returns, using the same numbers as matchesField's
     * field argument.
     */
    private int kind;
    public String title = null;
    /**
     * Kept only for getCode and setCode; nothing else here reads it.
     */
    private int code = 0;
    /**
     * Element whose fields back the getters below; while it is null they return null or -1 and
     * matchesField returns false.
     */
    public Element source = null;
    // Scroll behaviour related vars
    public static int modeTop = 0; // The top of the list is visible
    public static int modeBottom = 1; // The bottom of the list is visible
    /**
     * Chooses the anchoring in paint: modeTop draws firstLine at the panel's top edge going down,
     * modeBottom draws lastLine at its bottom edge going up, so the other end of the window may be
     * clipped.
     */
    public int mode;
    /**
     * Pixel budget per row in addMessage; since paint starts text at x=5, a full row ends 10
     * pixels inside the clip's right edge.
     */
    private static final int textWidth = (panelWidth - 13);
    /**
     * Added to the running row width for each space consumed between words while wrapping.
     */
    private static final int spaceWidth = com.quavovia.Roshan.MainCanvas.smallFont.stringWidth(" ");
    /**
     * Static, so it is shared by all instances; paint resets it before drawing and reads its final
     * value for the overflow indicators.
     */
    private static int drawY = 0;
    private com.quavovia.Roshan.MainCanvas host;
    /**
     * Static and rewritten by every constructor as panelHeight / lineHeight, so all views share
     * the latest value; a full window spans linesPerPage + 1 indexes, which adjustScroll and the
     * paging methods keep. Example: 200 / 14 = 14, window 0..14.
     */
    public static int linesPerPage;
    public boolean scrollable = true;

    /**
     * Set by addMessage; appendIdleNotice compares it with the clock and formats lastActivity into
     * the idle notice.
     */
    public long lastActivityTime;
    public Calendar lastActivity;
    /**
     * Limits appendIdleNotice to one notice per quiet spell; addMessage clears it.
     */
    public boolean idleMarked = false;
    public static boolean loaded = false;
    public int pendingCount;
    // Text style picked on screen 59 for the messages this chat sends.
    public int textStyle;

    /**
     * Starts empty and top-anchored; also recomputes the shared static linesPerPage from the
     * current row height, which affects every existing view.
     */
    public MessageView(Element e, int kind, String title, int code, com.quavovia.Roshan.MainCanvas host) {
        mode = modeTop;
        source = e;
        this.kind = kind;
        this.host = host;
        this.title = title;
        this.code = code;
        lines = new Vector();
        pendingCount = 0;
        lineHeight = com.quavovia.Roshan.MainCanvas.rowHeight;
        linesPerPage = panelHeight / lineHeight;

    }

    /**
     * Holds the instance lock for the whole paint, so addMessage and scrolling wait for it;
     * appendIdleNotice runs first so a due idle notice is laid out before drawing.
     */
    public void paint(Graphics g) {
        synchronized (this) {
            appendIdleNotice();
            int j = 0;
            boolean imgError = false;
            com.quavovia.Roshan.CanvasUtils.drawFramedBox(g, 0, com.quavovia.Roshan.MainCanvas.bottomBarHeight, 2, com.quavovia.Roshan.MainCanvas.screenWidth, com.quavovia.Roshan.MainCanvas.screenHeight - com.quavovia.Roshan.MainCanvas.bottomBarHeight, true, false);
            // Clipping to the panel interior cuts off rows that a top- or bottom-anchored walk
            // draws past either edge.
            g.setClip(2, com.quavovia.Roshan.MainCanvas.bottomBarHeight + 2, com.quavovia.Roshan.MainCanvas.screenWidth - 4, panelHeight);
            if (lines.size() > 0) {
                g.setFont(com.quavovia.Roshan.MainCanvas.smallFont);
                String aText;
                // In modeTop the walk goes from firstLine to lastLine drawing downward; in
                // modeBottom it goes from lastLine back to firstLine, starting at the panel's last
                // row and drawing upward.
                int i = (mode == modeTop) ? firstLine : lastLine;
                drawY = (mode == modeTop) ? com.quavovia.Roshan.MainCanvas.bottomBarHeight + 2 : com.quavovia.Roshan.MainCanvas.bottomBarHeight + 2 + panelHeight - lineHeight;
                int nextPos = 0, c = 0, imgStart = 0;
                boolean colored = false;
                int color = com.quavovia.Roshan.CanvasUtils.getIntResource(6);
                g.setColor(color);
                int x = 0;
                ItemData aData = null;
                // Names of animated emoticons already advanced during this paint, so one that
                // appears several times moves by only one frame per paint.
                Hashtable animated = new Hashtable();
                while ((mode == modeTop) ? i <= lastLine : i >= firstLine) {
                    // Each row starts in the default colour; a colour run never carries over to
                    // the next row, which is why addMessage closes its runs on every row.
                    g.setColor(com.quavovia.Roshan.CanvasUtils.getIntResource(6));
                    color = g.getColor();
                    aText = lines.elementAt(i).toString();
                    x = 5;
                    j = 0;
                    // First positions of the colour, image and ticker markers; the inner loop
                    // handles whichever comes first.
                    nextPos = aText.indexOf("\u00A4", 0);
                    imgStart = aText.indexOf("\u00B1", 0);
                    int tickerPos = aText.indexOf("\u25CA", 0);
                    while (j < aText.length()) {
                        // c is 0 when a colour marker comes first, 1 when an image marker comes
                        // first, 3 for a ticker once no colour marker remains, and 2 when none is
                        // left. Example: in "¤42¤Bob: ¤hi ±:)±" the marker at 0 gives c=0, and
                        // once the colour run is closed only the image remains, giving c=1.
                        c = ((nextPos < 0) ? ((tickerPos >= 0) ? 3 : ((imgStart < 0) ? 2 : 1)) : ((imgStart < 0) ? 0 : ((nextPos > imgStart) ? 1 : ((imgStart > nextPos) ? 0 : 2))));
                        // Text up to the chosen marker, or to the row's end for c=2, is drawn
                        // first and x moves past it.
                        int end = ((c == 0) ? nextPos : ((c == 1) ? imgStart : ((c == 3) ? tickerPos : aText.length())));
                        String part = aText.substring(j, end);
                        g.drawString(part, x, drawY, 20);
                        x += com.quavovia.Roshan.MainCanvas.smallFont.stringWidth(part);
                        j = end;
                        // A colour marker either opens a run, whose decimal colour reaches the
                        // next ¤, or closes the open run back to the default. Example: "¤42¤Bob:
                        // ¤" sets colour 42 and resumes at index 4, draws "Bob: ", then the marker
                        // at 9 restores the default.
                        if (c == 0) {
                            if (colored) {
                                color = com.quavovia.Roshan.CanvasUtils.getIntResource(6);
                                g.setColor(color);
                                colored = false;
                            } else {
                                end = aText.indexOf("\u00A4", nextPos + 1);
                                color = Integer.parseInt(aText.substring(nextPos + 1, end));
                                g.setColor(color);
                                colored = true;
                            }
                            // When a run opens, j skips the closing ¤ of the colour number; when
                            // it closes, end is still nextPos, so only the marker itself is
                            // skipped.
                            j = end + 1;
                        } else if (c == 1) { //display image
                            int imgEnd = aText.indexOf("\u00B1", end + 1);
                            String text = aText.substring(end + 1, imgEnd);
                            // With fontSize 1 emoticons are drawn as images; otherwise the bare
                            // name is drawn as text.
                            if (host.fontSize == 1) {
                                if (host.imageCache2.containsKey(text)) {
                                    aData = host.getEmoticon(text);
                                    // Type 3 is animated, and flags serves as its frame index.
                                    if (aData != null && aData.type == 3) {
                                        // Frames before the last are shown in turn; from the last
                                        // frame on, flags keeps counting while the last frame is
                                        // shown and resets to 0 once it passes frames.length + 2.
                                        // Example with 4 frames: paints starting at flags 0, 1 and
                                        // 2 show frames 0 to 2, flags 3 to 6 show frame 3, then
                                        // flags returns to 0.
                                        if (aData.flags + 1 < aData.frames.length) {
                                            g.drawImage(aData.frames[aData.flags], x, drawY, 20);
                                            if (!animated.containsKey(aData.name)) {
                                                ++aData.flags;
                                                animated.put(aData.name, "");
                                            }
                                        } else {
                                            if (!animated.containsKey(aData.name)) {
                                                ++aData.flags;
                                                animated.put(aData.name, "");
                                            }
                                            if (aData.flags > aData.frames.length + 2) {
                                                aData.flags = 0;
                                            }
                                            g.drawImage(aData.frames[aData.frames.length - 1], x, drawY, 20);
                                        }
                                        // Static flag, so the worker is woken once; its loop repaints
                                        // the chat screen until the screen is left, which clears it.
                                        if (!com.quavovia.Roshan.MainCanvas.hasNewMessages) {
                                            com.quavovia.Roshan.MainCanvas.hasNewMessages = true;
                                            host.wakeWorker();
                                        }
                                    } else {
                                        // Other emoticon types draw their static icon.
                                        g.drawImage(aData.icon, x, drawY, 20);
                                    }
                                } else {
                                    // Only the first uncached emoticon in a paint is looked up
                                    // and, failing that, requested, so requestEmoticon runs at
                                    // most once per paint; later ones in the same paint get only
                                    // the placeholder box.
                                    if (!imgError) {
                                        imgError = true;
                                        if ((aData = host.getEmoticon(text)) != null) {
                                            g.drawImage(aData.icon, x, drawY, 20);
                                        } else {
                                            // The placeholder is an icon-sized outlined square;
                                            // afterwards the row's current colour and solid stroke
                                            // are restored so the following text is unaffected.
                                            g.setColor(com.quavovia.Roshan.CanvasUtils.getIntResource(113));
                                            g.setStrokeStyle(1);
                                            g.drawRect(x, drawY, com.quavovia.Roshan.MainCanvas.iconSize, com.quavovia.Roshan.MainCanvas.iconSize);
                                            g.setColor(color);
                                            g.setStrokeStyle(0);
                                            host.requestEmoticon(text, 1);
                                        }
                                    } else {
                                        g.setColor(com.quavovia.Roshan.CanvasUtils.getIntResource(113));
                                        g.setStrokeStyle(1);
                                        g.drawRect(x, drawY, com.quavovia.Roshan.MainCanvas.iconSize, com.quavovia.Roshan.MainCanvas.iconSize);
                                        g.setColor(color);
                                        g.setStrokeStyle(0);
                                    }
                                }
                                // Images always advance x by one icon plus a pixel, the same width
                                // addMessage reserves for them.
                                x += com.quavovia.Roshan.MainCanvas.iconSize + 1;
                            } else {
                                g.drawString(text, x, drawY, 20);
                                x += com.quavovia.Roshan.MainCanvas.smallFont.stringWidth(text);
                            }
                            // Resume after the closing image marker.
                            j = imgEnd + 1;
                        } else if (c == 3) {
                            // A ticker shortens the rest of the row after ◊ to the panel width,
                            // draws a rule across the panel near the row's bottom, draws the text
                            // 2 pixels higher, and ends the row.
                            String tickerText = com.quavovia.Roshan.CanvasUtils.truncateWithEllipsis(aText.substring(end + 1, aText.length()), panelWidth, g);
                            g.setColor(com.quavovia.Roshan.CanvasUtils.getIntResource(7));
                            g.setStrokeStyle(1);
                            g.drawLine(2, drawY + lineHeight - 3, panelWidth, drawY + lineHeight - 3);
                            g.setStrokeStyle(0);
                            g.drawString(tickerText, 5, drawY - 2, 20);
                            j = aText.length();
                        }
                        // Find the next colour and image markers from j; once the row is consumed
                        // the inner loop ends.
                        if (j < aText.length()) {
                            imgStart = aText.indexOf("\u00B1", j);
                            nextPos = aText.indexOf("\u00A4", j);
                        } else {
                            break;
                        }
                    }
                    // Move to the next line
                    if (mode == modeTop) {
                        ++i;
                        drawY += lineHeight;
                    } else {
                        --i;
                        drawY -= lineHeight;
                    }
                }
                // Top indicator: shown when rows exist above firstLine, or when row 0 is in a
                // bottom-anchored window and the rows drawn reached the panel's top edge, where
                // row 0 can be clipped.
                if (firstLine > 0 || (firstLine == 0 && mode != modeTop && drawY < com.quavovia.Roshan.MainCanvas.bottomBarHeight + 2)) {
                    com.quavovia.Roshan.CanvasUtils.drawSettingsIcon(g, com.quavovia.Roshan.MainCanvas.screenWidth - 2 - 12, com.quavovia.Roshan.MainCanvas.bottomBarHeight + 2);
                }
                // Bottom indicator, the mirror case: shown when rows exist past lastLine, or when
                // a top-anchored walk to the final row left the last row extending past the
                // panel's bottom edge.
                if (lastLine < lines.size() - 1 || (lastLine == lines.size() - 1 && mode != modeBottom && drawY > com.quavovia.Roshan.MainCanvas.bottomBarHeight + panelHeight + 2)) {
                    com.quavovia.Roshan.CanvasUtils.drawWarningIcon(g, com.quavovia.Roshan.MainCanvas.screenWidth - 2 - 12, com.quavovia.Roshan.MainCanvas.screenHeight - 2 - 12);
                }
            }
            // Corners are drawn whether or not there are rows.
            com.quavovia.Roshan.CanvasUtils.drawCorners(g, 0, com.quavovia.Roshan.MainCanvas.bottomBarHeight, 2, com.quavovia.Roshan.MainCanvas.screenWidth, com.quavovia.Roshan.MainCanvas.screenHeight - com.quavovia.Roshan.MainCanvas.bottomBarHeight);
        }
    }

    /**
     * These getters each read one field of source and return null (or -1 for the numeric ones)
     * while no source is set.
     */
    public String getPeer() {
        return ((source != null) ? source.label : null);
    }

    public String getSubject() {
        return ((source != null) ? source.name : null);
    }

    public int getId() {
        return ((source != null) ? (int) source.width : -1);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int i) {
        code = i;
    }

    public int getGroup() {
        return ((source != null) ? source.startIndex : -1);
    }

    public String getNickname() {
        return ((source != null) ? source.description : null);
    }

    public String getStatusText() {
        return ((source != null) ? source.footer : null);
    }

    public String getDisplayName() {
        return ((source != null) ? source.hint : null);
    }

    public String getAvatarUrl() {
        return ((source != null) ? source.caption : null);
    }

    public String getTag() {
        return ((source != null) ? source.link : null);
    }

    /**
     * True only when source and newValue are non-null, field is 1, 4, 5, 6 or 8, and the matching
     * source field is non-null and equals newValue; every other case, including an unlisted field,
     * falls through to false. Field numbers match kind in getKindValue.
     */
    public boolean matchesField(int field, String newValue) {
        if (source == null || newValue == null) {
            return false;
        }
        switch (field) {
            case 1: {
                if (source.description != null) {
                    return newValue.equals(source.description);
                }
                break;
            }
            case 4: { // Display Name
                if (source.hint != null) {
                    return newValue.equals(source.hint);
                }
                break;
            }
            case 5: { // Status Text
                if (source.footer != null) {
                    return newValue.equals(source.footer);
                }
                break;
            }
            case 6: { // Avatar Url
                if (source.caption != null) {
                    return newValue.equals(source.caption);
                }
                break;
            }
            case 8: { // Tag
                if (source.link != null) {
                    return newValue.equals(source.link);
                }
                break;
            }
        }
        return false;
    }

    public int getChatType() {
        return kind;
    }

    public void setKind(int k) {
        kind = k;
    }

    public void setTitle(String s) {
        title = s;
    }

    /**
     * Returns the same source field that matchesField compares for this number, chosen by the
     * view's kind; unlisted kinds give null.
     */
    public String getKindValue() {
        switch (kind) {
            case 1: {
                return getNickname();
            }
            case 4: {
                return getDisplayName();
            }
            case 5: {
                return getStatusText();
            }
            case 6: {
                return getAvatarUrl();
            }
            case 8: {
                return getTag();
            }
        }
        return null;
    }

    /**
     * Once more than 300000 ms have passed since the last addMessage, adds one ticker row showing
     * the last activity time; idleMarked stops repeats until the next message. Because paint calls
     * this, the notice appears at the first repaint after the quiet spell.
     */
    public synchronized void appendIdleNotice() {
        // An empty view has nothing to report, and lastActivity may not be set yet.
        if (lines.size() == 0) {
            return;
        }
        if (!idleMarked && (System.currentTimeMillis() - lastActivityTime) > 300000) { // 5 minutes
            idleMarked = true;
            int oldSize = lines.size();
            lines.addElement("\u25CA" + "Last Activity: " + com.quavovia.Roshan.CanvasUtils.formatTime(lastActivity));
            // Passing the old size makes the view follow the new row only if it was showing the
            // previous last row.
            adjustScroll(oldSize);
        }
    }

    /**
     * Locks this and then lines. kind picks the sender colour resource when color is -1; words is
     * a space-separated list of emoticon names to look for in message; siFontSize 6 means no
     * sender prefix; barColor, or -1 for none, colours each row's body; timeStamp, when given,
     * comes before the sender.
     */
    public synchronized void addMessage(int kind, String from, String message, String words, short siFontSize, int color, int barColor, String timeStamp) {
        synchronized (lines) {
            // A new message ends the idle spell, so a later quiet period can add another notice.
            idleMarked = false;
            // fontSize 0 turns emoticon handling off entirely: no image markers are inserted and
            // no emoticon triggers vibration or media.
            if (host.fontSize == 0) {
                words = null;
            }
            message = message.trim();
            ItemData item;
            int nick_width = 0, present = 0;
            int oldSize = lines.size(), charCount = 0, lastPos = 0, j = 0, nextPos = 0, i = 0;
            String aWord = null;
            Vector allWords = new Vector();
            int lineColor = barColor;
            // Strip the markup characters used for colours, images and tickers
            message = message.replace('\u00A4', ' ');
            message = message.replace('\u00B1', ' ');
            message = message.replace('\u25CA', ' ');

            // Without a sender prefix the whole message takes lineColor, which falls back to
            // colour resource 5 when barColor is -1.
            if (siFontSize == 6) {
                if (barColor != -1) {
                    lineColor = barColor;
                } else {
                    lineColor = com.quavovia.Roshan.CanvasUtils.getIntResource(5);
                }
            } else if (from != null) {
                // The sender is cut to half the wrap width, 12 pixels less when a time stamp
                // shares the first row, and given a ": " suffix.
                if (timeStamp != null) {
                    from = com.quavovia.Roshan.CanvasUtils.truncateWithEllipsis(from, (textWidth - 12) / 2, com.quavovia.Roshan.MainCanvas.bufferGraphics) + ": ";
                } else {
                    from = com.quavovia.Roshan.CanvasUtils.truncateWithEllipsis(from, textWidth / 2, com.quavovia.Roshan.MainCanvas.bufferGraphics) + ": ";
                }
                int messageLength = message.length();
                // Prefix layout is optional time stamp, ¤colour¤, sender, ¤, then the body, so
                // paint shows the sender in its colour and the body in the default. Example: color
                // 42 and sender "Bob" give "¤42¤Bob: ¤hello"; with color -1 the colour comes from
                // the resource indexed by kind.
                if (timeStamp != null) {
                    message = timeStamp + "\u00A4" + ((color != -1) ? color : com.quavovia.Roshan.CanvasUtils.getIntResource(kind)) + "\u00A4" + from + "\u00A4" + message;
                } else {
                    message = "\u00A4" + ((color != -1) ? color : com.quavovia.Roshan.CanvasUtils.getIntResource(kind)) + "\u00A4" + from + "\u00A4" + message;
                }
                // present is the offset where wrapping starts; everything before it stays on the
                // first row and, when lineColor is set, is kept outside that row's colour run.
                // nick_width starts at the prefix's pixel width, plus 12 with a time stamp, so the
                // first row has less room.
                if (timeStamp != null) {
                    present = message.length() - messageLength + 2;
                } else {
                    present = message.length() - messageLength;
                }
                if (timeStamp != null) {
                    nick_width = com.quavovia.Roshan.MainCanvas.smallFont.stringWidth(from) + 12;
                } else {
                    nick_width = com.quavovia.Roshan.MainCanvas.smallFont.stringWidth(from);
                }
            }
            // words is split on single spaces. Only the final name is looked up here: for kind 1,
            // a type 2 emoticon calls vibrate(800) and a type 4 one passes its data to
            // loadMediaData.
            if (words != null && words.length() > 0) {
                words = words.trim();
                item = new ItemData();
                do {
                    j = words.indexOf(" ", lastPos);
                    if (j > 0) {
                        aWord = words.substring(lastPos, j);
                        allWords.addElement(aWord);
                        lastPos = j + 1;
                    } else {
                        aWord = words.substring(lastPos, words.length());
                        allWords.addElement(aWord);
                        item = host.getEmoticon(aWord);
                        if (item != null && item.type == 2 && kind == 1) {
                            host.vibrate(800);
                        } else if (item != null && item.type == 4 && kind == 1) {
                            host.loadMediaData(item.data, "");
                        }
                        break;
                    }
                } while (j > 0);
                // Wraps each occurrence of a listed name in ± markers, trying names in list order
                // at each position; after a match, j lands on the closing marker, so inserted text
                // is not rescanned. Example: "hi :)" with ":)" becomes "hi ±:)±".
                for (j = 0; j < message.length(); ++j) {
                    for (i = 0; i < allWords.size(); ++i) {
                        aWord = allWords.elementAt(i).toString();
                        if (message.startsWith(aWord, j)) {
                            message = message.substring(0, j) + "\u00B1" + aWord + "\u00B1" + message.substring(j + aWord.length(), message.length());
                            j += aWord.length();
                            break;
                        }
                    }
                }
            }
            // startPos is where the current row begins, j the next unread index, and nick_width
            // the row's width so far; each step takes the text up to the next space or image
            // marker, whichever comes first, as one word.
            int startPos = 0;
            int wordLen = 0;
            j = present;
            nextPos = message.indexOf(" ", j);
            int imageSpan = message.indexOf("\u00B1", j);
            // When no text follows present, the loop never runs and no row is added.
            while (j < message.length()) {
                // i is 0 when a space comes next, 1 when an image marker comes next, and 2 when
                // neither remains, so the word runs to the end of the message.
                i = (nextPos < 0) ? ((imageSpan < 0) ? 2 : 1) : ((imageSpan < 0) ? 0 : ((nextPos > imageSpan) ? 1 : ((imageSpan > nextPos) ? 0 : 2)));
                lastPos = (i == 0) ? nextPos : ((i == 1) ? imageSpan : message.length());
                // j already equals lastPos when one separator directly follows another; then there
                // is no word to measure.
                if (j < lastPos) {
                    aWord = message.substring(j, lastPos);
                    wordLen = com.quavovia.Roshan.MainCanvas.smallFont.stringWidth(aWord);
                    if (nick_width + wordLen <= textWidth) {
                        nick_width += wordLen;
                        j = lastPos;
                    } else {
                        // The row is full, so startPos..j, which ends just before this word, is
                        // emitted and a new row starts holding the word.
                        if (wordLen <= textWidth) { // end of line
                            // Each emitted row with lineColor set wraps its body in ¤lineColor¤ …
                            // ¤ and keeps the text before present outside that run; present then
                            // moves to j, so later rows are coloured whole. Example: lineColor 255
                            // and prefix "¤42¤Bob: ¤" give "¤42¤Bob: ¤¤255¤hello¤".
                            if (lineColor != -1) {
                                if (present == 0) {
                                    lines.addElement("\u00A4" + lineColor + "\u00A4" + message.substring(startPos, j) + "\u00A4");
                                } else {
                                    lines.addElement(message.substring(startPos, present) + "\u00A4" + lineColor + "\u00A4" + message.substring(present, j) + "\u00A4");
                                }
                                present = j;
                            } else {
                                lines.addElement(message.substring(startPos, j));
                            }
                            startPos = j;
                            j = lastPos;
                            nick_width = wordLen;
                        } else { // word too long
                            if (textWidth < nick_width) {
                                if (lineColor != -1) {
                                    if (present == 0) {
                                        lines.addElement("\u00A4" + lineColor + "\u00A4" + message.substring(startPos, j) + "\u00A4");
                                    } else {
                                        lines.addElement(message.substring(startPos, present) + "\u00A4" + lineColor + "\u00A4" + message.substring(present, j) + "\u00A4");
                                    }
                                    present = j;
                                } else {
                                    lines.addElement(message.substring(startPos, j));
                                }
                                startPos = j;
                                nick_width = 0;
                            }
                            do {
                                // maxFittingChars counts how many characters of the remaining word
                                // fit in the free width; adding j turns that count into an index
                                // in message.
                                charCount = com.quavovia.Roshan.CanvasUtils.maxFittingChars(message.substring(j, lastPos), textWidth - nick_width, com.quavovia.Roshan.MainCanvas.bufferGraphics) + j;
                                if (lineColor != -1) {
                                    if (present == 0) {
                                        lines.addElement("\u00A4" + lineColor + "\u00A4" + message.substring(startPos, charCount) + "\u00A4");
                                    } else {
                                        lines.addElement(message.substring(startPos, present) + "\u00A4" + lineColor + "\u00A4" + message.substring(present, charCount) + "\u00A4");
                                    }
                                    present = charCount;
                                } else {
                                    lines.addElement(message.substring(startPos, charCount));
                                }
                                startPos = charCount;
                                j = charCount;
                                nick_width = 0;
                            } while (com.quavovia.Roshan.MainCanvas.smallFont.stringWidth(message.substring(j, lastPos)) > textWidth);
                            wordLen = com.quavovia.Roshan.MainCanvas.smallFont.stringWidth(message.substring(j, lastPos));
                            nick_width = wordLen;
                            startPos = j;
                            j = lastPos;
                        }
                    }
                }

                // An image takes one icon plus a pixel; if that does not fit, the row is flushed
                // just before the marker and the image opens the next row. j then jumps past the
                // closing marker.
                if (i == 1) {
                    if (nick_width + com.quavovia.Roshan.MainCanvas.iconSize + 1 < textWidth) {
                        nick_width += com.quavovia.Roshan.MainCanvas.iconSize + 1;
                    } else {
                        if (lineColor != -1) {
                            if (present == 0) {
                                lines.addElement("\u00A4" + lineColor + "\u00A4" + message.substring(startPos, j) + "\u00A4");
                            } else {
                                lines.addElement(message.substring(startPos, present) + "\u00A4" + lineColor + "\u00A4" + message.substring(present, j) + "\u00A4");
                            }
                            present = j;
                        } else {
                            lines.addElement(message.substring(startPos, j));
                        }
                        startPos = j;
                        nick_width = com.quavovia.Roshan.MainCanvas.iconSize + 1;
                    }
                    j = message.indexOf("\u00B1", lastPos + 1);
                    j += 1;
                } else if (i == 0) {
                    // A space adds its width and is stepped over; it stays inside the row text.
                    nick_width += spaceWidth;
                    ++j;
                }
                // After the last word, or when the input is used up, the text from startPos
                // becomes the final row.
                if (i == 2 || j >= message.length()) {
                    if (lineColor != -1) {
                        if (present == 0) {
                            lines.addElement("\u00A4" + lineColor + "\u00A4" + message.substring(startPos, message.length()) + "\u00A4");
                        } else {
                            lines.addElement(message.substring(startPos, present) + "\u00A4" + lineColor + "\u00A4" + message.substring(present, message.length()) + "\u00A4");
                        }
                    } else {
                        lines.addElement(message.substring(startPos, message.length()));
                    }
                    break;
                } else {
                    nextPos = message.indexOf(" ", j);
                    imageSpan = message.indexOf("\u00B1", j);
                }
            }
            // Activity is stamped after the rows are added; appendIdleNotice measures idle time
            // from here.
            adjustScroll(oldSize);
            lastActivityTime = System.currentTimeMillis();
            lastActivity = Calendar.getInstance();
        }
    }

    /**
     * Called with the row count from before the append. If the view was on the previous last row,
     * or the list was empty, it follows the newest row; otherwise the window stays where the
     * reader left it and only shifts when pruning removes rows ahead of it.
     */
    public void adjustScroll(int oldSize) {
        if (lastLine == (oldSize - 1) || oldSize == 0) {
            // Maximum number of messages exceeded. Prune older entries.
            while (lines.size() > maxLines) {
                lines.removeElementAt(0);
            }
            // Example with linesPerPage 14: 20 rows give lastLine 19 and firstLine 5,
            // bottom-anchored; 10 rows give firstLine 0 and top anchoring, since they fit from the
            // top.
            lastLine = lines.size() - 1;
            firstLine = lastLine - linesPerPage;
            if (firstLine < 0) {
                firstLine = 0;
                mode = modeTop;
            } else {
                mode = modeBottom;
            }
        } else if (lines.size() > maxLines) {
            // len is the number of rows dropped, so the window indexes move up by the same amount
            // and keep pointing at the same text. Example: 53 rows with window 20..34 drop 3,
            // leaving window 17..31.
            int len = (lines.size() - maxLines);
            while (lines.size() > maxLines) {
                lines.removeElementAt(0);
            }
            // We need to shift the displayed section up proportionately
            if ((firstLine - len) < 0) {
                // The window's top was among the dropped rows, so it resets to the first page.
                firstLine = 0;
                lastLine = linesPerPage;
                mode = modeTop;
            } else {
                lastLine -= len;
                firstLine -= len;
            }
        }
    }

    /**
     * With rows present, a press in modeTop moves the window up one row; in modeBottom it only
     * re-anchors to the top, putting firstLine at the panel's top edge without changing indexes.
     * Returns true whenever there are rows, even at the very top.
     */
    public boolean scrollUp() {
        synchronized (this) {
            if (lines.size() > 0) {
                if (firstLine > 0 && mode == modeTop) {
                    --firstLine;
                    --lastLine;
                }
                mode = modeTop;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Mirror of scrollUp: in modeBottom the window moves down one row unless it is at the end. It
     * then counts the window's rows (at least one), and if they fill panelHeight the view switches
     * to modeBottom; a shorter list stays top-anchored. Example: 15 rows of 14 pixels make 210,
     * which fills a 200-pixel panel.
     */
    public boolean scrollDown() {
        synchronized (this) {
            if (lines.size() > 0) {
                if (lastLine < lines.size() - 1 && mode == modeBottom) {
                    ++firstLine;
                    ++lastLine;
                }
                int height = 0;
                int i = firstLine;
                do {
                    height += lineHeight;
                    ++i;
                } while (i <= lastLine);
                if (height >= panelHeight) {
                    mode = modeBottom;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A first press from modeBottom only re-anchors to the top; further presses move the window up
     * linesPerPage rows, clamped to the first page. Example: window 20..34 with linesPerPage 14
     * becomes 6..20. Returns false only when row 0 is already top-anchored.
     */
    public boolean pageUp() {
        synchronized (this) {
            // Check if we are already at the top
            if (firstLine == 0) {
                if (mode == modeTop) {
                    return false;
                } else { // scroll to top
                    mode = modeTop;
                    return true;
                }
            }
            if (mode == modeBottom) {
                mode = modeTop;
                return true;
            }
            // Adjust the position
            if (firstLine - linesPerPage < 0) {
                firstLine = 0;
                lastLine = linesPerPage;
            } else {
                firstLine -= linesPerPage;
                lastLine = firstLine + linesPerPage;
            }
            return true;
        }
    }

    /**
     * Mirror of pageUp. At the last row it can only re-anchor to the bottom, and only when there
     * are more rows than linesPerPage; otherwise it returns false. Elsewhere, modeTop first
     * re-anchors to the bottom, then pages forward linesPerPage rows, clamped to the last row.
     * Example: 30 rows, window 6..20, linesPerPage 14: 34 exceeds 29, so the window becomes
     * 15..29.
     */
    public boolean pageDown() {
        synchronized (this) {
            // Check if we are already at the bottom
            if (lastLine == lines.size() - 1) {
                if (mode == modeBottom) {
                    return false;
                }
                if ((lines.size() - 1) >= linesPerPage) { // scroll to bottom
                    if ((lines.size() - 1) == linesPerPage) {
                        if (mode == modeBottom) {
                            return false;
                        }
                        mode = modeBottom;
                        return true;
                    }
                    mode = modeBottom;
                    return true;
                } else {
                    return false;
                }
            }
            if (mode == modeTop) {
                mode = modeBottom;
                return true;
            }
            // Adjust the position
            if (lastLine + linesPerPage > lines.size() - 1) {
                lastLine = lines.size() - 1;
                firstLine = lastLine - linesPerPage;
            } else {
                lastLine += linesPerPage;
                firstLine = lastLine - linesPerPage;
            }
            return true;
        }
    }

    /**
     * Jumps to the first page; with no more rows than linesPerPage, lastLine is the final row, or
     * -1 when the list is empty.
     */
    public boolean scrollToTop() {
        synchronized (this) {
            if (firstLine == 0 && mode == modeTop) {
                return false;
            }
            mode = modeTop;
            firstLine = 0;
            lastLine = (lines.size() > linesPerPage) ? linesPerPage : lines.size() - 1;
            return true;
        }
    }

    /**
     * Jumps to the last page, returning false if the view is already there and bottom-anchored.
     */
    public boolean scrollToBottom() {
        synchronized (this) {
            if (mode == modeBottom && lastLine == lines.size() - 1) {
                return false;
            }
            mode = modeBottom;
            lastLine = lines.size() - 1;
            firstLine = lastLine - linesPerPage;
            // As in adjustScroll, rows that fit on one page are shown from the top.
            if (firstLine < 0) {
                firstLine = 0;
                mode = modeTop;
            }
            return true;
        }
    }
}
