/*
 * Builds and paints a scrollable form screen. The constructor fills the items vector with PanelInfo
 * rows chosen by screenType: captions, text and password inputs, buttons, check rows, links,
 * drop-down lists, spacers and an image field. It then works out how many rows fit below the
 * header. movePrevious, moveDown, scrollUp, scrollDown, selectItem and updateFields move
 * selectedIndex and the visible window topIndex..bottomIndex, measuring rows with offsetAfterItem.
 * scrollFlag tells paint whether to lay rows out top-down from topIndex or bottom-up from
 * bottomIndex, and paint measures rows by the heights its draw helpers return. Most members
 * synchronize on the instance, so key handling and painting see the same selection and window.
 */
package unnamed;

import com.quavovia.Roshan.CanvasUtils;
import com.quavovia.Roshan.GatewayThread;
import com.quavovia.Roshan.MainCanvas;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every accessor below reads items directly with Vector.elementAt, so an index outside
 * 0..getItemCount()-1 throws ArrayIndexOutOfBoundsException rather than being ignored.
 */
public final class ItemMenu {
    /**
     * Shared static record that screen 30 reads for an input's initial text (key 1) and for image
     * bytes (key 3); it must be set before such a screen is built or a type 16 row is painted,
     * since both paths dereference it without a null check.
     */
    public static Packet store;
    /**
     * One colour per header pixel row, blended between two colour resources; paint indexes it from
     * 0 to headerHeight-1, so its length has to equal headerHeight.
     */
    private int[] headerShades;
    private String title;
    /**
     * Title band height, MainCanvas.lastIndex + 6; every free-height calculation starts from
     * screenHeight minus this value.
     */
    private int headerHeight;
    /**
     * Scratch gradient that drawButton rebuilds on every call, sized to the button's interior
     * rows.
     */
    private int[] gradientColors;
    /**
     * Button height: the canvas font height plus 4, used by drawButton and by offsetAfterItem for
     * type 5 rows.
     */
    private int barHeight;
    /**
     * Height used for caption (type 2) and link (type 10) rows.
     */
    private int textHeight;
    /**
     * Height of input boxes, drop-down boxes and each row of an open drop-down list.
     */
    private int itemHeight;
    /**
     * Height used for check rows (type 6).
     */
    private int fieldHeight;
    /**
     * Index into items of the focused row; paint highlights the row whose index equals it.
     */
    private int selectedIndex;
    /**
     * First row of the visible window; paint starts here when scrollFlag is 0.
     */
    private int topIndex;
    /**
     * Last row of the visible window; it may point at a row that only partly fits, and paint
     * starts here when scrollFlag is nonzero.
     */
    private int bottomIndex;
    /**
     * 0 means paint lays rows out top-down from topIndex, nonzero means bottom-up from bottomIndex
     * so the last row sits just above the bottom edge.
     */
    private int scrollFlag;
    // number of drop-down lists on this screen
    private int pendingCount;
    /**
     * Pixel height of the image decoded from store key 3; the constructor sets it for screen 30 so
     * offsetAfterItem can measure a type 16 row before the first paint, and drawImageField
     * refreshes it on each draw.
     */
    private int imageHeight;
    /**
     * Screen width minus 6; the wrap width for addWrappedText and, less 23, for addCheckField.
     */
    private int contentWidth;
    /**
     * Width of input and drop-down boxes, contentWidth minus 20; e.g. a 240-pixel screen gives 234
     * and 214.
     */
    private int textWidth;
    /**
     * Rows in on-screen order; all accessors cast elements to PanelInfo, so anything else put here
     * throws ClassCastException on access.
     */
    public Vector items;
    /**
     * Chooses which rows the constructor builds and which row is selected first.
     */
    public int screenType;
    /**
     * The screen shown when this one was built; a message screen (18) goes back to it.
     */
    public int returnState;

    /**
     * Replaces the entered text of row n; paint shows text on input rows (types 0, 1, 3, 9) and on
     * image rows (type 16).
     */
    public final synchronized void setItemText(final int n, final String text) {
        ((PanelInfo) this.items.elementAt(n)).title = text;
    }

    public final synchronized void setChecked(final int n, final boolean checked) {
        ((PanelInfo) this.items.elementAt(n)).flag = checked;
    }

    /**
     * Sets row n's value; drawInputField shows it in place of the text for type 3 rows, but only
     * when the text itself is non-empty.
     */
    public final synchronized void setItemValue(final int n, final String value) {
        ((PanelInfo) this.items.elementAt(n)).label = value;
    }

    /**
     * Copies tempSelection into selection, the index drawDropDown highlights and moveDown steps
     * for an open drop-down.
     */
    public final synchronized void backupItemValue(final int n) {
        ((PanelInfo) this.items.elementAt(n)).count = ((PanelInfo) this.items.elementAt(n)).kind;
    }

    /**
     * The reverse copy of backupItemValue: tempSelection is reset from selection.
     */
    public final synchronized void restoreItemValue(final int n) {
        ((PanelInfo) this.items.elementAt(n)).kind = ((PanelInfo) this.items.elementAt(n)).count;
    }

    /**
     * Callers and the navigation code compare this against the numeric row kinds that paint
     * switches on.
     */
    public final synchronized int getItemType(final int n) {
        return ((PanelInfo) this.items.elementAt(n)).id;
    }

    public final synchronized boolean isChecked(final int n) {
        return ((PanelInfo) this.items.elementAt(n)).flag;
    }

    /**
     * Navigation skips type 6 rows whose editable flag is false, and paint draws the check box
     * only on rows where it is set.
     */
    private synchronized boolean isItemEditable(final int n) {
        return ((PanelInfo) this.items.elementAt(n)).enabled;
    }

    /**
     * Moves focus to the nearest earlier row that can take it. The scan stops at index 0 without
     * testing it, so this method never selects row 0; when row 0 is the only candidate the window
     * just shifts up.
     */
    public final void movePrevious() {
        synchronized (this) {
            if (this.getSelectedIndex() > 0) {
                int n = this.getSelectedIndex() - 1;
                // Skips captions (2), spacers (4), type 15 rows and non-editable check rows; e.g.
                // with rows [caption, input, spacer, caption, input] and selection 4, n goes 3, 2
                // and stops at 1.
                while (n > 0 && (this.getItemType(n) == 4 || this.getItemType(n) == 2 || this.getItemType(n) == 15 || (this.getItemType(n) == 6 && !this.isItemEditable(n)))) {
                    --n;
                }
                final PanelInfo listItem = (PanelInfo) this.items.elementAt(this.getSelectedIndex());
                // An open drop-down (type 12 with checked set) consumes the key: its highlighted
                // option moves up, clamped at 0, and the focus stays where it is.
                if (listItem.id == 12 && listItem.flag) {
                    --listItem.count;
                    if (listItem.count < 0) {
                        listItem.count = 0;
                    }
                    return;
                }
                if (n > 0) {
                    this.selectItem(n);
                    // Walks back over the captions and spacers directly above the new row so the
                    // caption that belongs to it scrolls into view together with it.
                    int n2 = n;
                    while (n2 - 1 >= 0 && (this.getItemType(n2 - 1) == 4 || this.getItemType(n2 - 1) == 2)) {
                        --n2;
                    }
                    // If that caption is at or above the window top, the window is re-anchored on
                    // it and switched to top-down painting.
                    if (n2 <= this.topIndex) {
                        this.topIndex = n2;
                        int n3 = MainCanvas.screenHeight - this.headerHeight;
                        int n4;
                        // Subtracts row heights from the free height until it goes negative;
                        // bottomIndex ends on the first row that does not fully fit, or on
                        // getItemCount() if all rows fit.
                        for (n4 = this.topIndex; n4 < this.getItemCount() && (n3 = this.offsetAfterItem(n4, n3)) >= 0; ++n4) {}
                        this.bottomIndex = n4;
                        this.scrollFlag = 0;
                    }
                }
                else if (this.topIndex > 0) {
                    // Both ends move together, so the window keeps its row count; the selection is
                    // left unchanged.
                    --this.topIndex;
                    --this.bottomIndex;
                    this.scrollFlag = 0;
                }
            }
        }
    }

