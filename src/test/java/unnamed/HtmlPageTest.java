package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A page laid out by the browser as it arrives (PageLoader.loadPageData), then the keys' actions on
 * it: moving the selection (scrollDown/scrollUp) and activating it (getCurrentLinks, as the canvas
 * does on the select key). The focused item's type reads 4 for a text field, 2 for a button and 7
 * for a link.
 */
public class HtmlPageTest {
	private static final String URL = "http://pages.example/shop/index.html";
	private static final String PAGE = "<html>\n<head>\n<title>Shop</title>\n</head>\n<body>\n"
			+ "<form action=\"search\" method=\"get\">\n<p>Find:</p>\n"
			+ "<input type=\"text\" name=\"q\">\n<input type=\"submit\" value=\"Go\">\n</form>\n"
			+ "<p>Or see <a href=\"offers.html\">today's offers</a></p>\n</body>\n</html>\n";

	private RunningApp app;
	private Object browser;

	@Before
	public void loadPage() throws Exception {
		app = new RunningApp();
		browser = RunningApp.get(app.canvas, "browser");
		// the page the browser has asked for, whose reply now arrives
		browser.getClass().getField("current").set(browser, app.make("HtmlPage", app.canvas, browser, URL, null));
		app.call(browser, "loadPageData", URL, null, PAGE.getBytes("UTF-8"), 60000L);
		assertEquals("Shop", app.call(browser, "getCurrentUrl"));
		assertEquals(4, app.call(browser, "getFocusIndex"));
	}

	@After
	public void stop() throws Exception {
		app.emu.stop();
	}

	@Test
	public void theSelectedLinkGivesItsAddress() throws Exception {
		app.call(browser, "scrollDown");
		assertEquals(2, app.call(browser, "getFocusIndex"));
		app.call(browser, "scrollDown");
		assertEquals(7, app.call(browser, "getFocusIndex"));
		assertArrayEquals(new String[] {"0", "http://pages.example/shop/offers.html", null},
				(String[]) app.call(browser, "getCurrentLinks"));

		app.call(browser, "scrollUp");
		assertEquals(2, app.call(browser, "getFocusIndex"));
	}

	@Test
	public void theSubmitButtonGivesTheFormAddressWithTheTypedValue() throws Exception {
		// the text field opens a text box; its OK hands the text back to the page
		app.call(browser, "getCurrentLinks");
		TextBox box = (TextBox) app.emu.current();
		box.setString("red shoes");
		app.emu.command((String) app.call("com.quavovia.Roshan.CanvasUtils", "getStringResource", 0x58));
		assertSame(app.canvas, app.emu.current());

		app.call(browser, "scrollDown");
		assertEquals(2, app.call(browser, "getFocusIndex"));
		assertArrayEquals(new String[] {"1", "http://pages.example/shop/search?q=red%20shoes", null},
				(String[]) app.call(browser, "getCurrentLinks"));
	}
}
