/*
 * Turns a page that has already been split into one tag or one text run per element of lines into
 * positioned display items, then draws and navigates them on a phone screen. layout walks lines
 * once, keeping font, colour, float, link and form state in locals, and fills items with boxes in
 * content coordinates, links with Track ranges of item indices, forms with FormRequest objects and
 * floatingBoxes with div backgrounds; it sets ready last. paint draws only the items between
 * scrollTop and viewBottom, shifted by TOP_OFFSET and scrollX, and shows a loading status until
 * images are done. The key handlers move scrollTop, viewBottom and selectedIndex together, and
 * while host.busy is set they pass keys to the open list instead. layout, paint and every key
 * handler lock the page, so they do not interleave.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.MainCanvas;

// Renders received HTML into a list of display items with layout + click targets.
public class HtmlPage {

    /**
     * Left edge that x and indent return to at each new line; drawStatus also uses it to place the
     * status text.
     */
    private int LEFT_MARGIN = 4;
    /**
     * Screen y of content y 0, read once at construction: paint draws each item at TOP_OFFSET +
     * start - scrollTop, so content sits just below the bar of height MainCanvas.bottomBarHeight.
     */
    private int TOP_OFFSET = MainCanvas.bottomBarHeight + 2;

    // Scrolling
    private int maxImageWidth;
    /**
     * Content y shown at the top of the viewport; it is subtracted from every item's y in paint
     * and moved by the four scroll handlers.
     */
    public int scrollTop = 0;
    /**
     * Content y at the bottom of the viewport. paint stops at the first item that starts below it,
     * and the page handlers keep it one PageLoader.contentHeight below scrollTop unless the
     * content is shorter.
     */
    public int viewBottom = 0;
    /**
     * Horizontal offset subtracted from every x in paint; a positive value also shows the
     * left-hand indicator icon.
     */
    public int scrollX = 0;
    /**
     * Content y reached at the last paragraph end, line break or form control row. pageDown and
     * scrollDown stop once viewBottom reaches it, and paint shows the lower indicator while
     * viewBottom is short of it.
     */
    private int contentHeight = 0;

    // Current selection state
    public int selectedIndex = -1;

    // Page doc
    public String title = null;
    /**
     * Text for the status bar. It starts as string resource 164, is cleared by the scroll handlers
     * and is replaced by paint while the page or its images load.
     */
    public String statusText;

    /**
     * Panel colour for drawPanel; layout resets it to white and a body bgcolor attribute replaces
     * it.
     */
    private int bgColor = 0xFFFFFF;
    private Image bgImage;
    /**
     * Set by a bare stretched attribute on the body tag and passed on to drawPanel with the
     * background image.
     */
    private boolean stretched = false;
    /**
     * Set when a style tag carries a midletTheme attribute. It switches text and link colours to
     * int resources 120 and 61, the image outline to resource 121, and the page backdrop from
     * drawPanel to drawFramedBox.
     */
    private boolean midletTheme = false;
    /**
     * Stack of fonts for nested inline styles: each opening style or link tag pushes the font it
     * sets, and each closing tag restores the element below the top and then pops. The default
     * font sits at its base.
     */
    private Vector fontStack;

    // Parsed lines, geometry, and link records
    public Vector lines;
    /**
     * Track records in document order; each covers the items from index to length inclusive, and
     * selectedIndex indexes this vector, not items.
     */
    public Vector links;
    /**
     * Packet requests for body background images, one per background attribute, each also counted
     * in pendingImages.
     */
    public Vector backgrounds;
    /**
     * Laid-out Instruction items in the order they were produced, so their tops mostly grow down
     * the page; paint and the navigation code rely on that order when they stop at the first item
     * below the view.
     */
    public Vector items;
    /**
     * Form being parsed; null outside a form tag. Controls register their item index on it while
     * it is open.
     */
    public FormRequest currentForm;
    /**
     * Closed forms in document order. A submit button stores forms.size() when it is created,
     * which is the position its form takes once the closing form tag adds it.
     */
    public Vector forms;
    /**
     * FloatBox backgrounds for coloured divs, one per laid-out line inside the div, in the order
     * the lines were placed.
     */
    public Vector floatingBoxes;
    /**
     * Menu built from a menu tag and its menuitem tags; stays null when the page has none.
     */
    public ScrollList menu = null;
    /**
     * Base used to resolve relative link targets and form actions.
     */
    public String baseUrl;

    /**
     * Creation time in milliseconds.
     */
    public long loadTime = System.currentTimeMillis();
    public String url;
    public String referer;

    /**
     * Loader that owns this page: it supplies cached images, the busy flag that marks an open
     * list, the current page and the prefetch queue.
     */
    private PageLoader host;
    private MainCanvas browser;

    /**
     * Set at the end of layout; until then paint draws only an empty panel with the loading
     * status.
     */
    public boolean ready = false;
    /**
     * Set by paint once no images are counted as pending; while false the status bar and loading
     * animation are drawn.
     */
    public boolean imagesLoaded = false;
    /**
     * Set by paint with imagesLoaded; together they gate the prefetch of queued URLs.
     */
    public boolean finished = false;

    /**
     * Incremented once for each distinct image source and each body background; paint shows the
     * image loading text while it is above zero.
     */
    private int pendingImages = 0;
    /**
     * Image sources already counted, so an image used twice on a page adds to pendingImages only
     * once.
     */
    public Vector loadedImageUrls = new Vector();
    
    /**
     * Prepares an empty page for one URL: the status shows resource 164, baseUrl comes from the
     * page URL, and every collection starts empty. layout must run after lines has been filled
     * before paint shows anything.
     */
    public HtmlPage(MainCanvas browser, PageLoader host, String url, String referer)
    {
        this.host = host;
        this.browser = browser;
        this.url = url;
        this.referer = referer;
        statusText = CanvasUtils.getStringResource(164);
        baseUrl = CanvasUtils.getBaseUrl(url);

        lines = new Vector();
        links = new Vector();
        floatingBoxes = new Vector();
        backgrounds = new Vector();
        currentForm = null;
        forms = new Vector();
        items = new Vector();
        this.fontStack = new Vector();
        this.fontStack.addElement(MainCanvas.defaultFont);
    }

    /**
     * Builds a text item, type 1, or 7 for link text. Its box is measured with the Graphics'
     * current font, so the font has to be set first: a 50 px wide string in a 10 px tall font
     * placed at (4, 30) spans x 4 to 54 and y 30 to 40. The colour argument lands in flags, which
     * centring later overwrites with 1.
     */
    Instruction textItem(String text, Graphics g, int x, int y, int color, int l, int type)
    {
        Instruction k = new Instruction();
        k.typeCode = type;
        k.flags = color;
        k.segment = new TextSegment(g, text);
        k.depth = x;
        k.start = y;
        k.end = x + g.getFont().stringWidth(text);
        k.length = y + g.getFont().getHeight();
        return k;
    }

    /**
     * Builds an image item of type 5. depth and end hold the left and right x, start and length
     * the top and bottom y, as for every item kind.
     */
    Instruction imageItem(String label, int x, int y, int align, int w, int h)
    {
        Instruction k = new Instruction();

        // typeCode 5 for images
        k.typeCode = 5;
        k.flags = align;
        // Alignment 1 ignores the given x and centres the image in the text column: textWidth 200
        // and w 60 give depth 70 and end 130. Any other alignment keeps x as the left edge.
        if (k.flags == 1)
        {
            k.depth = ((PageLoader.textWidth / 2) - (w / 2));
            x = k.depth;
        } else
        {
            k.depth = x;
        }
        k.start = y;
        k.end = (x) + (w);
        k.length = y + h;
        // The image URL is kept as the label; paint looks it up with host.findImage on every frame
        // and draws a placeholder icon until it is found.
        k.label = label;
        return k;
    }

    /**
     * Builds a single-line input item of type 4 holding an InputField with its name, value, alt
     * text, password flag and colour; its box runs w to the right and h down from the given
     * corner.
     */
    Instruction inputItem(String title, String value, String s, boolean password, int indent, int baseline, int w, int h, int color)
    {
        Instruction k = new Instruction();
        k.textField = new InputField(title, value, s, password, color);
        k.typeCode = 4;
        k.depth = indent;
        k.start = baseline;
        k.end = indent + w;
        k.length = baseline + h;

        return k;
    }

    /**
     * Builds a drop-down list item of type 6 around a ScrollList2 that the select and option tags
     * have already filled.
     */
    Instruction listItem(ScrollList2 s, int indent, int baseline, int w, int h)
    {
        Instruction k = new Instruction();
        k.group = s;
        k.typeCode = 6;
        k.depth = indent;
        k.start = baseline;
        k.end = indent + w;
        k.length = baseline + h;

        return k;
    }

    /**
     * Builds a submit or reset button of type 2 around a LabelBox with its name and value.
     */
    Instruction buttonItem(String title, String value, int indent, int baseline, int width, int height, int opt)
    {
        Instruction k = new Instruction();

        k.choice = new LabelBox(title, value);
        k.typeCode = 2;
        // Index of the owning form in forms; activateSelected uses it to pick the FormRequest that
        // builds the request.
        k.count = opt;
        k.depth = indent;
        k.start = baseline;
        k.end = indent + width;
        k.length = baseline + height;

        return k;
    }

    /**
     * Builds a multi-line text area item of type 8 around the WrappedText collected between the
     * textarea tags.
     */
    Instruction textAreaItem(int indent, int baseline, int w, int h, WrappedText s)
    {
        Instruction k = new Instruction();
        k.textValue = s;
        k.typeCode = 8;
        k.depth = indent;
        k.start = baseline;
        k.end = (indent) + (w);
        k.length = baseline + h;

        return k;
    }

    /**
     * Builds a checkbox item of type 3 around a CheckItem with its name and initial state.
     */
    Instruction checkboxItem(String title, boolean on, int indent, int baseline, int w, int h)
    {
        Instruction k = new Instruction();

        k.toggle = new CheckItem(title, on);
        k.typeCode = 3;
        k.depth = indent;
        k.start = baseline;
        k.end = indent + w;
        k.length = baseline + h;

        return k;
    }

    /**
     * Lays out the whole page in one pass over lines. Each trimmed element is either a tag, which
     * changes the current font, colour, float, link, list or form state, or a run of text, which
     * is split into words and wrapped into text items at the current pen position. Handlers for
     * closing and opening tags are tried in a fixed order, and that order matters: the ignore and
     * readingText checks sit after the closing tags, so those tags still act inside a title or
     * textarea.
     */
    public synchronized void layout(Graphics g)
    {
        // Scroll position, backdrop colour, item list and selection start fresh on each layout;
        // the last lines of the method set viewBottom and the selection again.
        scrollTop = 0;
        viewBottom = 0;
        bgColor = 0xFFFFFF;
        this.items = new Vector();
        this.selectedIndex = -1;

        // x is the pen position on the current line, indent the left edge of the next item
        int x = LEFT_MARGIN,
                indent = LEFT_MARGIN,
                fgColor = 0,
                spanColor = 0,
                divColor = -1,
                divBgColor = -1,
                currentY = 0,
                lineHeight = 0,
                image_height = 0,
                image_width = 0,
                floatBottom = 0,
                float_left = 0;

        // centered marks a center block, inList an open select, inLink an open anchor, in_div a
        // div with a background colour, ignore a pending skip of one line, and readingText capture
        // of title or textarea text.
        boolean centered = false,
                inList = false,
                inLink = false,
                in_div = false,
                ignore = false,
                readingText = false;

        // lineText buffers the words of the current screen line until they are emitted as one text
        // item; capturedText holds the latest line seen while readingText is set.
        String linkURL = null,
                menuTitle = "",
                lineText = "",
                capturedText = null;

        maxImageWidth = 0;
        midletTheme = false;

        // Text starts in the small plain proportional font in black; the font stack still holds
        // the default font at its base.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(fgColor);

        // link is the Track of the open anchor or of the latest form control; box is the div
        // background for the line being built.
        Track link = null;
        FloatBox box = null;
        this.currentForm = null;
        ScrollList2 parmList = null;
        NamedPair entryList = null;
        WrappedText wText = null;

        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++)
        {
            // Each element is trimmed, and empty ones are skipped, so a line that is only
            // whitespace adds nothing.
            String s2 = ((String) lines.elementAt(lineIndex)).trim();
            if (s2.length() == 0)
            {
                continue;
            }

            // Closing document-level tags end the one-line skip started by the html tag.
            if (s2.endsWith("</html>") || s2.equals("</head>") || s2.equals("</body>") || s2.equals("</style>"))
            {
                ignore = false;
                continue;
            }
            // The opening html tag skips the next element that is not one of the closing tags
            // handled above, since the ignore check comes after them.
            if (s2.equals("<html>"))
            {
                ignore = true;
                continue;
            }
            if (s2.equals("<title>"))
            {
                // Following text lines are captured instead of laid out
                readingText = true;
                continue;
            }
            // Only the last text element between the title tags survives, since each captured line
            // replaces capturedText.
            if (s2.equals("</title>"))
            {
                title = capturedText;
                capturedText = null;
                readingText = false;
                continue;
            }
            // Closes a text area opened by a textarea tag: the captured text becomes its content,
            // and a missing alt label falls back to the name. Its height is rows times
            // PageLoader.itemHeight, so rows 3 with an item height of 20 takes 60 px, and its
            // width is the padding chosen from cols.
            if (s2.equals("</textarea>"))
            {
                wText.text = capturedText;
                capturedText = null;
                readingText = false;
                if (wText.label == null)
                {
                    wText.label = wText.title;
                }
                this.items.addElement(textAreaItem(2, currentY, wText.padding, wText.maxLines * PageLoader.itemHeight, wText));
                currentY += wText.maxLines * PageLoader.itemHeight;
                wText = null;
                continue;
            }
            // Bold, strong and em all push a bold font at the current size; the closing tag pops
            // it again.
            if (s2.equals("<b>") || s2.equals("<strong>") || s2.equals("<em>"))
            {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, g.getFont().getSize()));
                fontStack.addElement(g.getFont());
                continue;
            }
            if (s2.equals("<big>"))
            {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, g.getFont().getStyle(), Font.SIZE_LARGE));
                fontStack.addElement(g.getFont());
                continue;
            }
            if (s2.equals("<small>"))
            {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, g.getFont().getStyle(), Font.SIZE_SMALL));
                fontStack.addElement(g.getFont());
                continue;
            }
            if (s2.equals("<u>"))
            {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
                fontStack.addElement(g.getFont());
                continue;
            }
            // A closing inline style restores the div colour inside a coloured div, else the
            // paragraph colour, so a span colour set inside is lost.
            if (s2.equals("</u>") || s2.equals("</i>") || s2.equals("</b>") || s2.equals("</big>") || s2.equals("</small>") || s2.equals("</strong>") || s2.equals("</em>"))
            {
                if (in_div && divColor != -1)
                {
                    g.setColor(divColor);
                } else
                {
                    g.setColor(fgColor);
                }
                // Restores the font below the top and then pops, so each closing tag needs an
                // earlier push to match it.
                g.setFont((Font) fontStack.elementAt(fontStack.size() - 2));
                fontStack.removeElementAt(fontStack.size() - 1);
                continue;
            }
            if (s2.equals("<i>"))
            {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, g.getFont().getSize()));
                fontStack.addElement(g.getFont());
                continue;
            }
            if (s2.equals("<center>"))
            {
                centered = true;
                continue;
            }
            // Shifts the text items of the current line right by half the unused width: with
            // textWidth 200 and the pen at x 120, each item on this line moves 40 px. The walk
            // goes back from the last item and stops at the first one that is not text or not at
            // currentY.
            if (s2.equals("</center>"))
            {
                // Center the text items of the current line
                for (int opt = this.items.size() - 1; centered && (opt >= 0) && (((Instruction) this.items.elementAt(opt)).typeCode == 1 || ((Instruction) this.items.elementAt(opt)).typeCode == 7) && (((Instruction) this.items.elementAt(opt)).start == currentY); --opt)
                {
                    ((Instruction) this.items.elementAt(opt)).flags = 1;
                    ((Instruction) this.items.elementAt(opt)).depth += (PageLoader.textWidth - x) / 2;
                }
                centered = false;
                continue;
            }
            if (s2.equals("</form>"))
            {
                // The open form is added even when it is null, so button form indices still match
                // positions in forms.
                this.forms.addElement(this.currentForm);
                this.currentForm = null;

                continue;
            }
            if (s2.equals("</div>"))
            {
                // Leaving a div ends background boxes and returns text to the paragraph colour.
                in_div = false;
                divBgColor = -1;
                divColor = -1;
                g.setColor(fgColor);
                continue;
            }
            if (s2.equals("</p>"))
            {
                // A paragraph end starts a new line at the margin, below the taller of the current
                // line and any float: currentY 100, line height 14 and floatBottom 130 give 130,
                // while floatBottom 0 gives 114.
                x = indent = LEFT_MARGIN;
                currentY = ((floatBottom > 0) && (floatBottom > currentY + lineHeight)) ? floatBottom : (currentY + lineHeight);
                contentHeight = currentY;
                lineHeight = g.getFont().getHeight();
                image_height = 0;
                floatBottom = 0;

                // Text colour returns to black, or to resource 120 with the theme.
                fgColor = midletTheme ? CanvasUtils.getIntResource(120) : 0;
                g.setColor(fgColor);
                continue;
            }
            // Closing an anchor pops its underlined font, restores the paragraph colour and ends
            // the link at the last item added, so the Track covers every item laid out since the
            // anchor opened. Only here is an anchor's Track added to links.
            if (s2.equals("</a>"))
            {
                // Revert font
                g.setFont((Font) fontStack.elementAt(fontStack.size() - 2));
                fontStack.removeElementAt(fontStack.size() - 1);

                // Revert colour
                g.setColor(fgColor);

                link.length = this.items.size() - 1;

                this.links.addElement(link);
                link = null;

                linkURL = null;
                inLink = false;

                continue;
            }
            // Ending a span restores the div colour inside a coloured div, else the paragraph
            // colour.
            if (s2.equals("</span>"))
            {
                if (in_div && (divColor != -1))
                {
                    g.setColor(divColor);
                } else
                {
                    g.setColor(fgColor);
                }
                continue;
            }
            if (s2.equals("</menu>"))
            {
                continue;
            }
            // Skips exactly one element after the html tag, then clears the flag.
            if (ignore)
            {
                ignore = false;
                continue;
            }
            // Inside title or textarea, text is kept rather than laid out, and only the latest
            // element is kept.
            if (readingText)
            {
                capturedText = s2;
                continue;
            }
            // A line break moves down by the current line height; if the new line is still beside
            // a floated image, it starts right of the float instead of at the margin.
            if (s2.equals("<br>"))
            {
                if (currentY + lineHeight < floatBottom)
                {
                    indent = float_left;
                    x = float_left;
                } else
                {
                    x = indent = LEFT_MARGIN;
                }
                currentY += lineHeight;
                lineHeight = g.getFont().getHeight();
                contentHeight = currentY;
                continue;

            } else if (s2.startsWith("</"))
            {
                // Each closing option tag appends the entry built by its option tag and the
                // following text element to the open list.
                if (s2.equals("</option>"))
                {
                    parmList.items.addElement(entryList);
                    entryList = null;
                } else if (s2.equals("</select>"))
                {
                    // Closing a select turns the list into one item: it gets a one-item Track, and
                    // its index, taken as items.size() just before the add, is registered with the
                    // open form. The list takes a full row, so the pen moves to the margin one
                    // itemHeight lower and any float ends.
                    inList = false;
                    parmList.restoreSelection();
                    link = new Track(this.items.size(), this.items.size());
                    this.links.addElement(link);
                    if (this.currentForm != null)
                    {
                        this.currentForm.addParamIndex(this.items.size());
                    }
                    this.items.addElement(listItem(parmList, indent, currentY, parmList.width, PageLoader.itemHeight));
                    parmList = null;
                    x = indent = LEFT_MARGIN;
                    currentY += PageLoader.itemHeight;
                    contentHeight = currentY;
                    lineHeight = g.getFont().getHeight();
                    image_height = 0;
                    floatBottom = 0;
                }
                continue;

            } else if (s2.startsWith("<"))
            {
                // Attributes come back as strings of the form name="value", and each handler
                // strips the name and both quotes by position: name="q" gives substring(6, 8),
                // which is q.
                Vector itemTag = CanvasUtils.parseTagAttributes(s2);
                // Opens a text area: later text elements are captured until the closing tag builds
                // the item. The Track and form index are registered now with items.size(), which
                // stays valid because captured text adds no items before the close. cols 5, 7 and
                // 10 give half, three quarters and almost all of the text width; other values
                // leave the WrappedText padding as it was.
                if (s2.startsWith("<textarea"))
                {
                    wText = new WrappedText();
                    readingText = true;

                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("name="))
                        {
                            wText.title = attr.substring(6, attr.length() - 1);
                        } else if (attr.toLowerCase().startsWith("rows="))
                        {
                            wText.maxLines = Integer.parseInt(attr.substring(6, attr.length() - 1));
                        } else if (attr.toLowerCase().startsWith("cols="))
                        {
                            int cols = Integer.parseInt(attr.substring(6, attr.length() - 1));
                            if (cols == 5)
                            {
                                wText.padding = PageLoader.textWidth / 2;
                            } else if (cols == 7)
                            {
                                wText.padding = (PageLoader.textWidth / 4) * 3;
                            } else if (cols == 10)
                            {
                                wText.padding = PageLoader.textWidth - 4;
                            }
                        } else if (attr.toLowerCase().startsWith("alt="))
                        {
                            wText.label = attr.substring(5, attr.length() - 1);
                        } else if (attr.toLowerCase().startsWith("size="))
                        {
                            wText.width = Integer.parseInt(attr.substring(6, attr.length() - 1));
                        }
                    }

                    if (this.currentForm != null)
                    {
                        this.currentForm.addParamIndex(this.items.size());
                    }

                    link = new Track(this.items.size(), this.items.size());
                    this.links.addElement(link);
                    continue;
                }
                // Reads colour and background-color declarations from a div style attribute. Each
                // pass trims the rest, handles the declaration at its head and cuts up to the next
                // semicolon; the loop ends when a declaration has no semicolon, in which case its
                // value drops the final character, the closing quote. With
                // color:#000;background-color:#fff followed by the quote, the first pass sets
                // divColor and the second sets divBgColor and stops.
                if (s2.startsWith("<div"))
                {
                    for (int e, u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("style=\""))
                        {
                            String style = attr.substring(7);
                            do
                            {
                                // Stops unless a known declaration ends with a semicolon
                                e = -1;
                                style = style.trim();
                                if (style.startsWith("color:"))
                                {
                                    // Find the semicolon
                                    e = style.indexOf(";");
                                    if (e != -1)
                                    {
                                        divColor = CanvasUtils.parseColor(style.substring(6, e));
                                        style = style.substring(e + 1, style.length());
                                    } else
                                    {
                                        divColor = CanvasUtils.parseColor(style.substring(6, style.length() - 1));
                                    }
                                } else if (style.startsWith("background-color:"))
                                {
                                    e = style.indexOf(";");
                                    if (e != -1)
                                    {
                                        divBgColor = CanvasUtils.parseColor(style.substring(17, e));
                                        style = style.substring(e + 1, style.length());
                                    } else
                                    {
                                        divBgColor = CanvasUtils.parseColor(style.substring(17, style.length() - 1));
                                    }
                                } else if (style.startsWith("display:"))
                                {
                                    // Find the semicolon
                                    e = style.indexOf(";");
                                    String t = null;
                                    if (e != -1)
                                    {
                                        t = style.substring(8, e);
                                        style = style.substring(e + 1, style.length());
                                    } else
                                    {
                                        t = style.substring(8, style.length() - 1);
                                    }
                                    boolean floating = t.equals("block");
                                }
                                try
                                {
                                    Thread.sleep(200);
                                } catch (Exception ex)
                                {
                                }

                            } while (e != -1);
                        }
                    }
                    // Text inside the div takes its colour, or the paragraph colour when none was
                    // given.
                    if (divColor != -1)
                    {
                        g.setColor(divColor);
                    } else
                    {
                        g.setColor(fgColor);
                    }

                    // Only a background colour turns on in_div, which makes the text code create
                    // FloatBox backgrounds for each line.
                    if (divBgColor != -1)
                    {
                        in_div = true;
                    }
                    continue;
                }
                // The body tag ends any pending skip. bgcolor sets the panel colour, each
                // background attribute queues a Packet request and counts one more pending image,
                // and a bare stretched attribute is passed on to the panel drawing.
                if (s2.startsWith("<body"))
                {
                    ignore = false;
                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("bgcolor="))
                        {
                            bgColor = CanvasUtils.parseColor(attr.substring(9, attr.length() - 1));
                        } else if (attr.toLowerCase().startsWith("background="))
                        {
                            Packet r = new Packet((short) 922);
                            r.addAttribute(new Attribute((short) 1, (byte) 1));
                            r.addAttribute(new Attribute((short) 2, attr.substring(12, attr.length() - 1)));
                            r.addAttribute(new Attribute((short) 4, 2));
                            this.backgrounds.addElement(r);
                            pendingImages++;
                        } else if (attr.toLowerCase().equals("stretched"))
                        {
                            stretched = true;
                        }
                    }
                    continue;
                }
                // Prefetch targets are queued only while this page is the loader's current page;
                // paint loads them one at a time once the page and its images are finished.
                if (s2.startsWith("<prefetch") && url.equals(host.current.url))
                {
                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("url="))
                        {
                            host.prefetchUrls.addElement(attr.substring(5, attr.length() - 1));
                        }
                    }
                    continue;
                }
                // Paragraph text colour starts as black, or resource 120 with the theme, and an
                // attribute that begins exactly with style="color: replaces it.
                if (s2.startsWith("<p"))
                {
                    fgColor = midletTheme ? CanvasUtils.getIntResource(120) : 0;
                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("style=\"color:"))
                        {
                            fgColor = CanvasUtils.parseColor(attr.substring(13, attr.length() - 1));
                        }
                    }
                    g.setColor(fgColor);
                    continue;
                }
                // A span without a colour attribute reuses the colour of the last span that had
                // one, since spanColor is kept across the whole layout.
                if (s2.startsWith("<span"))
                {
                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("style=\"color:"))
                        {
                            spanColor = CanvasUtils.parseColor(attr.substring(13, attr.length() - 1));
                        }
                    }
                    g.setColor(spanColor);
                    continue;
                }
                // Opens a link: the colour becomes blue, or resource 61 with the theme, and an
                // underlined font is pushed that the closing anchor pops. The Track starts at
                // items.size(), the index of the first text item the link will produce, and is
                // only added to links when the anchor closes.
                if (s2.startsWith("<a"))
                {
                    inLink = true;
                    boolean sound = false;

                    if (midletTheme)
                    {
                        g.setColor(CanvasUtils.getIntResource(61));
                    } else
                    {
                        g.setColor(0x0000FF);
                    }
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
                    fontStack.addElement(g.getFont());
                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("href="))
                        {
                            linkURL = attr.substring(6, attr.length() - 1);

                            // Convert the relative URL, if it is,
                            // to an absolute one and store it
                            if (!linkURL.startsWith("chatapp:"))
                            {
                                // Relative targets are resolved against baseUrl; targets with that
                                // scheme prefix are kept as they are.
                                linkURL = CanvasUtils.joinPath(linkURL, baseUrl);
                            }

                            // Sound files are played instead of opened
                            if (linkURL.endsWith(".wav") || linkURL.endsWith(".mid") || linkURL.endsWith(".mp3"))
                            {
                                sound = true;
                            }
                        }
                    }
                    link = new Track(this.items.size(), this.items.size());
                    if (sound)
                    {
                        // A sound link carries an AudioPlayer, which activateSelected starts,
                        // instead of a URL.
                        link.audio = new AudioPlayer(linkURL);
                    } else
                    {
                        link.text = linkURL;
                    }

                    continue;
                }
                // Places an image from its src, float, hspace, vspace, width and height
                // attributes. image_width and image_height live for the whole layout, so an image
                // without width or height reuses the values of the one before. The line height is
                // zeroed so the next text sets it afresh.
                if (s2.startsWith("<img"))
                {
                    String imgURL = "";
                    int align = 0;
                    boolean alter = false;
                    int image_hpad = 0,
                            image_wpad = 0;
                    lineHeight = 0;
                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("src="))
                        {
                            imgURL = attr.substring(5, attr.length() - 1);
                            if (imgURL.startsWith("http://img.x.example/"))
                            {
                                imgURL = "http://gateway.example/" + imgURL.substring(21, imgURL.length());
                            }
                        } else if (!centered && attr.toLowerCase().startsWith("style=\"float:"))
                        {
                            // Float is taken into account only outside a center block; a value
                            // containing right sets align 2.
                            alter = true;

                            if (attr.toLowerCase().indexOf("right") != -1)
                            {
                                align = 2;
                            }
                        } else if (attr.toLowerCase().startsWith("hspace="))
                        {
                            image_wpad = Integer.parseInt(attr.substring(8, attr.length() - 1));
                        } else if (attr.toLowerCase().startsWith("vspace="))
                        {
                            image_hpad = Integer.parseInt(attr.substring(8, attr.length() - 1));
                        } else if (attr.toLowerCase().startsWith("width="))
                        {
                            image_width = Integer.parseInt(attr.substring(7, attr.length() - 1));
                        } else if (attr.toLowerCase().startsWith("height="))
                        {
                            image_height = Integer.parseInt(attr.substring(8, attr.length() - 1));
                        }
                    }
                    // Tracks the widest image with its horizontal padding on both sides: width 300
                    // with hspace 5 gives 310. paint shows a right-hand indicator while this
                    // exceeds the text width beyond scrollX.
                    if (image_width > maxImageWidth)
                    {
                        maxImageWidth = image_width + (2 * image_wpad);
                    }
                    if (!loadedImageUrls.contains(imgURL))
                    {
                        loadedImageUrls.addElement(imgURL);
                        pendingImages++;
                    }
                    // An image wider than the text column goes at the left margin on its own rows,
                    // and the pen moves down by its height plus the vertical padding on both
                    // sides.
                    if (image_width > PageLoader.textWidth)
                    {
                        this.items.addElement(imageItem(imgURL, LEFT_MARGIN + image_wpad, currentY + image_hpad, 0, image_width, image_height));
                        currentY += image_height + (2 * image_hpad);
                        continue;
                    }

                    // An image at most half the column wide and not centred goes at the margin.
                    // With a float style, text flows beside it: the float ends at currentY plus
                    // height plus twice vspace, and text starts at LEFT_MARGIN plus width plus
                    // twice hspace, so width 40 with hspace 2 puts text at 48. Without a float,
                    // the pen moves below it.
                    if (image_width <= (PageLoader.textWidth / 2) && !centered)
                    {// if it fits
                        this.items.addElement(imageItem(imgURL, LEFT_MARGIN + image_wpad, currentY + image_hpad, centered ? 1 : align, image_width, image_height));
                        if (alter)
                        {
                            // Following text flows beside the image
                            floatBottom = currentY + image_height + (2 * image_hpad);
                            float_left = LEFT_MARGIN + image_width + (2 * image_wpad);
                            indent = float_left;
                            x = float_left;
                            continue;
                        } else
                        {
                            currentY += image_height + (2 * image_hpad);
                            continue;
                        }
                    }
                    // Remaining images, wider than half the column or inside a center block, take
                    // their own rows and are centred when centered is set.
                    this.items.addElement(imageItem(imgURL, LEFT_MARGIN + image_wpad, currentY + image_hpad, centered ? 1 : align, image_width, image_height));
                    currentY += image_height + (2 * image_hpad);
                    continue;

                }
                // Opens a form whose method defaults to get and is lowercased, and whose action is
                // resolved against baseUrl; controls register with it until the closing form tag.
                if (s2.startsWith("<form"))
                {
                    String fntc_name = "get", fntc_action = "";
                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("method="))
                        {
                            fntc_name = attr.substring(8, attr.length() - 1).toLowerCase();
                        } else if (attr.toLowerCase().startsWith("action="))
                        {
                            fntc_action = CanvasUtils.joinPath(attr.substring(8, attr.length() - 1), baseUrl);
                        }
                    }
                    this.currentForm = new FormRequest(fntc_name, fntc_action);
                    continue;
                }
                // Builds a form control from an input tag; the type defaults to text and size to
                // 5. A hidden field inside a form adds its name and value directly to the form and
                // produces no item.
                if (s2.startsWith("<input"))
                {
                    String decrypt = "", formatField = "", wtf = "", altKey = "";
                    int up = 5;

                    boolean toggleValue = false;

                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("type="))
                        {
                            decrypt = attr.substring(6, attr.length() - 1);
                        } else if (attr.toLowerCase().startsWith("name="))
                        {
                            formatField = attr.substring(6, attr.length() - 1);
                        } else if (attr.toLowerCase().startsWith("value="))
                        {
                            wtf = attr.substring(7, attr.length() - 1);
                        } else if (attr.toLowerCase().equals("checked"))
                        {
                            toggleValue = true;
                        } else if (attr.toLowerCase().startsWith("alt="))
                        {
                            altKey = attr.substring(5, attr.length() - 1);
                        } else if (attr.toLowerCase().startsWith("size="))
                        {
                            up = Integer.parseInt(attr.substring(6, attr.length() - 1));
                        }
                    }

                    if (decrypt.length() == 0)
                    {
                        decrypt = "text";
                    }

                    if (decrypt.equals("hidden") && this.currentForm != null)
                    {
                        this.currentForm.addParam(new KeyValue(formatField, wtf));
                        continue;
                    } else if (decrypt.equals("text") || decrypt.equals("password"))
                    {
                        boolean r = false;
                        if (decrypt.equals("password"))
                        {
                            r = true;
                        }
                        // size 5 = half-screen, size 7 = 3/4, otherwise full width
                        int inputWidth = 0;
                        if (up == 5)
                        {
                            inputWidth = PageLoader.textWidth / 2;
                        } else if (up == 7)
                        {
                            inputWidth = (PageLoader.textWidth / 4) * 3;
                        } else
                        {
                            inputWidth = PageLoader.textWidth - 4;
                        }

                        link = new Track(this.items.size(), this.items.size());
                        this.links.addElement(link);

                        if (this.currentForm != null)
                        {
                            this.currentForm.addParamIndex(this.items.size());
                        }
                        this.items.addElement(inputItem(formatField, wtf, altKey, r, indent, currentY, inputWidth, PageLoader.itemHeight, g.getColor()));
                    }
                    else if(decrypt.equals("submit") || decrypt.equals("reset"))
                    {
                        link = new Track(items.size(), items.size());
                        links.addElement(link);
                        if(currentForm != null)
                            currentForm.addParamIndex(items.size());
                        items.addElement(buttonItem(formatField, wtf, indent, currentY, g.getFont().stringWidth(wtf), PageLoader.itemHeight, forms.size()));
                    }
                    else
                    {
                        // A checkbox is a 12 px box that keeps text on the same line: the pen
                        // moves to LEFT_MARGIN plus 14, and the line height becomes at least 12.
                        // Any other input type adds nothing.
                        if(decrypt.equals("checkbox"))
                        {
                            link = new Track(items.size(), items.size());
                            links.addElement(link);
                            if(currentForm != null)
                                currentForm.addParamIndex(items.size());
                            items.addElement(checkboxItem(formatField, toggleValue, indent, currentY, 12, PageLoader.itemHeight));
                            float_left = LEFT_MARGIN + 2 + 12;
                            indent = float_left;
                            x = float_left;
                            lineHeight = g.getFont().getHeight() > 12 ? g.getFont().getHeight() : 12;
                        }
                        continue;
                    }
                    // Text fields and buttons end the row: the pen returns to the margin one
                    // itemHeight lower.
                    x = indent = LEFT_MARGIN;
                    currentY += PageLoader.itemHeight;
                    contentHeight = currentY;
                    lineHeight = g.getFont().getHeight();

                    continue;
                }
                // Opens a drop-down list; its width follows size as for text fields, and inList
                // makes the following text elements name its options until the closing select tag.
                if (s2.startsWith("<select"))
                {
                    inList = true;
                    int size = 5;
                    String name = "";
                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("name="))
                        {
                            name = attr.substring(6, attr.length() - 1);
                        } else if (attr.toLowerCase().startsWith("size="))
                        {
                            size = Integer.parseInt(attr.substring(6, attr.length() - 1));
                        }
                    }
                    int groupWidth = 0;
                    if (size == 5)
                    {
                        groupWidth = PageLoader.textWidth / 2;
                    } else if (size == 7)
                    {
                        groupWidth = (PageLoader.textWidth / 4) * 3;
                    } else
                    {
                        groupWidth = PageLoader.textWidth - 4;
                    }
                    parmList = new ScrollList2(name, indent, currentY, 0, groupWidth, null, g.getColor());
                    parmList.items = new Vector();
                    continue;
                }
                // An option keeps its value; a selected attribute records the current option
                // count, which is the index this option gets when its closing tag appends it.
                if (s2.startsWith("<option"))
                {
                    String value = "";
                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("value="))
                        {
                            value = attr.substring(7, attr.length() - 1);
                        } else if (attr.toLowerCase().equals("selected"))
                        {
                            parmList.selected = parmList.items.size();
                        }
                    }
                    entryList = new NamedPair(null, value);
                    continue;
                }
                // Only a menu tag followed by a space starts a menu; its title attribute becomes
                // the ScrollList title, and menuitem tags add entries to it.
                if (s2.startsWith("<menu "))
                {
                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("type="))
                        {
                            attr.substring(6, attr.length() - 1);
                        } else if (attr.toLowerCase().startsWith("title="))
                        {
                            menuTitle = attr.substring(7, attr.length() - 1);
                        } else if (attr.toLowerCase().startsWith("label="))
                        {
                            attr.substring(7, attr.length() - 1);
                        }
                    }

                    menu = new ScrollList(38, menuTitle);
                    continue;
                }
                // Each menuitem passes its label and href to the menu, and is dropped when no menu
                // has been opened.
                if (s2.startsWith("<menuitem"))
                {
                    String label = null,
                            fntc_value = null;
                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        String attr = ((String) itemTag.elementAt(u));

                        if (attr.toLowerCase().startsWith("label="))
                        {
                            label = attr.substring(7, attr.length() - 1);
                        } else if (attr.toLowerCase().startsWith("href="))
                        {
                            fntc_value = attr.substring(6, attr.length() - 1);
                        }
                    }

                    if (menu != null)
                    {
                        menu.addOrMarkSeparator(label, fntc_value);
                    }
                    continue;
                }
                // A style tag with a midletTheme attribute turns the theme on and switches the
                // text colour to resource 120 at once. Any other tag reaching this point is
                // skipped.
                if (s2.startsWith("<style"))
                {
                    for (int u = 0; u < itemTag.size(); u++)
                    {
                        if (((String) itemTag.elementAt(u)).startsWith("midletTheme"))
                        {
                            midletTheme = true;
                            fgColor = CanvasUtils.getIntResource(120);
                            g.setColor(fgColor);
                        }
                    }
                }
                // ignore unknown Tags
                continue;
            }

            // Must be text

            if (inList)
            {
                entryList.key = s2;
                continue;
            }

            // Entity replacement runs only on text that contains an ampersand.
            if (s2.indexOf('&') >= 0)
            {
                int r_start, aux_end;

                // Numeric character references are shown as '*'
                while ((r_start = s2.indexOf("&#")) != -1)
                {
                    aux_end = r_start;

                    for (int i = r_start, limit = s2.length(); i < limit; i++)
                    {
                        if (s2.charAt(i) == ';')
                        {
                            aux_end = i;
                            break;
                        }
                    }
                    if (aux_end == r_start)
                    {
                        // Looked for an end and couldn't find one.
                        break;
                    }
                    // x&#1;y becomes x*y.
                    s2 = s2.substring(0, r_start) + "*" + s2.substring(aux_end + 1);
                }
                // Replace common named entities
                s2 = CanvasUtils.replaceAll(s2, "&copy;", "(c)");
                // &amp; is replaced after &lt;, &gt; and &nbsp;, so &amp;lt; ends up as &lt;. &copy;
                // runs first, so &amp;copy; stays as &copy;.
                s2 = CanvasUtils.replaceAll(s2, "&lt;", "<");
                s2 = CanvasUtils.replaceAll(s2, "&gt;", ">");
                s2 = CanvasUtils.replaceAll(s2, "&nbsp;", " ");
                s2 = CanvasUtils.replaceAll(s2, "&amp;", "&");
            }

            // Text is broken into words for wrapping.
            Vector words = new Vector();

            int y = 0, n;
            // Splits on single spaces: "ab cd" gives ab and cd. A leading space, as left by
            // &nbsp;, gives a " " word, and two spaces in a row give an empty word between them.
            while ((n = s2.indexOf(" ", y)) >= 0)
            {
                if (n > 0)
                {
                    words.addElement(s2.substring(y, n));
                } else
                {
                    words.addElement(" ");
                }
                y = n + 1;
            }
            // The text after the last space becomes the last word, or the whole text when it has
            // no space.
            if (n == -1 && y >= 0)
            {
                words.addElement(s2.substring(y, s2.length()));
            }

            // The line height grows to the current font's height, so a bigger font on the line
            // makes the whole line taller.
            lineHeight = (lineHeight > g.getFont().getHeight()) ? lineHeight : g.getFont().getHeight();

            // A coloured div starts a background box at the pen position, or at 0 when the pen is
            // at the margin.
            if (in_div)
            {
                box = new FloatBox(divBgColor, (x == LEFT_MARGIN) ? 0 : x, currentY);
            }
            // Places each word in one of four ways: after a space on the buffered line, as the
            // first word of an empty buffer, on a fresh line, or split across lines when it is
            // wider than a line. Only the first two add to the buffer without emitting anything.
            for (int l = 0, w; l < words.size(); l++)
            {
                w = g.getFont().stringWidth(words.elementAt(l).toString());
                if (lineText.length() > 0 && g.getFont().stringWidth(" ") + w <= PageLoader.textWidth - x)
                {
                    lineText = lineText.concat(" " + words.elementAt(l));
                    x += g.getFont().stringWidth(" ") + w;
                } else if (lineText.length() == 0 && g.getFont().stringWidth(words.elementAt(l).toString()) <= PageLoader.textWidth - x)
                {
                    lineText = words.elementAt(l).toString();
                    x += w;
                } else if (g.getFont().stringWidth(words.elementAt(l).toString()) <= PageLoader.textWidth - float_left)
                {
                    // Word fits on a fresh line
                    if (l != 0)
                    {
                        items.addElement(textItem(lineText, g, indent, currentY, 0, g.getFont().getSize(), inLink ? 7 : 1));
                        if (in_div)
                        {
                            box.right = MainCanvas.screenWidth;
                            box.bottom = currentY + g.getFont().getHeight();
                            floatingBoxes.addElement(box);
                        }
                        if (linkURL != null)
                        {
                            link.length = this.items.size() - 1;
                        }
                    }

                    // Centres the line just finished, the same way as at the end of a center
                    // block.
                    for (int opt = this.items.size() - 1; centered && (opt >= 0) && (((Instruction) this.items.elementAt(opt)).typeCode == 1 || ((Instruction) this.items.elementAt(opt)).typeCode == 7) && (((Instruction) this.items.elementAt(opt)).start == currentY); --opt)
                    {
                        ((Instruction) this.items.elementAt(opt)).flags = 1;
                        ((Instruction) this.items.elementAt(opt)).depth += (PageLoader.textWidth - x) / 2;
                    }
                    lineText = words.elementAt(l).toString();

                    currentY += lineHeight;
                    lineHeight = g.getFont().getHeight();

                    // While the new line is still above the float bottom, the line starts right of
                    // the float; past it, the float state is cleared and the line starts at the
                    // margin.
                    if (currentY < floatBottom)
                    {
                        indent = float_left;
                        x = w + float_left;
                        if (in_div)
                        {
                            box = new FloatBox(divBgColor, float_left, currentY);
                        }
                    } else
                    {
                        indent = LEFT_MARGIN;
                        x = w + LEFT_MARGIN;
                        float_left = 0;
                        image_height = 0;
                        if (in_div)
                        {
                            box = new FloatBox(divBgColor, 0, currentY);
                        }
                    }

                } else
                {
                    // Word is wider than a line; break it up
                    int breakPos;
                    String c3 = words.elementAt(l).toString();

                    do
                    {
                        if (lineText.length() > 0)
                        {
                            breakPos = CanvasUtils.maxFittingChars(c3, PageLoader.textWidth - float_left - g.getFont().stringWidth(lineText + " "), g);
                        } else
                        {
                            breakPos = CanvasUtils.maxFittingChars(c3, PageLoader.textWidth - float_left, g);
                        }
                        if (lineText.length() > 0)
                        {
                            this.items.addElement(textItem(lineText + " " + c3.substring(0, breakPos), g, indent, currentY, 0, g.getFont().getSize(), inLink ? 7 : 1));
                        } else
                        {
                            this.items.addElement(textItem(c3.substring(0, breakPos), g, indent, currentY, 0, g.getFont().getSize(), inLink ? 7 : 1));
                        }

                        lineText = "";
                        c3 = c3.substring(breakPos, c3.length());
                        if (in_div)
                        {
                            box.right = MainCanvas.screenWidth;
                            box.bottom = currentY + lineHeight;
                            floatingBoxes.addElement(box);
                        }
                        currentY += lineHeight;
                        lineHeight = g.getFont().getHeight();

                        if (currentY < floatBottom)
                        {
                            indent = float_left;
                            x = w + float_left;
                            if (in_div)
                            {
                                box = new FloatBox(divBgColor, float_left, currentY);
                            }
                        } else
                        {
                            indent = LEFT_MARGIN;
                            x = w + LEFT_MARGIN;
                            float_left = 0;
                            image_height = 0;
                            if (in_div)
                            {
                                box = new FloatBox(divBgColor, 0, currentY);
                            }
                        }

                    } while (g.getFont().stringWidth(c3) > PageLoader.textWidth - float_left);

                    lineText = c3;
                }

                // After the last word, the buffer is emitted as one item and the pen stays on this
                // line one space further on, with indent moved there, so the next text element,
                // such as a link after plain text, continues on the same line. The open link's
                // range is extended to this item.
                if (lineText != null && lineText.length() > 0 && l == words.size() - 1)
                {
                    this.items.addElement(textItem(lineText, g, indent, currentY, 0, g.getFont().getSize(), inLink ? 7 : 1));
                    x += g.getFont().stringWidth(" ");
                    indent = x;

                    lineText = "";

                    if (linkURL != null)
                    {
                        link.length = this.items.size() - 1;
                    }
                    if (in_div)
                    {
                        box.right = MainCanvas.screenWidth;
                        box.bottom = currentY + lineHeight;
                        floatingBoxes.addElement(box);
                    }
                }
            }
        }

        // The view height is the screen less the top bar and 2 px; the first view shows content
        // from 0 to that height.
        PageLoader.contentHeight = MainCanvas.screenHeight - MainCanvas.bottomBarHeight - 2;
        viewBottom = PageLoader.contentHeight;
        // The first link, or form control, is selected when the page has any.
        if (this.links.size() > 0)
        {
            this.selectedIndex = 0;
        }

        this.ready = true;
    }

    /**
     * Draws the backdrop, the visible div boxes and items, any open list popup and the scroll
     * indicators, then the load status and loading animation. It returns true when an item of the
     * selected link was reached before the walk passed viewBottom; items above scrollTop still
     * count, since the check comes before they are skipped.
     */
    public synchronized boolean paint(Graphics g)
    {
        int firstSelected = -1,
                lastSelected = -1;
        boolean linkChosen = false;

        if (ready)
        {
            // The theme draws a framed box, otherwise the panel uses the body colour, background
            // image and stretch flag.
            if (midletTheme)
            {
                CanvasUtils.drawFramedBox(g, 0, MainCanvas.bottomBarHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.bottomBarHeight, false, false);
            } else
            {
                CanvasUtils.drawPanel(g, 0, MainCanvas.bottomBarHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.bottomBarHeight, bgImage, bgColor, stretched);
            }

            if (CanvasUtils.hasItems(lines))
            {
                // The selected link's first and last item indices bound the items drawn as
                // highlighted.
                if (this.selectedIndex != -1)
                {
                    firstSelected = ((Track) this.links.elementAt(this.selectedIndex)).index;
                    lastSelected = ((Track) this.links.elementAt(this.selectedIndex)).length;
                }

                // Boxes are in layout order: the walk stops at the first box starting below the
                // view and skips boxes that end above it.
                if (floatingBoxes.size() > 0)
                {
                    for (int counter = 0; counter <= floatingBoxes.size() - 1; counter++)
                    {
                        FloatBox rect = (FloatBox) floatingBoxes.elementAt(counter);
                        if (rect.top > viewBottom)
                        {
                            break;
                        }
                        if (rect.bottom >= scrollTop)
                        {
                            rect.paint(g, (-(scrollX)), TOP_OFFSET - scrollTop);
                        }
                    }
                }
                for (int counter = 0; counter <= items.size() - 1; counter++)
                {
                    Instruction item = (Instruction) this.items.elementAt(counter);
                    // Items are in layout order, so the first item starting below viewBottom ends
                    // the walk.
                    if (item.start > viewBottom)
                    {
                        break;
                    }

                    // highlight this item?
                    boolean selected = (this.selectedIndex != -1) && counter >= firstSelected && counter <= lastSelected;
                    if (selected)
                    {
                        linkChosen = true;
                    }

                    if (item.length < scrollTop)
                    {
                        continue;
                    }

                    // Every item is drawn at its content position shifted by scrollX and by
                    // scrollTop less TOP_OFFSET; text and link text share one drawing path.
                    if (item.typeCode == 1 || item.typeCode == 7)
                    {
                        item.segment.draw(g, item.depth - scrollX, TOP_OFFSET + item.start - scrollTop, selected, midletTheme);
                    } else if (item.typeCode == 5)
                    {
                        // An image not yet in the loader's cache is shown as a centred sprite
                        // icon, 33 once images are loaded and 37 before.
                        CachedImage image = this.host.findImage(item.label);
                        if (image != null && image.image != null)
                        {
                            g.drawImage(image.image,
                                    (item.depth - scrollX),
                                    (TOP_OFFSET + item.start - scrollTop), g.TOP | g.LEFT);
                        } else
                        {
                            CanvasUtils.drawSpriteIcon(g, imagesLoaded ? 33 : 37, ((item.depth + (((item.end - item.depth)) / 2)) - scrollX),
                                    TOP_OFFSET + ((item.start + ((item.length - item.start) / 2)) - scrollTop), g.TOP | g.LEFT);
                        }

                        // A selected image gets an outline 1 px inside its top and bottom edges,
                        // in black or theme resource 121, and the status text switches to resource
                        // 124.
                        if (selected)
                        {
                            if (midletTheme)
                            {
                                g.setColor(CanvasUtils.getIntResource(121));
                            } else
                            {
                                g.setColor(0);
                            }

                            g.drawRect(item.depth - scrollX, TOP_OFFSET + item.start - scrollTop + 1, (item.end - item.depth), (item.length - item.start) - 2);
                            statusText = CanvasUtils.getStringResource(124);
                        }

                    } else if (item.typeCode == 4)
                    {
                        item.textField.paint(g, item.depth - scrollX, TOP_OFFSET + item.start - scrollTop, item.end - scrollX, TOP_OFFSET + item.length - scrollTop, selected);
                    } else if (item.typeCode == 2)
                    {
                        item.choice.paint(g, item.depth - scrollX, TOP_OFFSET + item.start - scrollTop, item.end - scrollX, TOP_OFFSET + item.length - scrollTop, selected);
                    } else if (item.typeCode == 6)
                    {
                        item.group.drawItem(g, item.depth - scrollX, TOP_OFFSET + item.start - scrollTop, item.end - scrollX, TOP_OFFSET + item.length - scrollTop, selected);
                    } else if (item.typeCode == 8)
                    {
                        item.textValue.draw(g, item.depth - scrollX, TOP_OFFSET + item.start - scrollTop, item.end - scrollX, TOP_OFFSET + item.length - scrollTop, selected);
                    } else if (item.typeCode == 3)
                    {
                        item.toggle.draw(g, item.depth - scrollX, TOP_OFFSET + item.start - scrollTop, selected);
                    }
                } // for

                // An open list draws its popup on top
                if (this.host.busy)
                {
                    ((Instruction) this.items.elementAt(((Track) this.links.elementAt(this.selectedIndex)).index)).group.paint(g);
                }

                // Indicator icons show more content above, below, to the left and to the right of
                // the view.
                if (scrollTop > 0)
                {
                    CanvasUtils.drawSettingsIcon(g, MainCanvas.screenWidth - 12 - 1, MainCanvas.bottomBarHeight + 2);
                }
                if (viewBottom < contentHeight)
                {
                    CanvasUtils.drawWarningIcon(g, MainCanvas.screenWidth - 12 - 1, MainCanvas.screenHeight - 12 - 2);
                }
                if (scrollX > 0)
                {
                    CanvasUtils.drawCheckIcon(g, true, 4, MainCanvas.screenHeight - PageLoader.lineHeight + 6);
                }
                if (maxImageWidth > PageLoader.textWidth &&
                        ((maxImageWidth - scrollX) - PageLoader.textWidth > 0))
                {
                    CanvasUtils.drawRadioIcon(g, true, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - PageLoader.lineHeight + 6);
                }
            }

        } else
        {
            CanvasUtils.drawPanel(g, 0, MainCanvas.bottomBarHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.bottomBarHeight, null, bgColor, stretched);
        }

        // Load status: before layout the text is resource 164; after it, the image loading text
        // shows while images are pending, and otherwise the page counts as finished and the status
        // clears.
        if (!ready || !imagesLoaded)
        {
            if (!ready)
            {
                statusText = CanvasUtils.getStringResource(164);
            } else if (pendingImages > 0 && this.loadedImageUrls.size() > 0)
            {
                statusText = "Loading images...";
            } else
            {
                statusText = null;
                finished = true;
                imagesLoaded = true;
            }
        }

        // Once the page and images are done, each paint starts one queued prefetch in the
        // background, while PageLoader.cachedFlag is set, and drops it from the queue.
        if (finished && imagesLoaded && this.host.prefetchUrls.size() > 0 && PageLoader.cachedFlag)
        {
            this.host.load((String) this.host.prefetchUrls.firstElement(),
                    null, true, true);
            this.host.prefetchUrls.removeElementAt(0);
        }

        // While images load, the status bar and a spinner are drawn; the spinner cycles through
        // sprites 28 to 31, since a value past 31 is reset to 28 before drawing and the value then
        // goes up by one.
        if (imagesLoaded == false)
        {
            drawStatus(g, statusText);

            // Animated loading icon
            if (PageLoader.defaultSize > 31)
            {
                PageLoader.defaultSize = 28;
            }
            CanvasUtils.drawSpriteIcon(g, PageLoader.defaultSize, MainCanvas.screenWidth - 2 - 2 - 12, MainCanvas.screenHeight - 2 - (PageLoader.lineHeight / 2) - 6 - 1, g.TOP | g.LEFT);
            PageLoader.defaultSize++;
        }

        // Corners are drawn last, over everything in the content area.
        CanvasUtils.drawCorners(g, 0, MainCanvas.bottomBarHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.bottomBarHeight);

        return linkChosen;
    }

    /**
     * Draws status text on a tiled bar along the bottom of the screen, inset 2 px on each side and
     * one PageLoader.lineHeight tall. The clip is narrowed to that bar, and the text is cut with
     * an ellipsis to the text width less 20 so it stays clear of the spinner drawn at the right.
     */
    public void drawStatus(Graphics g, String s)
    {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setClip(2, MainCanvas.screenHeight - PageLoader.lineHeight - 2, MainCanvas.screenWidth - 4, PageLoader.lineHeight);
        CanvasUtils.tileBackground(g, 2, MainCanvas.screenHeight - PageLoader.lineHeight - 2, MainCanvas.screenWidth - 4, PageLoader.lineHeight);
        if (s != null)
        {
            g.setColor(0xFFFFFF);
            g.drawString(CanvasUtils.truncateWithEllipsis(s, PageLoader.textWidth - 8 - 12, g), LEFT_MARGIN + 2, MainCanvas.screenHeight - PageLoader.lineHeight - 2, g.TOP | g.LEFT);
        }
    }

    /**
     * Acts on the selected link, so a selection has to exist. A button returns the request its
     * form builds from all items; a link returns a three-element array, or nothing after starting
     * a sound. A checkbox flips, a list opens by setting host.busy so later keys go to it, and
     * text fields open the browser text box; these return null.
     */
    public synchronized String[] activateSelected()
    {
        Track link = (Track) this.links.elementAt(this.selectedIndex);
        int i = link.index;
        Instruction item = (Instruction) this.items.elementAt(i);

        switch (item.typeCode)
        {
            case 2:
            {
                FormRequest form = (FormRequest) this.forms.elementAt(item.count);
                String[] params = form.buildRequest(items);
                form = null;
                return params;
            }
            case 3:
            {
                item.toggle.checked = !item.toggle.checked;
                break;
            }
            case 4:
            {
                this.browser.showTextBox(item.textField.name, item.textField.value, 320, 0, 47);
                break;
            }
            case 5:
            case 7:
            {
                // If there is an audio stream, play it
                if (link.audio != null)
                {
                    link.audio.start();
                    break;
                }
                String[] nfo = new String[3];
                int flag = ((Track) this.links.elementAt(this.selectedIndex)).flags;

                // Track flags 0 and 4 return the flag and the link text, flag 2 returns "2" and
                // the Track label, and any other flag returns only the flag.
                if (flag == 0 || flag == 4)
                {
                    nfo[0] = flag + "";
                    nfo[1] = ((Track) this.links.elementAt(this.selectedIndex)).text;
                } else if (flag == 2)
                {
                    nfo[0] = "2";
                    nfo[1] = ((Track) this.links.elementAt(this.selectedIndex)).label;
                } else
                {
                    nfo[0] = ((Track) this.links.elementAt(this.selectedIndex)).flags + "";

                    return nfo;
                }

                return nfo;
            }
            case 6:
            {
                // Open the list
                this.host.busy = true;
                break;
            }
            case 8:
            {
                this.browser.showTextBox(item.textValue.label,
                        item.textValue.text,
                        item.textValue.width, 0, 47);
                break;
            }
            default:
            {
                break;
            }
        }
        return null;
    }

    /* Indicate to ScrollList2 to highlight selected option */
    public synchronized void confirmSelection()
    {
        Instruction item = (Instruction) this.items.elementAt(((Track) this.links.elementAt(selectedIndex)).index);
        if (item.typeCode == 6)
        {
            item.group.markSelected();
        }
    }

    /**
     * Stores text entered in the text box back into the selected input or text area; other item
     * kinds ignore it.
     */
    public synchronized void setSelectedValue(String choice)
    {
        Instruction item = (Instruction) this.items.elementAt(((Track) this.links.elementAt(selectedIndex)).index);

        if (item.typeCode == 4)
        {
            item.textField.value = choice;
        } else if (item.typeCode == 8)
        {
            item.textValue.text = choice;
        }
    }

    /**
     * Reports the item kind of the selected link, or 1, the plain text code, when nothing is
     * selected.
     */
    public synchronized int getSelectedType()
    {
        if (this.selectedIndex == -1)
        {
            return 1;
        }
        Track link = (Track) links.elementAt(this.selectedIndex);
        Instruction item = (Instruction) this.items.elementAt(link.index);
        return item.typeCode;
    }

    // scroll view up a page length
    public synchronized void pageUp()
    {
        // Moves the view up one screen height, or to the top when less than a screen remains
        // above: scrollTop 250 with a 200 px view gives 50 to 250. Then it picks the first link
        // whose top is inside the new view, or the link before the first one below scrollTop. With
        // link tops 10, 120 and 300 and the view 50 to 250, link 1 is chosen.
        int maxVal = -1;
        if (!this.host.busy)
        {
            // Can only scroll so far
            if (scrollTop == 0)
            {
                return;
            }
            if (scrollTop - PageLoader.contentHeight > 0)
            {
                viewBottom = scrollTop;
                scrollTop -= PageLoader.contentHeight;
            } else
            {
                scrollTop = 0;
                viewBottom = contentHeight > PageLoader.contentHeight ? PageLoader.contentHeight : contentHeight;
            }

            int nextOption = 0,
                    maxOption = 0,
                    lastOption = 0;
            for (nextOption = 0; nextOption + 1 <= this.links.size() - 1; nextOption++)
            {
                /* move to next and test against top-offset */
                lastOption = nextOption;
                maxOption = ((Instruction) this.items.elementAt(((Track) this.links.elementAt(nextOption + 1)).index)).start;
                if (maxOption <= scrollTop)
                {
                    continue;
                } else if (maxOption < viewBottom)
                {
                    nextOption++;
                    maxVal = nextOption;
                }
                break;
            }
            // When the scan ends without a link below scrollTop, the selection is the next-to-last
            // link, or link 0 when there is one link.
            if (maxVal != -1)
            {
                this.selectedIndex = nextOption;
            } else
            {
                this.selectedIndex = lastOption;
            }

            if (this.links.size() == 0)
            {
                this.selectedIndex = -1;
            }

            statusText = null;
            this.browser.requestRepaint(Integer.MAX_VALUE);

        } else
        {
            // An open list takes the key
            ((Instruction) this.items.elementAt(((Track) this.links.elementAt(this.selectedIndex)).index)).group.moveUp();
        }
    }

    // scroll view down a page length
    public synchronized void pageDown()
    {
        // Moves the view down one screen height, or to the end of the content when less than a
        // screen remains, and then picks a link in the same way as pageUp. With the list open, the
        // key is consumed without scrolling.
        int lastVal = -1;
        if (!this.host.busy)
        {
            // Have we reached the end of content?
            if (viewBottom == contentHeight)
            {
                // Already at the end: no scroll, no repaint.
                return;
            }

            // Bounds checking for last page
            if (viewBottom + PageLoader.contentHeight <= contentHeight)
            {
                scrollTop = viewBottom;
                viewBottom += PageLoader.contentHeight;
            } else
            {
                viewBottom = contentHeight;
                scrollTop = contentHeight <= PageLoader.contentHeight ? 0 : contentHeight - PageLoader.contentHeight;
            }

            // Iterate down the list until we are on-screen
            int itemIndex = 0,
                    index = 0,
                    start = 0;
            for (itemIndex = 0; itemIndex + 1 <= this.links.size() - 1; itemIndex++)
            {
                /* move to next and test against top-offset */
                start = itemIndex;
                index = ((Instruction) this.items.elementAt(((Track) this.links.elementAt(itemIndex + 1)).index)).start;
                if (index <= scrollTop)
                {
                    continue;
                } else if (index < viewBottom)
                {
                    itemIndex++;
                    lastVal = itemIndex;
                }
                break;
            }

            if (lastVal != -1)
            {
                this.selectedIndex = itemIndex;
            } else
            {
                this.selectedIndex = start;
            }

            if (this.links.size() == 0)
            {
                this.selectedIndex = -1;
            }
        }

        statusText = null;
        this.browser.requestRepaint(Integer.MAX_VALUE);
    } 
        
    /**
     * Moves the selection to the next link when its top is within PageLoader.maxScrollOffset of
     * scrollTop, without scrolling: with scrollTop 0 and an offset of 150, a link at 100 is
     * selected, while one at 180 makes the view scroll 20 px, or the rest of the content when less
     * remains. At the end of the content the next link is selected anyway.
     */
    public synchronized void scrollDown()
    {
        /* move down the screen and select the next item in the tab cycle
         * if it is within the scroll offset of the view */

        int nextTop = 0;
        if (!this.host.busy)
        {
            if (this.selectedIndex != -1 && this.selectedIndex < this.links.size() - 1)
            {
                int linkIndex = this.selectedIndex,
                        linkTop = ((Instruction) this.items.elementAt(((Track) this.links.elementAt(linkIndex)).index)).start;
                boolean anotherLink = false;

                if ((linkIndex + 1) < this.links.size())
                {
                    nextTop = ((Instruction) this.items.elementAt(((Track) this.links.elementAt(linkIndex + 1)).index)).start;
                    linkIndex++;
                    anotherLink = true;
                }

                if (anotherLink)
                {
                    if (viewBottom >= contentHeight || nextTop < PageLoader.maxScrollOffset + scrollTop)
                    {
                        this.selectedIndex = linkIndex;
                        if (this.links.size() == 0)
                        {
                            this.selectedIndex = -1;
                        }
                    }
                    if (nextTop < PageLoader.maxScrollOffset + scrollTop)
                    {
                        this.browser.requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                }
            }

            if (viewBottom < contentHeight)
            {
                if (contentHeight - viewBottom > 20)
                {
                    scrollTop += 20;
                    viewBottom += 20;
                } else
                {
                    scrollTop += contentHeight - viewBottom;
                    viewBottom = contentHeight;
                }
            }

            // With nothing selected after scrolling, the first link is selected once its top is
            // within the offset.
            if (this.selectedIndex == -1 && this.links.size() > 0)
            {
                int t2 = ((Instruction) this.items.elementAt(((Track) this.links.elementAt(0)).index)).start;
                if (t2 < scrollTop + PageLoader.maxScrollOffset)
                {
                    this.selectedIndex = 0;
                }
            }
            statusText = null;

        } else
        {
            // An open list takes the key
            ((Instruction) this.items.elementAt(((Track) this.links.elementAt(this.selectedIndex)).index)).group.moveDown();
        }
        this.browser.requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Mirror of scrollDown: the previous link is selected and the view stays put while its top is
     * more than PageLoader.minScrollOffset below scrollTop; otherwise the view moves up 20 px or
     * to the top. At the top of the page the previous link is selected and the method returns.
     */
    public void scrollUp()
    {
        synchronized (this)
        {
            if (this.host.busy)
            {
                ((Instruction) this.items.elementAt(((Track) this.links.elementAt(selectedIndex)).index)).group.moveUp();
            } else
            {
                if (this.selectedIndex > 0)
                {
                    int linkIndex = this.selectedIndex,
                            linkTop = ((Instruction) this.items.elementAt(((Track) this.links.elementAt(linkIndex)).index)).start;
                    int previousTop = 0;
                    boolean anotherLink = false;

                    if ((linkIndex - 1) >= 0)
                    {
                        previousTop = ((Instruction) this.items.elementAt(((Track) this.links.elementAt(linkIndex - 1)).index)).start;
                        linkIndex--;
                        anotherLink = true;
                    }
                    if (anotherLink)
                    {
                        if ((scrollTop == 0) || (previousTop > PageLoader.minScrollOffset + scrollTop))
                        {
                            this.selectedIndex = linkIndex;
                            if (previousTop > PageLoader.minScrollOffset + scrollTop)
                            {
                                return;
                            }
                        }
                    }
                }
                if (scrollTop == 0)
                {
                    return;
                }

                if (scrollTop > 20)
                {
                    scrollTop -= 20;
                    viewBottom -= 20;
                } else
                {
                    viewBottom -= scrollTop;
                    scrollTop = 0;
                }
                statusText = null;
            }
        }
    }
}