    /**
     * Moves focus to the next row that can take it, or steps the option of an open drop-down
     * instead; the window only moves when the target reaches bottomIndex.
     */
    public final void moveDown() {
        synchronized (this) {
            if (this.getSelectedIndex() < this.getItemCount() - 1) {
                // An open drop-down takes the key: selection goes up by one and is undone past the
                // end, e.g. with 3 options, 2 becomes 3 and is put back to 2.
                if (this.getItemType(this.getSelectedIndex()) == 12) {
                    final PanelInfo listItem = (PanelInfo) this.items.elementAt(this.getSelectedIndex());
                    if (listItem.id == 12 && listItem.flag) {
                        ++listItem.count;
                        if (listItem.count > listItem.items.length - 1) {
                            --listItem.count;
                        }
                        return;
                    }
                }
                int n = this.getSelectedIndex() + 1;
                // Focusable kinds are inputs 0, 1, 3, 9, drop-down 12, image 16, button 5, link 10
                // and editable check rows; everything else is stepped over.
                while (n <= this.getItemCount() - 1 && this.getItemType(n) != 0 && this.getItemType(n) != 9 && this.getItemType(n) != 12 && this.getItemType(n) != 16 && this.getItemType(n) != 1 && this.getItemType(n) != 3 && this.getItemType(n) != 5 && this.getItemType(n) != 10 && (this.getItemType(n) != 6 || (this.getItemType(n) == 6 && !this.isItemEditable(n)))) {
                    ++n;
                }
                // When nothing focusable follows, n is clamped to the last row so the window can
                // still reach the end of the list.
                if (n > this.getItemCount() - 1) {
                    n = this.getItemCount() - 1;
                }
                if (n > this.getItemCount() - 1) {
                    return;
                }
                // Target at or beyond the window bottom: focus it, then rebuild the window so it
                // ends on the target.
                if (n >= this.bottomIndex) {
                    this.selectItem(n);
                    // Non-editable check rows directly below a focused check row are pulled into
                    // the window with it, so its continuation stays visible.
                    if (this.getItemType(n) == 6) {
                        int n2 = n;
                        while (n2 + 1 <= this.getItemCount() - 1 && this.getItemType(n2 + 1) == 6 && !this.isItemEditable(n2 + 1)) {
                            ++n2;
                        }
                        n = n2;
                    }
                    this.bottomIndex = n;
                    // Walks upward from bottomIndex subtracting row heights; the loop stops on the
                    // first row that would overflow, and topIndex becomes the row after it.
                    int n3 = MainCanvas.screenHeight - this.headerHeight;
                    int n4;
                    for (n4 = this.bottomIndex; n4 >= 0; --n4) {
                        n3 = this.offsetAfterItem(n4, n3);
                        if (n3 < 0) {
                            break;
                        }
                    }
                    // A non-positive remainder means the content overflows the screen, so painting
                    // switches to bottom-up to keep bottomIndex flush with the bottom; otherwise
                    // everything from row 0 fits and top-down painting is used.
                    if (n3 <= 0) {
                        this.topIndex = n4 + 1;
                        this.scrollFlag = 1;
                    }
                    else {
                        this.topIndex = n4 + 1;
                        this.scrollFlag = 0;
                    }
                }
                else {
                    // Target still inside the window: only the focus changes, the window stays
                    // put.
                    final PanelInfo listItem4 = (PanelInfo) this.items.elementAt(this.getSelectedIndex());
                    if (listItem4.id == 12 && listItem4.flag) {
                        ++listItem4.count;
                        if (listItem4.count > listItem4.items.length - 1) {
                            --listItem4.count;
                        }
                    }
                    else {
                        this.selectItem(n);
                    }
                }
            }
            else if (this.getSelectedIndex() < this.items.size()) {
                // Already on the last row: an open drop-down still steps its option, and if the
                // focus lies past bottomIndex the window slides down by the difference and
                // switches to bottom-up painting.
                final PanelInfo listItem7 = (PanelInfo) this.items.elementAt(this.getSelectedIndex());
                if (listItem7.id == 12 && listItem7.flag) {
                    ++listItem7.count;
                    if (listItem7.count > listItem7.items.length - 1) {
                        --listItem7.count;
                    }
                }
                if (this.getSelectedIndex() > this.bottomIndex) {
                    this.topIndex += this.getSelectedIndex() - this.bottomIndex;
                    this.bottomIndex = this.getSelectedIndex();
                    this.scrollFlag = 1;
                }
            }
        }
    }

    /**
     * Rebuilds the input rows labelled with string resources 328 and 227 from s and s2, then moves
     * focus. n records the first blank one: the 328 row when s is null or only spaces, or the 227
     * row when s2 is null or empty and no earlier blank was found; whitespace in s2 counts as
     * filled. Focus is set when a type 5 row is reached, so a blank field listed after that button
     * is not yet known at that moment, and each later button repeats the step.
     */
    public final synchronized void updateFields(final String s, final String s2) {
        int n = -1;
        for (int i = 0; i < this.getItemCount(); ++i) {
            if (this.getItemType(i) == 0 || this.getItemType(i) == 1) {
                // Only rows of type 0 or 1 are matched by label; the replacements always get type
                // 0 and 1 respectively, with false as their first flag.
                if (this.getLabel(i).equals(CanvasUtils.getStringResource(328))) {
                    this.items.setElementAt(new PanelInfo(false, s, 0, CanvasUtils.getStringResource(328)), i);
                    if (s != null) {
                        if (s.trim().length() == 0) {
                            n = i;
                        }
                    }
                    else {
                        n = i;
                    }
                }
                else if (this.getLabel(i).equals(CanvasUtils.getStringResource(227))) {
                    this.items.setElementAt(new PanelInfo(false, s2, 1, CanvasUtils.getStringResource(227)), i);
                    if ((s2 == null || s2.length() == 0) && n == -1) {
                        n = i;
                    }
                }
            }
            else if (this.getItemType(i) == 5) {
                // n equal to 1 is handled apart: focus goes straight to row 1 and a window
                // starting at row 1 is pulled back to row 0 so the row above it shows too.
                if (n != 1) {
                    if (n == -1) {
                        // No blank field: focus jumps to the button, growing the window down to it
                        // and switching to bottom-up painting if it lies past bottomIndex.
                        if (i > this.bottomIndex) {
                            this.scrollFlag = 1;
                            this.bottomIndex = i;
                        }
                        this.selectedIndex = i;
                    }
                    else {
                        // A blank field exists: it gets focus through selectItem, which also
                        // scrolls the window toward it.
                        this.selectItem(n);
                    }
                }
                else {
                    if (this.topIndex == 1) {
                        this.topIndex = 0;
                    }
                    this.selectedIndex = 1;
                }
            }
        }
    }

    /**
     * Splits string into lines no wider than maximumWidth in font; used for the zh-CN layout.
     * endIndex scans upward, and a break is taken where the text from n to endIndex fits but one
     * more character would not. The remainder after the last break is always added, so an empty
     * string yields one empty line.
     */
    private static Vector wrapText(final String string, final Font font, final int maximumWidth) {
        final Vector vector = new Vector();
        final int length = string.length();
        int n = 0;
        for (int endIndex = 0; endIndex <= length; ++endIndex) {
            if (endIndex >= string.length()) {
                vector.addElement(string.substring(n, endIndex));
                break;
            }
            // Example with 6-pixel characters and maximumWidth 30 on "aaa bbbb": at endIndex 5
            // "aaa b" is 30 wide and "aaa bb" 36, so the line breaks here.
            if (font.stringWidth(string.substring(n, endIndex)) <= maximumWidth && font.stringWidth(string.substring(n, endIndex + 1)) > maximumWidth) {
                if (string.charAt(endIndex - 1) >= '\u4e00' && string.charAt(endIndex - 1) <= '\u9fa5') {
                    // CJK text may be broken between any two characters
                    vector.addElement(string.substring(n, endIndex));
                    n = endIndex;
                }
                else {
                    // step back to the nearest space
                    int wordEnd = endIndex;
                    while (endIndex > n && string.charAt(endIndex) != ' ' && string.charAt(endIndex - 1) != ' ') {
                        // In the example, endIndex backs up from 5 to 4, where the previous
                        // character is the space; the line becomes "aaa " with its trailing space
                        // and "bbbb" follows as the final line.
                        --endIndex;
                    }
                    if (endIndex == n) {
                        // no space on this line: break inside the word
                        endIndex = wordEnd;
                        vector.addElement(string.substring(n, endIndex));
                        n = endIndex;
                        continue;
                    }
                    // Stopping with the space at endIndex means the line ends before it, and the
                    // extra increment skips the space so the next line does not start with it.
                    if (string.charAt(endIndex) != ' ') {
                        if (string.charAt(endIndex - 1) == ' ') {
                            vector.addElement(string.substring(n, endIndex));
                            n = endIndex;
                        }
                    }
                    else {
                        vector.addElement(string.substring(n, endIndex));
                        ++endIndex;
                        n = endIndex;
                    }
                }
            }
        }
        return vector;
    }

