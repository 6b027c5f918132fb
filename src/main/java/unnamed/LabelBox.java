/*
 * Draws a label in a bordered box sized to the text, filled with a vertical gradient and outlined
 * when selected.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.CanvasUtils;

public class LabelBox {

	String label;
	String key;
	boolean highlighted = false;

	public LabelBox(String k, String l) {
		key = k;
		label = l;
	}

	public void paint(Graphics g, int x, int y, int width, int height,
			boolean selected) {
		// Width is overwritten with the right edge's x, label width plus 10 past x; height serves
		// as the bottom y.
		width = x + g.getFont().stringWidth(label) + 10;
		CanvasUtils.drawBorder(g, x, width, y, height,
				CanvasUtils.getIntResource(52), CanvasUtils.getIntResource(53));

		// One colour per inner row: y = 10 and height = 30 give 19 rows, y + 1 to 29.
		int[] gradient = CanvasUtils.interpolateColors(CanvasUtils.getIntResource(18),
				CanvasUtils.getIntResource(19), height - y - 1);
		int l = 0;
		for (int n = y + 1; n <= height - 1; n++) {
			g.setColor(gradient[l++]);
			g.drawLine(x + 1, n, width - 1, n);
		}

		if (selected) {
			CanvasUtils.drawOutlineBox(g, x, width, y, height);
		}

		g.setColor(CanvasUtils.getIntResource(20));

		g.setFont(Font.getFont(64, 0, 8));
		g.drawString(label, x + 6, y + 1, Graphics.TOP | Graphics.LEFT);
	}

}
