/*
 * Holds a caption and a checked flag, and draws a checkbox sprite that it picks from four frames
 * by the checked and selected states.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.CanvasUtils;

class CheckItem {
    public String caption;
    public boolean checked = false;

    CheckItem(String caption, boolean checked) {
        this.caption = caption;
        this.checked = checked;
    }
    
    public void draw(Graphics g, int x, int y, boolean selected) {
        // The icon sits one pixel below the given y.
        y++;

        if (selected)
            CanvasUtils.drawSpriteIcon(g,checked?3:2,x,y, Graphics.TOP|Graphics.LEFT);
        else
            CanvasUtils.drawSpriteIcon(g,checked?1:0,x,y, Graphics.TOP|Graphics.LEFT);
    }
}