    /**
     * Measures whether the whole list fits starting from row 0; only when it does not does the
     * window slide up one row (if not already at the top), and painting always switches to
     * top-down in that case.
     */
    public final void scrollUp() {
        synchronized (this) {
            if (this.topIndex >= 0) {
                final int n = MainCanvas.screenHeight - this.headerHeight;
                int n2 = 0;
                int n3 = n;
                while (n2 < this.getItemCount() && (n3 = this.offsetAfterItem(n2, n3)) >= 0) {
                    ++n2;
                }
                if (n3 < 0) {
                    if (this.topIndex > 0) {
                        --this.bottomIndex;
                        --this.topIndex;
                    }
                    this.scrollFlag = 0;
                }
            }
        }
    }

    public final void scrollDown() {
        synchronized (this) {
            // Estimates overflow as if every row were textHeight+1 tall; e.g. 294 free pixels and
            // textHeight 14 give 15 per row, so 20 or more rows count as overflowing.
            if (this.bottomIndex <= this.getItemCount() - 1 && MainCanvas.screenHeight - this.headerHeight - this.getItemCount() * (this.textHeight + 1) < 0) {
                // At the last row the window stays put, but scrollFlag is still set so paint keeps
                // the end of the list flush with the bottom.
                if (this.bottomIndex != this.getItemCount() - 1) {
                    ++this.bottomIndex;
                    ++this.topIndex;
                }
                this.scrollFlag = 1;
            }
        }
    }

    /**
     * Focuses row n and nudges the window assuming a one-row move. Below the window: topIndex+1,
     * bottomIndex=n and bottom-up painting. Above the window: topIndex=n and bottomIndex-1.
     */
    public final synchronized void selectItem(final int n) {
        if (n <= this.bottomIndex) {
            if (n < this.topIndex) {
                this.topIndex = n;
                --this.bottomIndex;
            }
        }
        else {
            ++this.topIndex;
            this.bottomIndex = n;
            this.scrollFlag = 1;
        }
        // A caption or spacer that is the last row never receives focus, although the window has
        // already moved toward it.
        if ((this.getItemType(n) != 2 && this.getItemType(n) != 4) || n != this.getItemCount() - 1) {
            this.selectedIndex = n;
        }
    }

    /**
     * Every type 16 row is replaced by a fresh one with null text and the resource 268 label,
     * dropping any text set with setItemText.
     */
    public final void resetPlaceholders() {
        for (int i = 0; i < this.getItemCount(); ++i) {
            if (this.getItemType(i) == 16) {
                this.items.setElementAt(new PanelInfo(false, null, this.getItemType(i), CanvasUtils.getStringResource(268)), i);
            }
        }
    }

    /**
     * Appends a caption row labelled s, a type 0 input row holding s2 and carrying the same label
     * so updateFields can find it by label, then a spacer.
     */
    private void addFieldPair(final String s, final String s2) {
        this.items.addElement(new PanelInfo(false, null, 2, s));
        this.items.addElement(new PanelInfo(false, s2, 0, s));
        this.items.addElement(new PanelInfo(false, null, 4, null));
    }

    /**
     * Appends one type 12 drop-down row over options; paint draws it through drawDropDown using
     * the row's selection, checked flag and width.
     */
    private synchronized void addOptionList(final int n, final Vector options, final int n2) {
        final NamedPair[] pairs = new NamedPair[options.size()];
        options.copyInto(pairs);
        this.items.addElement(new PanelInfo(true, 12, 0, 0, pairs, false, 0));
    }

    private synchronized Image getItemImage(final int n) {
        this.items.elementAt(n);
        return null;
    }

