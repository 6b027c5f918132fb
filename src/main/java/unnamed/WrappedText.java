/*
 * Draws a bordered box, with an optional title box, and lays out the text inside it one character
 * at a time in the small plain font. A new line starts when the running width passes the box edge,
 * and drawing stops once maxLines lines are full.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.CanvasUtils;

class WrappedText {
    public String title;
    public String text;
    public String label;
    public int maxLines = 1;
    public int padding = 5;
    public int width = 320;

    /**
     * The width parameter, not the width field, decides where lines wrap.
     */
    public void draw(Graphics g, int x, int y, int width, int height, boolean showTitle) {
        CanvasUtils.drawBorder(g,x,width,y,height,CanvasUtils.getIntResource(52),CanvasUtils.getIntResource(53));

        if (showTitle)
            CanvasUtils.drawOutlineBox(g,x, x + padding, y, height);

        // Null or empty text leaves only the border and the optional title box.
        if (text==null || text.length() <= 0) return;

        int lineCount, charCount, indexX, indexY;
        char[] wideChars;
        int widthChar, widthTotal;
        Font font;

        g.setColor(CanvasUtils.getIntResource(47));
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        font = g.getFont();

        // store string in array of char
        wideChars = new char[text.length()];
        text.getChars(0,text.length(),wideChars,0);
        widthTotal=0;

        lineCount = 1;
        charCount = indexX = 0;
        indexY = y + 1;
        indexX=x+2;
        for (int i = 0; i < wideChars.length; ++i) {

            widthChar = font.charWidth(wideChars[i]);
            widthTotal=widthTotal+widthChar;

            // A line breaks at the box's right edge (width) less the margins. The character that
            // overflowed starts the new line.
            if (widthTotal > width - x - 4) {
                // Characters past the last allowed line are dropped, with no ellipsis.
                if (lineCount >= maxLines) {
                    break;
                }
                ++lineCount;
                indexY += font.getHeight() + 1;
                // The overflowing character's width seeds the new line's total; for example, with
                // x 10 and width 200, a line wraps once its total passes 186.
                widthTotal=widthChar;
                indexX=x+2;
            }
            g.drawChar(wideChars[i], indexX, indexY, Graphics.TOP | Graphics.LEFT);
            // The next character's x is the line's running width past the left margin at x+2, so
            // each new line restarts at that margin.
            indexX=widthTotal+x+2;
        }
    }
}
