/*
 * Holds one labelled value and paints it inside a bordered box. When painted as the selected field
 * it adds an outline and copies its hint into the shared static ChatState.hint, which otherwise
 * keeps whatever was set last.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.CanvasUtils;

/*
 * An input field with a value, an optional hint and masked display.
 */
public class InputField {
    public String name;
    public String value;
    public boolean masked;
    public int color;
    public String hint;
    InputField(String name,String value,String hint,boolean masked, int color) {
        this.name = name;
        this.value = value;
        if (hint != null)
            this.hint = hint;
        else
            this.hint = name;
        this.masked = masked;
        this.color=color;
    }
	
    public void paint(Graphics g, int x,int y, int x2, int y2, boolean field_selected) {
        String s1;
        CanvasUtils.drawBorder(g,x,x2,y,y2,CanvasUtils.getIntResource(52),CanvasUtils.getIntResource(53));

        if (field_selected) { // editing an input field
            CanvasUtils.drawOutlineBox(g,x,x2,y,y2);
            if (hint != null) {
                ChatState.hint = hint;
            }
        }
        g.setColor(color);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        s1="";
        // Masked values show one asterisk per character, so the length stays visible; either way
        // the text is cut with an ellipsis to the box width minus 10.
        if (masked) {
            for (int i=0;i<value.length();i++) s1+="*";
        } else {
            s1=value;
        }
        g.drawString(CanvasUtils.truncateWithEllipsis(s1,x2-x-10,g),x+2,y+1,Graphics.LEFT|Graphics.TOP);
    }
	
}