    /**
     * Sizes come from the canvas font and screen; e.g. a 14-pixel font makes inputs, captions and
     * check rows 16 pixels tall and buttons 18. After the rows are built, the window is measured
     * and an initial row is selected.
     */
    public ItemMenu(final String title, final int screenType, final String s, final Vector vector) {
        this.items = new Vector();
        this.contentWidth = MainCanvas.screenWidth - 6;
        this.textWidth = this.contentWidth - 20;
        this.headerHeight = MainCanvas.lastIndex + 6;
        final int fieldHeight = MainCanvas.bufferGraphics.getFont().getHeight() + 2;
        this.fieldHeight = fieldHeight;
        this.itemHeight = fieldHeight;
        this.textHeight = fieldHeight;
        this.barHeight = MainCanvas.bufferGraphics.getFont().getHeight() + 4;
        this.title = title;
        this.screenType = screenType;
        this.returnState = MainCanvas.captureAttempt;
        this.headerShades = CanvasUtils.interpolateColors(CanvasUtils.getIntResource(62), CanvasUtils.getIntResource(63), this.headerHeight);
        // Each case appends rows top to bottom; the resulting positions are the indices the
        // accessors and navigation methods work with.
        switch (this.screenType) {
            case 9: {
                this.addFieldPair(CanvasUtils.getStringResource(104), null);
                this.addFieldPair(CanvasUtils.getStringResource(197), null);
                this.addFieldPair(CanvasUtils.getStringResource(199), null);
                this.addFieldPair(CanvasUtils.getStringResource(208), null);
                this.addFieldPair(CanvasUtils.getStringResource(346), null);
                this.addFieldPair(CanvasUtils.getStringResource(143), null);
                this.addFieldPair(CanvasUtils.getStringResource(20), null);
                // The type 5 row closes the form; updateFields relies on reaching such a row to
                // move focus.
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(322)));
                break;
            }
            case 13: {
                // Inputs start with the stored username and password, and the two check rows are
                // checked when connectionMode is 2 and 1 respectively.
                this.addFieldPair(CanvasUtils.getStringResource(285), GatewayThread.gatewayHost);
                this.addFieldPair(CanvasUtils.getStringResource(233), GatewayThread.gatewayPort);
                this.addCheckField(CanvasUtils.getStringResource(306), MainCanvas.connectionMode == 2, CanvasUtils.getStringResource(306));
                this.addCheckField(CanvasUtils.getStringResource(148), MainCanvas.connectionMode == 1, CanvasUtils.getStringResource(148));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(82)));
                break;
            }
            case 14: {
                this.addWrappedText(CanvasUtils.getStringResource(355));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.addFieldPair(CanvasUtils.getStringResource(199), MainCanvas.defaultLabel);
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(88)));
                break;
            }
            case 43: {
                String s2;
                // Picks the resource 148 or 306 string by connectionMode and substitutes it into
                // the resource 85 message before wrapping.
                if (MainCanvas.connectionMode != 2) {
                    s2 = CanvasUtils.getStringResource(148);
                }
                else {
                    s2 = CanvasUtils.getStringResource(306);
                }
                this.addWrappedText(CanvasUtils.replacePlaceholder(CanvasUtils.getStringResource(85), s2));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(183)));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(248)));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(56)));
                break;
            }
            case 18:
            case 36: {
                int n5;
                // Splits s on newlines: each non-empty line is wrapped into caption rows and each
                // empty line becomes a spacer. E.g. "a\n\nb" gives the wrapped "a", a spacer, then
                // the wrapped "b"; a trailing newline adds nothing, because the loop ends when i
                // reaches the length.
                for (int i = 0; i < s.length(); i = n5 + 1) {
                    final int index;
                    if ((index = s.indexOf("\n", i)) == -1) {
                        this.addWrappedText(s.substring(i, s.length()));
                        break;
                    }
                    if (s.substring(i, index) == null || s.substring(i, index).length() == 0) {
                        this.items.addElement(new PanelInfo(false, null, 4, null));
                        n5 = index;
                    }
                    else {
                        this.addWrappedText(s.substring(i, index));
                        n5 = index;
                    }
                }
                break;
            }
            case 49: {
                this.addWrappedText(CanvasUtils.getStringResource(341));
                break;
            }
            case 40: {
                this.addWrappedText(CanvasUtils.getStringResource(310));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.addFieldPair(CanvasUtils.getStringResource(199), MainCanvas.defaultLabel);
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(88)));
                break;
            }
            case 41: {
                this.addWrappedText(CanvasUtils.getStringResource(113));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(117)));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(262)));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(298)));
                break;
            }
            case 57: {
                this.items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource(197)));
                // The input starts with s and is labelled with resource 328, so updateFields can
                // find and refill it.
                this.items.addElement(new PanelInfo(false, s, 0, CanvasUtils.getStringResource(328)));
                this.pendingCount = 1;
                this.items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource(17)));
                // Option list: resource 218 first, then resource 90 with a different flag
                // depending on whether vector has entries, then one option per entry built from
                // its label and count; vector must not be null here.
                final Vector vector2 = new Vector();
                vector2.addElement(new NamedPair(CanvasUtils.getStringResource(218), null, false));
                if (vector.size() > 0) {
                    vector2.addElement(new NamedPair(CanvasUtils.getStringResource(90), null, true));
                    for (int j = 0; j < vector.size(); ++j) {
                        final Element chatItem = (Element) vector.elementAt(j);
                        vector2.addElement(new NamedPair(chatItem.content, String.valueOf(chatItem.endIndex), false));
                    }
                }
                else {
                    vector2.addElement(new NamedPair(CanvasUtils.getStringResource(90), null, false));
                }
                this.addOptionList(0, vector2, 0);
                // The check row's text and stored label come from different resources (290 and
                // 289).
                this.addCheckField(CanvasUtils.getStringResource(290), false, CanvasUtils.getStringResource(289));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(10)));
                break;
            }
            case 1: {
                // Two caption rows showing MainCanvas.appVersion, the second with ".270" appended.
                this.addWrappedText(new StringBuffer().append("Ver: ").append(MainCanvas.appVersion).toString());
                this.addWrappedText(new StringBuffer().append("Build: ").append(MainCanvas.appVersion).append(".270").toString());
                this.addWrappedText(CanvasUtils.getStringResource(339));
                this.addWrappedText(CanvasUtils.getStringResource(336));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.addWrappedText(CanvasUtils.getStringResource(89));
                this.items.addElement(new PanelInfo(false, null, 10, CanvasUtils.getStringResource(307)));
                break;
            }
            case 54: {
                this.addWrappedText(CanvasUtils.getStringResource(232));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(312)));
                this.addWrappedText(CanvasUtils.getStringResource(226));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(189)));
                break;
            }
            case 53: {
                this.addWrappedText(s);
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(4)));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(249)));
                this.addCheckField(CanvasUtils.getStringResource(33), false, CanvasUtils.getStringResource(33));
                this.addCheckField(CanvasUtils.getStringResource(23), false, CanvasUtils.getStringResource(23));
                break;
            }
            case 22: {
                this.items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource(328)));
                // The extra wrapped message is inserted between the caption and its input only
                // when s equals resource 206.
                if (s.equals(CanvasUtils.getStringResource(206))) {
                    this.addWrappedText(CanvasUtils.getStringResource(109));
                }
                this.items.addElement(new PanelInfo(false, null, 0, CanvasUtils.getStringResource(328)));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource(227)));
                this.items.addElement(new PanelInfo(false, null, 1, CanvasUtils.getStringResource(227)));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(266)));
                break;
            }
            case 30: {
                this.addFieldPair(CanvasUtils.getStringResource(328), null);
                this.addFieldPair(CanvasUtils.getStringResource(227), null);
                this.items.addElement(new PanelInfo(false, null, 2, new StringBuffer().append(CanvasUtils.getStringResource(199)).append("*").toString()));
                // The type 9 input starts with store key 1 text; paint draws it with a "+" marker
                // and a narrower box.
                this.items.addElement(new PanelInfo(true, ItemMenu.store.getString((short) 1), 9, CanvasUtils.getStringResource(199)));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource(116)));
                this.items.addElement(new PanelInfo(false, null, 16, CanvasUtils.getStringResource(268)));
                // Decodes the store image now only to learn its height, so offsetAfterItem can
                // measure the type 16 row added above before the first paint.
                this.imageHeight = Image.createImage(ItemMenu.store.getBytes((short) 3), 0, ItemMenu.store.getBytes((short) 3).length).getHeight();
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                // This check row starts checked and is stored under the literal label "TC".
                this.addCheckField(CanvasUtils.getStringResource(150), true, "TC");
                this.items.addElement(new PanelInfo(false, null, 10, CanvasUtils.getStringResource(307)));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(304)));
                this.items.addElement(new PanelInfo(false, null, 10, CanvasUtils.getStringResource(145)));
                this.addWrappedText(CanvasUtils.getStringResource(229));
                break;
            }
            case 15: {
                this.addFieldPair(CanvasUtils.getStringResource(328), null);
                this.items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource(227)));
                this.items.addElement(new PanelInfo(false, null, 1, CanvasUtils.getStringResource(227)));
                // Each check row mirrors a settings entry (keys 8, 5 and 7), checked when that
                // entry equals 1.
                this.addCheckField(CanvasUtils.getStringResource(252), MainCanvas.settings.getInteger((short) 8).intValue() == 1, CanvasUtils.getStringResource(252));
                this.addCheckField(CanvasUtils.getStringResource(27), MainCanvas.settings.getInteger((short) 5).intValue() == 1, CanvasUtils.getStringResource(27));
                this.addCheckField(CanvasUtils.getStringResource(184), MainCanvas.settings.getInteger((short) 7).intValue() == 1, CanvasUtils.getStringResource(184));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(183)));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 10, CanvasUtils.getStringResource(127)));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 10, CanvasUtils.getStringResource(247)));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 10, CanvasUtils.getStringResource(86)));
                break;
            }
            case 17: {
                this.items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource(200)));
                this.items.addElement(new PanelInfo(false, null, 3, CanvasUtils.getStringResource(200)));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource(201)));
                this.items.addElement(new PanelInfo(false, null, 3, CanvasUtils.getStringResource(201)));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                // With autoReconnect set, an extra check row and an extra link are inserted; the
                // check row is checked when setting 15 equals 2.
                if (MainCanvas.autoReconnect) {
                    this.addCheckField(CanvasUtils.getStringResource(46), MainCanvas.loadSetting(15) == 2, CanvasUtils.getStringResource(46));
                    this.items.addElement(new PanelInfo(false, null, 4, null));
                }
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(47)));
                this.items.addElement(new PanelInfo(false, null, 4, null));
                if (MainCanvas.autoReconnect) {
                    this.items.addElement(new PanelInfo(false, null, 10, CanvasUtils.getStringResource(78)));
                    this.items.addElement(new PanelInfo(false, null, 4, null));
                }
                this.items.addElement(new PanelInfo(false, null, 10, CanvasUtils.getStringResource(145)));
                break;
            }
            case 23: {
                this.addWrappedText(CanvasUtils.getStringResource(161));
                this.addWrappedText(CanvasUtils.getStringResource(199));
                this.items.addElement(new PanelInfo(false, null, 9, CanvasUtils.getStringResource(199)));
                this.addFieldPair(CanvasUtils.getStringResource(357), MainCanvas.settings.getString((short) 1));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(156)));
                break;
            }
            case 52: {
                this.items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource(228)));
                // This type 9 input starts with no text.
                this.items.addElement(new PanelInfo(false, null, 9, CanvasUtils.getStringResource(199)));
                this.pendingCount = 1;
                this.addFieldPair(CanvasUtils.getStringResource(212), null);
                this.items.addElement(new PanelInfo(false, null, 2, CanvasUtils.getStringResource(134)));
                // Same option-list construction as screen 57, walked with an Enumeration instead
                // of an index.
                final Vector vector3 = new Vector();
                vector3.addElement(new NamedPair(CanvasUtils.getStringResource(218), null, false));
                if (vector.size() > 0) {
                    vector3.addElement(new NamedPair(CanvasUtils.getStringResource(90), null, true));
                    final Enumeration elements = vector.elements();
                    while (elements.hasMoreElements()) {
                        final Element chatItem2 = (Element) elements.nextElement();
                        vector3.addElement(new NamedPair(chatItem2.content, String.valueOf(chatItem2.endIndex), false));
                    }
                }
                else {
                    vector3.addElement(new NamedPair(CanvasUtils.getStringResource(90), null, false));
                }
                this.addOptionList(0, vector3, 0);
                this.items.addElement(new PanelInfo(false, null, 4, null));
                this.items.addElement(new PanelInfo(false, null, 5, CanvasUtils.getStringResource(10)));
                break;
            }
            default: {
                break;
            }
        }
        // Sets the initial window: it starts at row 0 and bottomIndex is the first row that
        // overflows the free height, or the last row if everything fits.
        this.topIndex = 0;
        int index = 0;
        int height = MainCanvas.screenHeight - this.headerHeight;
        for (; index < this.items.size(); ++index) {
            height = this.offsetAfterItem(index, height);
            // E.g. 40 free pixels and rows 18 tall: 40, 22, 4, -14 at index 2, so bottomIndex is
            // 2; with only two rows, height stays 4 and index drops from 2 to 1.
            if (height < 0) {
                break;
            }
        }
        if (height >= 0) {
            --index;
        }
        this.bottomIndex = index;
        int n4 = 0;
        // Chooses the initial focus: screen 15 returns with selectedIndex still 0, screens 49, 18
        // and 36 use topIndex, screen 40 its first button, and all others their first focusable
        // row.
        switch (this.screenType) {
            case 15: {
                return;
            }
            case 49:
            case 18:
            case 36: {
                n4 = this.topIndex;
                break;
            }
            case 40: {
                while (this.getItemType(n4) != 5) {
                    ++n4;
                }
                break;
            }
            default: {
                while ((this.getItemType(n4) != 5 && this.getItemType(n4) != 0 && this.getItemType(n4) != 1 && this.getItemType(n4) != 12 && this.getItemType(n4) != 9 && this.getItemType(n4) != 16 && this.getItemType(n4) != 3 && this.getItemType(n4) != 10) && n4 < this.items.size()) {
                    ++n4;
                }
                break;
            }
        }
        // selectItem may also adjust the window if the chosen row lies past bottomIndex.
        this.selectItem(n4);
    }

    /**
     * Turns s into caption rows no wider than contentWidth. Outside zh-CN, words are joined
     * greedily; when a word no longer fits, the built line is emitted and the word starts the next
     * line, and the last line is always emitted. zh-CN text goes through wrapText instead, so
     * lines may break between CJK characters.
     */
    private synchronized void addWrappedText(final String s) {
        int n = 0;
        int n2 = 0;
        String substring = "";
        // count the words
        if (s.length() > 0) {
            // The word count is spaces + 1, so consecutive spaces produce empty words; an empty s
            // gives 0 and adds no rows in the non-zh-CN path.
            do {
                ++n2;
                n = s.indexOf(" ", n) + 1;
            } while (n > 0);
        }
        int n3 = 0;
        if (!MainCanvas.settings.getString((short) 6).equals("zh-CN")) {
            // E.g. "aa bb cc" where only "aa bb" fits: "aa", then "aa bb", then "cc" fails to
            // join, so "aa bb" is emitted and "cc" follows as the last row.
            for (int j = 0; j < n2; ++j) {
                String string;
                if (j < n2 - 1) {
                    string = s.substring(n3, s.indexOf(" ", n3));
                    n3 = s.indexOf(" ", n3) + 1;
                }
                else {
                    string = s.substring(n3, s.length());
                }
                if (substring.length() > 0 && MainCanvas.bufferGraphics.getFont().stringWidth(substring + " " + string) <= this.contentWidth) {
                    string = substring.concat(" " + string);
                }
                else if (substring.length() == 0 && MainCanvas.bufferGraphics.getFont().stringWidth(string) <= this.contentWidth) {
                    string = substring.concat(string);
                }
                else if (substring.length() > 0) {
                    // Emits the finished line; the word that did not fit starts the next one.
                    this.items.addElement(new PanelInfo(false, null, 2, substring));
                }
                substring = string;
                // The final line is added only here, after the last word, whatever branch was
                // taken.
                if (j + 1 == n2) {
                    this.items.addElement(new PanelInfo(false, null, 2, substring));
                }
            }
        }
        else {
            // Every line from wrapText, including an empty one, becomes its own caption row.
            final Enumeration elements = wrapText(s, MainCanvas.bufferGraphics.getFont(), this.contentWidth).elements();
            while (elements.hasMoreElements()) {
                this.items.addElement(new PanelInfo(false, null, 2, elements.nextElement().toString()));
            }
        }
    }

    /**
     * Wraps text into check rows. The width is contentWidth less 19 and 4, because the text is
     * drawn at x 22 beside the check box. Only the first line becomes a type 6 row carrying
     * checked and label; further lines become captions. Empty text in the non-zh-CN path adds no
     * rows.
     */
    private synchronized void addCheckField(final String text, final boolean checked, final String label) {
        if (MainCanvas.settings.getString((short) 6).equals("zh-CN")) {
            final Enumeration elements = wrapText(text, MainCanvas.bufferGraphics.getFont(), this.contentWidth - 19 - 4).elements();
            int n = 0;
            while (elements.hasMoreElements()) {
                // After the first line, n is 1, so every later wrapped line becomes a plain
                // caption.
                if (n != 0) {
                    this.items.addElement(new PanelInfo(false, null, 2, elements.nextElement().toString()));
                }
                else {
                    this.items.addElement(new PanelInfo(true, checked, label, 6, elements.nextElement().toString()));
                    n = 1;
                }
            }
        }
        else {
            String s = "";
            int n2 = 0;
            boolean firstLine = true;
            int n4 = 0;
            // count the words
            if (text.length() > 0) {
                // Same word count as addWrappedText: spaces + 1.
                int position = 0;
                do {
                    ++n4;
                    position = text.indexOf(" ", position) + 1;
                } while (position > 0);
            }
            int j = 0;
            while (n2 < n4) {
                String string;
                if (n2 < n4 - 1) {
                    string = text.substring(j, text.indexOf(" ", j));
                    j = text.indexOf(" ", j) + 1;
                }
                else {
                    string = text.substring(j, text.length());
                }
                // Greedy join as in addWrappedText, against the narrower check-row width.
                if (s.length() > 0 && MainCanvas.bufferGraphics.getFont().stringWidth(s + " " + string) <= this.contentWidth - 19 - 4) {
                    s = s.concat(" " + string);
                }
                else if (s.length() == 0 && MainCanvas.bufferGraphics.getFont().stringWidth(string) <= this.contentWidth - 19 - 4) {
                    s = s.concat(string);
                }
                else {
                    // A line is full: the first one emitted becomes the type 6 row, later ones
                    // captions, and the word that did not fit starts the next line.
                    if (!firstLine) {
                        this.items.addElement(new PanelInfo(false, null, 2, s));
                    }
                    else {
                        this.items.addElement(new PanelInfo(firstLine, checked, label, 6, s));
                    }
                    s = string;
                    firstLine = false;
                }
                // Last word reached while still on the first line: the type 6 row takes the joined
                // text, any leftover text (from the length of the built line onward) becomes one
                // extra caption, and the method returns early.
                if (n2 + 1 == n4) {
                    if (firstLine) {
                        this.items.addElement(new PanelInfo(firstLine, checked, label, 6, s));
                        if (!s.trim().equals(text.trim())) {
                            this.items.addElement(new PanelInfo(false, null, 2, text.substring(s.length())));
                        }
                        return;
                    }
                    // Otherwise the last built line is emitted as a caption. E.g. "aa bb cc" with
                    // only "aa bb" fitting gives a type 6 row "aa bb" and a caption "cc".
                    firstLine = false;
                    this.items.addElement(new PanelInfo(false, null, 2, s));
                }
                ++n2;
            }
        }
    }

    /**
     * Draws one input box from x 4 (x 16 for type 9) to 4+textWidth, between y and y+itemHeight,
     * and returns itemHeight+2, the same height offsetAfterItem uses for these types.
     */
    private int drawInputField(final Graphics graphics, final int type, String text, final String value, final int y, final boolean selected) {
        // Type 9 leaves room on the left for a "+" marker drawn at x 6 in the caption colour.
        if (type == 9) {
            CanvasUtils.drawFilledPanel(graphics, 16, 4 + this.textWidth, y, y + this.itemHeight, CanvasUtils.getIntResource(49), CanvasUtils.getIntResource(52), CanvasUtils.getIntResource(53));
            graphics.setColor(CanvasUtils.getIntResource(48));
            graphics.drawString("+", 6, y + 2, 20);
        }
        else {
            CanvasUtils.drawFilledPanel(graphics, 4, 4 + this.textWidth, y, y + this.itemHeight, CanvasUtils.getIntResource(49), CanvasUtils.getIntResource(52), CanvasUtils.getIntResource(53));
        }
        if (selected) {
            if (type == 9) {
                CanvasUtils.drawOutlineBox(graphics, 16, 4 + this.textWidth, y, y + this.itemHeight);
            }
            else {
                CanvasUtils.drawOutlineBox(graphics, 4, 4 + this.textWidth, y, y + this.itemHeight);
            }
        }
        // Nothing is written when text is null or empty, so a type 3 row then shows no value
        // either.
        if (text != null && text.length() > 0) {
            graphics.setColor(CanvasUtils.getIntResource(47));
            if (type == 1) {
                // password field: mask every character
                final StringBuffer buffer = new StringBuffer();
                // E.g. "abc" is drawn as "***"; only the painted string changes, the stored text
                // is untouched.
                for (int i = 0; i < text.length(); ++i) {
                    buffer.append('*');
                }
                text = buffer.toString();
            }
            if (type == 3) {
                if (!CanvasUtils.isEmpty(value)) {
                    text = value;
                }
                // Type 3 trims 12 more pixels for the sprite drawn at the right edge; the text is
                // centred vertically using the canvas line height.
                graphics.drawString(CanvasUtils.truncateWithEllipsis(text, this.textWidth - 12 - 6, graphics), 6, y + this.itemHeight / 2 - MainCanvas.getLineHeight(graphics) / 2, 20);
            }
            else if (type == 9) {
                // Type 9 text starts at x 18, after the "+" marker, so its room is narrowed by 12.
                graphics.drawString(CanvasUtils.truncateWithEllipsis(text, this.textWidth - 12 - 4, graphics), 18, y + this.itemHeight / 2 - MainCanvas.getLineHeight(graphics) / 2, 20);
            }
            else {
                graphics.drawString(CanvasUtils.truncateWithEllipsis(text, this.textWidth - 4, graphics), 6, y + this.itemHeight / 2 - MainCanvas.getLineHeight(graphics) / 2, 20);
            }
        }
        // Type 3 rows always get sprite 6 at the right edge, even when empty.
        if (type == 3) {
            CanvasUtils.drawSpriteIcon(graphics, 6, 4 + this.textWidth - 12 - 2, y + this.itemHeight / 2 - 6 + 1, 20);
        }
        return this.itemHeight + 2;
    }

    private int drawImageField(final Graphics graphics, final String text, final int y, final boolean selected) {
        // The image is decoded from store key 3 on every call, so that store entry must hold valid
        // image bytes whenever a type 16 row is painted.
        final Image image = Image.createImage(ItemMenu.store.getBytes((short) 3), 0, ItemMenu.store.getBytes((short) 3).length);
        this.imageHeight = image.getHeight();
        // The box spans only from x 4 to half of 4+textWidth; the image is drawn under it at
        // y+itemHeight+3.
        CanvasUtils.drawFilledPanel(graphics, 4, (4 + this.textWidth) / 2, y + 1, y + 1 + this.itemHeight, CanvasUtils.getIntResource(49), CanvasUtils.getIntResource(52), CanvasUtils.getIntResource(53));
        if (selected) {
            CanvasUtils.drawOutlineBox(graphics, 4, (4 + this.textWidth) / 2, y + 1, y + this.itemHeight);
        }
        if (text != null && text.length() > 0) {
            graphics.setColor(CanvasUtils.getIntResource(47));
            graphics.drawString(CanvasUtils.truncateWithEllipsis(text, this.textWidth - 4, graphics), 6, y + 1, 20);
        }
        graphics.drawImage(image, 4, y + this.itemHeight + 3, 20);
        // Same total as offsetAfterItem's type 16 case, measured from the image just decoded.
        return this.itemHeight + this.imageHeight + 3;
    }

    public final synchronized int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final synchronized int getItemCount() {
        return this.items.size();
    }

    /**
     * Returns 0, so a type 15 row never advances paint's y position.
     */
    private static int drawIconAt(final Graphics graphics, final Image image, final int n, final int n2) {
        graphics.drawImage(image, 6, n2, 20);
        image.getHeight();
        return 0;
    }

    /**
     * Returns n2 less the height of row n, which is how navigation and the constructor measure
     * what fits; e.g. n2 100 with itemHeight 16 gives 82 for an input. Types not listed below
     * return 0 whatever n2 is.
     */
    private int offsetAfterItem(final int n, final int n2) {
        switch (this.getItemType(n)) {
            case 0:
            case 1:
            case 3:
            case 9:
            case 12: {
                return n2 - (this.itemHeight + 2);
            }
            case 2: {
                return n2 - (this.textHeight + 1);
            }
            case 10: {
                // drawLink returns textHeight+2.
                return n2 - (this.textHeight + 2);
            }
            case 4: {
                return n2 - 3;
            }
            case 5: {
                return n2 - (this.barHeight + 2);
            }
            case 6: {
                // Check rows count fieldHeight+2, as drawCheckField returns.
                return n2 - (this.fieldHeight + 2);
            }
            case 15: {
                this.getItemImage(n).getHeight();
                break;
            }
            case 16: {
                // Matches drawImageField's return value, using the imageHeight cached from the
                // last decode.
                return n2 - (this.itemHeight + 3 + this.imageHeight);
            }
            default: {
                break;
            }
        }
        return 0;
    }

    /**
     * Draws a caption in the caption colour with Font.getFont(FACE_PROPORTIONAL, STYLE_PLAIN,
     * SIZE_SMALL), vertically centred in textHeight, and returns textHeight+1.
     */
    private int drawLabel(final Graphics graphics, final String s, final int y) {
        graphics.setColor(CanvasUtils.getIntResource(48));
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.drawString(s, 4, y + this.textHeight / 2 - MainCanvas.getLineHeight(graphics) / 2, 20);
        return this.textHeight + 1;
    }

    /**
     * Draws a check row: when hasBox is set a sprite is drawn at x 6, and the text always at x 22,
     * centred in fieldHeight. Returns fieldHeight+2.
     */
    private int drawCheckField(final Graphics graphics, final String s, final int x, final int y, final boolean selected, final boolean hasBox, final boolean checked) {
        graphics.setColor(CanvasUtils.getIntResource(48));
        if (hasBox) {
            // Sprite choice: unfocused rows use 0 and 1 for unchecked and checked, focused rows
            // use 2 and 3.
            if (!selected) {
                int sprite;
                if (checked) {
                    sprite = 1;
                }
                else {
                    sprite = 0;
                }
                CanvasUtils.drawSpriteIcon(graphics, sprite, 6, y + 2, 20);
            }
            else {
                int sprite;
                if (!checked) {
                    sprite = 2;
                }
                else {
                    sprite = 3;
                }
                CanvasUtils.drawSpriteIcon(graphics, sprite, 6, y + 2, 20);
            }
        }
        graphics.drawString(s, 22, y + this.fieldHeight / 2 - MainCanvas.getLineHeight(graphics) / 2, 20);
        return this.fieldHeight + 2;
    }

    /**
     * Draws a link in the small underlined proportional font (style 4 is STYLE_UNDERLINED). A
     * focused link also gets a filled highlight 3 pixels wider than the text. Returns
     * textHeight+2.
     */
    private int drawLink(final Graphics graphics, final String s, final int x, final int y, final boolean selected) {
        if (selected) {
            graphics.setFont(Font.getFont(64, 4, 8));
            graphics.setColor(CanvasUtils.getIntResource(59));
            graphics.fillRect(6, y + 2, graphics.getFont().stringWidth(s) + 3, this.textHeight - 2);
            graphics.setColor(CanvasUtils.getIntResource(60));
            graphics.drawString(s, 7, y + 3, 20);
        }
        else {
            graphics.setFont(Font.getFont(64, 4, 8));
            graphics.setColor(CanvasUtils.getIntResource(61));
            graphics.drawString(s, 7, y + 3, 20);
        }
        // Restores the plain font so later rows and drawButton's width measurement are not done
        // with the underlined font.
        graphics.setFont(Font.getFont(64, 0, 8));
        return this.textHeight + 2;
    }

    /**
     * Draws a button whose right edge is 6 + text width + 10, measured with the font current on
     * entry. Returns barHeight+2.
     */
    private int drawButton(final Graphics graphics, final String text, final int x, final int y, final boolean selected) {
        final int width = 6 + graphics.getFont().stringWidth(text) + 10;
        final int bottom = y + this.barHeight;
        CanvasUtils.drawBorder(graphics, 6, width, y, bottom, CanvasUtils.getIntResource(52), CanvasUtils.getIntResource(53));
        // One colour per interior pixel row: rows y+1..bottom-1 are barHeight-1 lines, e.g. 17 for
        // barHeight 18, matching the count passed here.
        this.gradientColors = CanvasUtils.interpolateColors(CanvasUtils.getIntResource(18), CanvasUtils.getIntResource(19), bottom - y - 1);
        int n4 = 0;
        for (int i = y + 1; i <= bottom - 1; ++i, ++n4) {
            graphics.setColor(this.gradientColors[n4]);
            graphics.drawLine(7, i, width - 1, i);
        }
        if (selected) {
            CanvasUtils.drawOutlineBox(graphics, 6, width, y, bottom);
        }
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(CanvasUtils.getIntResource(20));
        // The label starts at x 12 and is centred vertically inside y..bottom using the canvas
        // line height.
        graphics.drawString(text, 12, y + (bottom - y - MainCanvas.getLineHeight(graphics)) / 2, 20);
        return this.barHeight + 2;
    }

    public final synchronized String getValue(final int n) {
        return ((PanelInfo) this.items.elementAt(n)).title;
    }

    public final synchronized String getLabel(final int n) {
        return ((PanelInfo) this.items.elementAt(n)).subtitle;
    }

    public final synchronized String getItemValue(final int n) {
        return ((PanelInfo) this.items.elementAt(n)).label;
    }

    /**
     * Draws a drop-down box and, when it is both open and focused, its option list with up and
     * down markers. Width 0 means textWidth. Returns itemHeight+2, the same height paint and
     * offsetAfterItem reserve for the row.
     */
    private int drawDropDown(final Graphics graphics, final int x, final int y, final boolean selected, final NamedPair[] options, final int selection, final boolean open, int width) {
        int boxWidth;
        if (width == 0) {
            boxWidth = this.textWidth;
        }
        else {
            boxWidth = width;
        }
        final int right = 4 + boxWidth;
        CanvasUtils.drawFilledPanel(graphics, 4, right, y, y + this.itemHeight, CanvasUtils.getIntResource(49), CanvasUtils.getIntResource(52), CanvasUtils.getIntResource(53));
        if (selected && !open) {
            CanvasUtils.drawOutlineBox(graphics, 4, 4 + this.textWidth, y, y + this.itemHeight);
        }
        // The arrow sprite at the right edge is hidden only while the list is open on the focused
        // row.
        if (!open || !selected) {
            CanvasUtils.drawSpriteIcon(graphics, 69, right - 12, y, 20);
        }
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(CanvasUtils.getIntResource(47));
        // A negative selection shows an empty box.
        if (selection >= 0) {
            graphics.drawString(CanvasUtils.truncateWithEllipsis(options[selection].key, this.textWidth, graphics), 8, y + 2, 20);
        }
        if (open && selected) {
            // the open list goes above the box in the lower half of the screen, below it otherwise
            int listTop = y + this.itemHeight;
            // E.g. screenHeight 320, itemHeight 16, y 100: visible = (320-16-100)/16 = 12 rows
            // starting at listTop 116.
            int visible;
            if (y > MainCanvas.screenHeight / 2) {
                // Lower half, e.g. y 240 and bottomBarHeight 20: visible = 220/16 = 13 and listTop
                // = 240-208 = 32, so the list ends at the box's top edge.
                visible = (y - MainCanvas.bottomBarHeight) / this.itemHeight;
                listTop = y - visible * this.itemHeight;
            }
            else {
                visible = (MainCanvas.screenHeight - this.itemHeight - y) / this.itemHeight;
            }
            int first = 0;
            int last;
            if (y > MainCanvas.screenHeight / 2) {
                // In the lower half one row is dropped, and first is chosen so the selection sits
                // within the last shown rows: first = max(selection-12, 0) in the example, and
                // last = first+12 clamped to the final option.
                --visible;
                if (selection - visible >= 0) {
                    first = selection - visible;
                }
                else {
                    first = 0;
                }
                if (first + visible > options.length - 1) {
                    last = options.length - 1;
                }
                else {
                    last = first + visible;
                }
            }
            else if (selection + 1 > (MainCanvas.screenHeight - listTop) / this.itemHeight) {
                // Upper half with the selection below the visible span: the list is shifted so the
                // selection is its last row, e.g. selection 15 with 12 visible gives first 4.
                first = selection + 1 - visible;
                if (first + visible - 1 > options.length - 1) {
                    last = options.length - 1;
                }
                else {
                    last = first + visible - 1;
                }
            }
            else if (visible - 1 > options.length - 1) {
                // Otherwise the list starts at option 0 and shows up to visible rows, fewer if
                // there are fewer options.
                last = options.length - 1;
            }
            else {
                last = visible - 1;
            }
            int rowY = listTop;
            // The frame height is based on the rows actually shown, so a short list gets a short
            // frame.
            final int listHeight = this.itemHeight * (last - first + 1);
            for (int i = first; i <= last; ++i) {
                // The selection uses highlight colour resources 55 and 56; other rows use 54 and
                // 57.
                if (i == selection) {
                    graphics.setColor(CanvasUtils.getIntResource(55));
                }
                else {
                    graphics.setColor(CanvasUtils.getIntResource(54));
                }
                int rowWidth;
                if (width == 0) {
                    rowWidth = this.textWidth;
                }
                else {
                    rowWidth = width;
                }
                graphics.fillRect(4, rowY, rowWidth, this.itemHeight);
                if (i == selection) {
                    graphics.setColor(CanvasUtils.getIntResource(56));
                }
                else {
                    graphics.setColor(CanvasUtils.getIntResource(57));
                }
                // Option text starts at x 20 and is cut to textWidth less 16 with an ellipsis.
                graphics.drawString(CanvasUtils.truncateWithEllipsis(options[i].key, this.textWidth - 4 - 12, graphics), 20, rowY + 2, 20);
                if (options[i].selected) {
                    // dashed separator under the row
                    int dashes = 0;
                    // 4-pixel dashes every 5 pixels along the row's bottom line, capped at 100
                    // dashes.
                    for (int dashX = 4; dashes < 100 && dashX + 3 <= this.textWidth + 4; dashX += 5) {
                        ++dashes;
                        graphics.setColor(CanvasUtils.getIntResource(58));
                        graphics.drawLine(dashX, rowY + this.itemHeight - 1, dashX + 3, rowY + this.itemHeight - 1);
                    }
                }
                rowY += this.itemHeight;
            }
            graphics.setColor(CanvasUtils.getIntResource(55));
            int frameWidth;
            if (width != 0) {
                frameWidth = width;
            }
            else {
                frameWidth = this.textWidth;
            }
            graphics.drawRect(4, listTop, frameWidth, listHeight);
            // Options hidden above: the drawSettingsIcon marker goes just under the box in the
            // upper half, or at the list top in the lower half.
            if (first > 0) {
                int width2;
                if (width != 0) {
                    width2 = width;
                }
                else {
                    width2 = this.textWidth;
                }
                final int arrowX = width2 - 10;
                int arrowY;
                if (y <= MainCanvas.screenHeight / 2) {
                    arrowY = y + 18;
                }
                else {
                    arrowY = listTop + 2;
                }
                CanvasUtils.drawSettingsIcon(graphics, arrowX, arrowY);
            }
            // Options hidden below: the drawWarningIcon marker goes above the box in the lower
            // half, or at the list bottom in the upper half.
            if (last < options.length - 1) {
                if (width == 0) {
                    width = this.textWidth;
                }
                final int arrowX = width - 10;
                int arrowY;
                if (y > MainCanvas.screenHeight / 2) {
                    arrowY = y - 12;
                }
                else {
                    arrowY = listTop + listHeight - 12;
                }
                CanvasUtils.drawWarningIcon(graphics, arrowX, arrowY);
            }
        }
        return this.itemHeight + 2;
    }

    /**
     * Paints the framed item area clipped inside its border, then the header gradient, title and
     * corners last so they are never covered by rows. The layout direction follows scrollFlag.
     */
    public final synchronized void paint(final Graphics graphics) {
        graphics.setFont(Font.getFont(64, 0, 8));
        CanvasUtils.drawFramedBox(graphics, 0, this.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - this.headerHeight, false, false);
        // The clip keeps rows that extend past the frame from drawing over the border or the
        // header.
        graphics.setClip(2, this.headerHeight + 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - this.headerHeight - 4);
        if (this.scrollFlag != 0) {
            // lay out bottom-up, starting from the last visible item
            int y = MainCanvas.screenHeight - this.barHeight - 4;
            // Each row is drawn with its top edge at y before y moves up by the row's height,
            // starting 4 pixels plus one button height above the bottom.
            int index = this.bottomIndex;
            // Sized by pendingCount, so it must be at least the number of type 12 rows this pass
            // reaches, or storing into these arrays throws.
            final int[] dropIndices = new int[this.pendingCount];
            final int[] dropPositions = new int[this.pendingCount];
            int dropCount = 0;
            for (; y >= 0 && index >= 0; --index) {
                final PanelInfo listItem = (PanelInfo) this.items.elementAt(index);
                switch (listItem.id) {
                    case 0:
                    case 1:
                    case 3:
                    case 9: {
                        y -= this.drawInputField(graphics, listItem.id, listItem.title, listItem.label, y, index == this.getSelectedIndex());
                        break;
                    }
                    case 2: {
                        y -= this.drawLabel(graphics, listItem.subtitle, y);
                        break;
                    }
                    case 4: {
                        y -= 3;
                        break;
                    }
                    case 5: {
                        y -= this.drawButton(graphics, listItem.subtitle, 6, y, index == this.getSelectedIndex());
                        break;
                    }
                    case 6: {
                        y -= this.drawCheckField(graphics, listItem.subtitle, 6, y, index == this.getSelectedIndex(), listItem.enabled, listItem.flag);
                        break;
                    }
                    case 10: {
                        y -= this.drawLink(graphics, listItem.subtitle, 6, y, index == this.getSelectedIndex());
                        break;
                    }
                    case 12: {
                        // drop-downs are drawn afterwards so that an open list covers other items
                        dropPositions[dropCount] = y;
                        // Space is reserved for the drop-down now; its box is drawn in the second
                        // pass below.
                        y -= this.itemHeight + 2;
                        dropIndices[dropCount] = index;
                        ++dropCount;
                        break;
                    }
                    case 15: {
                        y -= drawIconAt(graphics, null, 6, y);
                        break;
                    }
                    case 16: {
                        // The image row is positioned from its top before drawing, and y then
                        // moves up by itemHeight, not by the drawn height.
                        final int top = y - this.imageHeight;
                        this.drawImageField(graphics, listItem.title, top, index == this.getSelectedIndex());
                        y = top - this.itemHeight;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            int openDrop = -1;
            // Unfilled slots hold 0, so an index of 0 ends the pass; a drop-down sitting at row 0
            // would also end it.
            for (int d = 0; d < dropIndices.length; ++d) {
                final PanelInfo listItem2 = (PanelInfo) this.items.elementAt(dropIndices[d]);
                if (dropIndices[d] == 0) {
                    break;
                }
                // The open, focused drop-down is held back and drawn after all others, so its list
                // lies on top of them.
                if (dropIndices[d] == this.getSelectedIndex() && listItem2.flag) {
                    openDrop = d;
                }
                else {
                    this.drawDropDown(graphics, 4, dropPositions[d], dropIndices[d] == this.getSelectedIndex(), listItem2.items, listItem2.count, listItem2.flag, listItem2.position);
                }
            }
            if (openDrop != -1) {
                final PanelInfo listItem4 = (PanelInfo) this.items.elementAt(dropIndices[openDrop]);
                final int n9 = dropPositions[openDrop];
                boolean b3;
                if (dropIndices[openDrop] == this.getSelectedIndex()) {
                    b3 = true;
                }
                else {
                    b3 = false;
                }
                this.drawDropDown(graphics, 4, n9, b3, listItem4.items, listItem4.count, listItem4.flag, listItem4.position);
            }
            // y below 0 means rows ran past the top edge: sprite 68 marks more content above, and
            // sprite 69 marks more below unless bottomIndex is the last row.
            if (y < 0) {
                if (this.topIndex >= 0) {
                    CanvasUtils.drawSpriteIcon(graphics, 68, MainCanvas.screenWidth - 2 - 12, this.headerHeight + 2, 20);
                }
                if (this.bottomIndex != this.getItemCount() - 1) {
                    CanvasUtils.drawSpriteIcon(graphics, 69, MainCanvas.screenWidth - 2 - 12, MainCanvas.screenHeight - 2 - 12, 20);
                }
            }
        }
        else {
            // lay out top-down, starting from the first visible item
            int y = this.headerHeight;
            // Rows are drawn downward from the header's bottom edge until y passes the screen
            // bottom or the rows run out.
            int index = this.topIndex;
            final int[] dropIndices = new int[this.pendingCount];
            final int[] dropPositions = new int[this.pendingCount];
            int dropCount = 0;
            for (; y <= MainCanvas.screenHeight && index <= this.getItemCount() - 1; ++index) {
                // Resets to Graphics.SOLID before each row, so dashed strokes from one row never
                // carry into the next.
                graphics.setStrokeStyle(0);
                final PanelInfo listItem5 = (PanelInfo) this.items.elementAt(index);
                switch (listItem5.id) {
                    case 0:
                    case 1:
                    case 3:
                    case 9: {
                        y += this.drawInputField(graphics, listItem5.id, listItem5.title, listItem5.label, y, index == this.getSelectedIndex());
                        break;
                    }
                    case 2: {
                        y += this.drawLabel(graphics, listItem5.subtitle, y);
                        break;
                    }
                    case 4: {
                        y += 3;
                        break;
                    }
                    case 5: {
                        y += this.drawButton(graphics, listItem5.subtitle, 6, y, index == this.getSelectedIndex());
                        break;
                    }
                    case 6: {
                        y += this.drawCheckField(graphics, listItem5.subtitle, 6, y, index == this.getSelectedIndex(), listItem5.enabled, listItem5.flag);
                        break;
                    }
                    case 10: {
                        y += this.drawLink(graphics, listItem5.subtitle, 6, y, index == this.getSelectedIndex());
                        break;
                    }
                    case 12: {
                        // drop-downs are drawn afterwards so that an open list covers other items
                        dropPositions[dropCount] = y;
                        // Reserves the drop-down's height now; the box itself is drawn in the pass
                        // below.
                        y += this.itemHeight + 2;
                        dropIndices[dropCount] = index;
                        ++dropCount;
                        break;
                    }
                    case 15: {
                        // Contributes no height, as drawIconAt returns 0.
                        y += drawIconAt(graphics, null, 6, y);
                        break;
                    }
                    case 16: {
                        y += this.drawImageField(graphics, listItem5.title, y, index == this.getSelectedIndex());
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            int openDrop = -1;
            // Same deferred drop-down pass as the bottom-up branch, with the stop at a 0 index
            // folded into the loop condition.
            for (int d = 0; d < dropIndices.length && dropIndices[d] != 0; ++d) {
                final PanelInfo listItem6 = (PanelInfo) this.items.elementAt(dropIndices[d]);
                if (dropIndices[d] == this.getSelectedIndex() && listItem6.flag) {
                    openDrop = d;
                }
                else {
                    this.drawDropDown(graphics, 4, dropPositions[d], dropIndices[d] == this.getSelectedIndex(), listItem6.items, listItem6.count, listItem6.flag, listItem6.position);
                }
            }
            if (openDrop != -1) {
                final PanelInfo listItem7 = (PanelInfo) this.items.elementAt(dropIndices[openDrop]);
                final int n14 = dropPositions[openDrop];
                boolean b6;
                if (dropIndices[openDrop] == this.getSelectedIndex()) {
                    b6 = true;
                }
                else {
                    b6 = false;
                }
                this.drawDropDown(graphics, 4, n14, b6, listItem7.items, listItem7.count, listItem7.flag, listItem7.position);
            }
            // Markers: the drawSettingsIcon one when rows are hidden above, the drawWarningIcon
            // one when drawing ran past the screen bottom.
            if (this.topIndex > 0) {
                CanvasUtils.drawSettingsIcon(graphics, MainCanvas.screenWidth - 2 - 12, this.headerHeight + 2);
            }
            if (y > MainCanvas.screenHeight) {
                CanvasUtils.drawWarningIcon(graphics, MainCanvas.screenWidth - 2 - 12, MainCanvas.screenHeight - 2 - 12);
            }
        }
        // Switches the clip to the header band so the gradient cannot spill into the item area.
        graphics.setClip(0, 0, MainCanvas.screenWidth, this.headerHeight);
        // One line per pixel row from the precomputed headerShades.
        for (int k = 0; k < this.headerHeight; ++k) {
            graphics.setColor(this.headerShades[k]);
            graphics.drawLine(0, k, MainCanvas.screenWidth + 1, k);
        }
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(CanvasUtils.getIntResource(64));
        // Anchor 17 is TOP|HCENTER, so the title is centred on the screen's midline at the very
        // top.
        graphics.drawString(this.title, MainCanvas.screenWidth / 2, 0, 17);
        // Corners are drawn last, over both the header and the frame.
        CanvasUtils.drawCorners(graphics, 0, this.headerHeight, 2, MainCanvas.screenWidth, MainCanvas.screenHeight - this.headerHeight);
    }
}
