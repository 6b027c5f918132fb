/*
 * Draws a centred box with a title header over word-wrapped text, showing the lines from
 * scrollOffset to lastVisible. setText appends wrapped lines and sizes the box up to maxLines.
 * scrollDown and scrollUp move that window one line at a time. setText and paint both lock lines,
 * so text cannot change halfway through a paint. Mode 2 draws with one colour set and every other
 * mode with another.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.CanvasUtils;

public class ScrollPopup {
    public Vector lines;
    private int scrollOffset = 0;
    private int lastVisible = 0;
    public int mode;
    public String title;
    public int selection = -1;
    public static int headerHeight = MainCanvas.lastIndex + 6;
    public static int lineHeight = MainCanvas.lastIndex + 6;
    public int boxWidth;
    public int boxHeight;
    /**
     * maxWidth is seven eighths of the screen width, so a 240-pixel screen gives 210. With
     * bottomBarY 300 and lineHeight 20, maxLines is 300/16*14/20 - 1 = 11.
     */
    public static int maxWidth = MainCanvas.screenWidth / 8 * 7;
    public static int maxLines =
        MainCanvas.bottomBarY / 16 * 14 / lineHeight - 1;

    public ScrollPopup(int mode, String title) {
        this.mode = mode;
        this.title = title;
        lines = new Vector();
        boxWidth = maxWidth;
    }

    /**
     * Adds to the existing lines rather than replacing them, and a null text changes nothing. The
     * wrap width leaves 4 pixels for the left inset and 12 for the scroll icons. boxHeight grows
     * with the lines up to maxLines rows.
     */
    public void setText(String text) {
        synchronized(lines) {
            if (text != null) {
                Vector ls = CanvasUtils.wrapText(text, MainCanvas.bufferGraphics.getFont(),
                                      boxWidth - 4 - 12, " ,.;?!", 0);
                for (int idx = 0; idx < ls.size(); idx++) {
                    lines.addElement((String) ls.elementAt(idx));
                }
                if (lines.size() <= maxLines) {
                    boxHeight = lines.size() * lineHeight;
                    lastVisible = lines.size() - 1;
                } else {
                    boxHeight = maxLines * lineHeight;
                    lastVisible = maxLines - 1;
                }
            }
        }
    }

    public String getLine(int idx) {
        return lines.elementAt(idx).toString();
    }

    /**
     * Shifts the whole window down by one, keeping its size, until the last line is shown. It
     * returns whether anything moved.
     */
    public boolean scrollDown() {
        if (lastVisible != lines.size() - 1) {
            scrollOffset++;
            lastVisible++;
            return true;
        }
        return false;
    }

    public boolean scrollUp() {
        if (scrollOffset != 0) {
            scrollOffset--;
            lastVisible--;
            return true;
        }
        return false;
    }

    public void paint(Graphics g, int offsetY) {
        synchronized(lines) {
            Object obj = null;
            // The box is centred horizontally, and offsetY moves it up or down from the vertical
            // centre.
            int x = MainCanvas.screenWidth / 2 - boxWidth / 2;
            int y = MainCanvas.screenHeight / 2 - (boxHeight + headerHeight) / 2 + offsetY;
            
            // The clip reaches one pixel past the box so the frame lines and the side fill are not
            // cut off.
            g.setClip(x - 1, y - 1, boxWidth + 2, boxHeight + headerHeight + 2);

            g.setColor(CanvasUtils.getIntResource(mode == 2 ? 0x26 : 0x21));
            g.drawLine(x, y, x + boxWidth - 1, y);

            g.fillRect(x - 1, y + 1, boxWidth + 2, boxHeight + headerHeight - 1);

            g.drawLine(x, y + boxHeight + headerHeight, x + boxWidth - 1,
                        y + boxHeight + headerHeight);

            g.setColor(CanvasUtils.getIntResource(mode == 2 ? 0x2a : 0x25));
            g.fillRect(x, y + headerHeight, boxWidth, boxHeight );
            
            // A small, plain, proportional font; the title is anchored at HCENTER|TOP, 8 pixels
            // narrower than the box.
            g.setFont(Font.getFont(0x40, 0, 8));
            g.setColor(CanvasUtils.getIntResource(mode == 2 ? 0x27 : 0x22));
            g.drawString(CanvasUtils.truncateWithEllipsis(title, boxWidth - 8, g), x + boxWidth / 2,
                         y + 1, 0x11);

            int yPos = y + headerHeight;

            // The local copy reads the window end once, so the loop and the bottom icon check use
            // the same value.
            int lastVisible = this.lastVisible;
            for (int idx = this.scrollOffset; idx <= lastVisible; idx++) {
                g.setFont(Font.getFont(0x40, 0, 8));
                String line = getLine(idx);
                g.setColor(CanvasUtils.getIntResource(mode == 2 ? 0x28 : 0x23));
                g.drawString(line, x + 4, yPos, 0x14);
                yPos += lineHeight;
            }
            // The top-right icon appears when lines are hidden above; the one at the bottom
            // appears when lines remain below.
            if (scrollOffset > 0) {
                CanvasUtils.drawSettingsIcon(g, x + boxWidth - 12, MainCanvas.screenHeight / 2 - (boxHeight + headerHeight) / 2 + offsetY + headerHeight + 1);
            }
            if (lastVisible < lines.size() - 1) {
                CanvasUtils.drawWarningIcon(g, x + boxWidth - 12, yPos - 12);
            }
        }
    }
}
