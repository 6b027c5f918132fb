package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

/** A form's text in the zh-CN layout (ItemMenu.wrapText), as a chosen zh-CN language shows it. */
public class ItemMenuTest {
	private final RunningApp app;

	public ItemMenuTest() throws Exception {
		app = new RunningApp();
	}

	@After
	public void stop() throws Exception {
		app.emu.stop();
	}

	/** A word wider than a line, such as a web address, is broken inside the word. */
	@Test(timeout = 20000)
	public void aWordWiderThanALineIsBrokenInside() throws Throwable {
		String text = "see http://pages.example/shop/offers-of-the-week.html";
		Font font = ((Graphics) RunningApp.get(app.canvas, "bufferGraphics")).getFont();
		Method wrap = app.type("ItemMenu").getDeclaredMethod("wrapText", String.class, Font.class, int.class);
		wrap.setAccessible(true);
		Vector<?> lines = (Vector<?>) MethodHandles.lookup().unreflect(wrap).invoke(text, font, 60);
		StringBuilder joined = new StringBuilder();
		for (Object line : lines) {
			assertTrue(line + " is too wide", font.stringWidth((String) line) <= 60);
			joined.append(line);
		}
		assertEquals(text, joined.toString());
	}
}
