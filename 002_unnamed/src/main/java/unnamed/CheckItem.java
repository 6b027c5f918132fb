package unnamed;

import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.GraphicsUtil;

class CheckItem {
    public String caption;
    public boolean checked = false;

    CheckItem(String caption, boolean checked) {
        this.caption = caption;
        this.checked = checked;
    }
    
    /**
     * Draws one icon a pixel below y: 2 or 3 when selected, 0 or 1 otherwise, the higher one when
     * checked.
     */
    public void draw(Graphics g, int x, int y, boolean selected) {
        y++;

        if (selected)
            GraphicsUtil.drawIcon(g,checked?3:2,x,y, Graphics.TOP|Graphics.LEFT);
        else
            GraphicsUtil.drawIcon(g,checked?1:0,x,y, Graphics.TOP|Graphics.LEFT);
    }
}
