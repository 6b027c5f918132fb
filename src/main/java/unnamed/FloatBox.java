package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Background box of a div run on a page: filled with bgColor from x to right and from top to
 * bottom, in page coordinates.
 */
public class FloatBox {
	public int bgColor;
	public int x;
	public int right;
	public int top;
	public int bottom;

	public FloatBox(int bgColor, int x, int top) {
		this.bgColor = bgColor;
		this.x = x;
		this.top = top;
	}

	/**
	 * dx and dy move page coordinates to the screen.
	 */
	public void paint(Graphics g, int dx, int dy) {
		g.setColor(bgColor);
		g.fillRect(x + dx, top + dy, right - x, bottom - top);
	}
}
