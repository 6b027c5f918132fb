package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

import gateway.Gateway;

/**
 * The in-app browser (screen 48). Pages and images come from a folder the stand-in serves;
 * http:// URLs reach it through the JVM's HTTP proxy. Pages are fetched as 998, images through the
 * gateway as 922; chatapp: links are the program's own commands.
 */
public class BrowserTest {
	static final String SHOP = "http://pages.example/shop/";
	/** A link that hands its page to the phone's own browser (MainCanvas.openUrl). */
	static final String WEB = "chatapp:invokeNativeBrowser(" + SHOP + "index.html)";

	private Gateway gateway;
	private Client client;

	@Before
	public void startAndSignIn() throws Throwable {
		File pages = Files.createTempDirectory("pages").toFile();
		gateway = new Gateway(0, 0, pages, null);
		gateway.start();
		write(pages, "my/profile/index.html", "<html><head><title>Me</title></head><body>\n"
				+ "<p><a href=\"" + SHOP + "index.html\">My shop</a></p>\n"
				+ "<p><a href=\"" + SHOP + "gone.html\">My old shop</a></p>\n"
				+ "<p><a href=\"" + SHOP + "help.html\">Help</a></p>\n"
				+ "<p><a href=\"" + WEB + "\">On the web</a></p>\n</body></html>\n");
		// a page without links, whose menu leads on
		write(pages, "pages.example/shop/help.html", "<html><head><title>Help</title></head><body>\n"
				+ "<menu title=\"More\" ><menuitem label=\"Offers\" href=\"" + SHOP + "offers.html\" ></menu>\n<p>Ask us.</p>\n</body></html>\n");
		// the form posts a user name to the gateway's profile page
		write(pages, "pages.example/shop/index.html", "<html><head><title>Shop</title></head><body>\n"
				+ "<p>Welcome</p>\n<img src=\"" + SHOP + "dot.png\" width=\"8\" height=\"8\">\n"
				+ "<p>See <a href=\"offers.html\">the offers</a></p>\n"
				+ "<form action=\"" + gateway.baseUrl() + "profile\" method=\"post\">\n<input type=\"text\" name=\"u\">\n"
				+ "<input type=\"submit\" value=\"Find\">\n</form>\n</body></html>\n");
		write(pages, "pages.example/shop/offers.html", "<html><head><title>Offers</title></head><body><p>Cheap</p>\n"
				+ "<p><a href=\"chatapp:closeTab(0)\">Done</a></p></body></html>");
		Files.write(new File(pages, "pages.example/shop/dot.png").toPath(), png(8, 8, 0x3366cc));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gateway.getHttpPort()));
		gateway.addVerifiedAccount("bea", "secret2", "+15550002");
		client = Client.online(gateway, "bea", "secret2");
	}

	@After
	public void stop() throws Exception {
		client.stop();
		gateway.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void opensFollowsGoesBackAndSendsAForm() throws Throwable {
		openMyProfile();
		focusLink(client, SHOP + "index.html");
		client.press(Emulator.FIRE);
		waitForPage(client, "Shop");
		assertEquals(48, client.screen());
		client.emu.waitUntil(() -> image(client, SHOP + "dot.png") != null, 10000);

		// the form: its text field takes a name, its button posts it; then the page menu's Go Back
		focus(client, 4);
		client.press(Emulator.FIRE);
		((TextBox) client.emu.current()).setString("bea");
		client.command(client.text(88));
		focus(client, 2);
		client.press(Emulator.FIRE);
		waitForPage(client, "bea");
		assertEquals("u=bea", Client.field(current(client), "referer"));
		client.command(client.text(191));
		client.menu(client.text(244));
		waitForPage(client, "Shop");

		// a link, then an in-app command link: closeTab(0) closes the browser's tab, showing the roster
		focusLink(client, SHOP + "offers.html");
		client.press(Emulator.FIRE);
		waitForPage(client, "Offers");
		focus(client, 7);
		client.press(Emulator.FIRE);
		client.waitForScreen(10);
		assertEquals(-1, Client.call(client.canvasField("contactList"), "findTabByType", 7));
	}

	@Test
	public void aPageThatIsNotThereShowsTheErrorPage() throws Throwable {
		openMyProfile();
		focusLink(client, SHOP + "gone.html");
		client.press(Emulator.FIRE);
		waitForPage(client, client.text(120));
		assertEquals(SHOP + "gone.html", Client.field(current(client), "url"));
		assertEquals(48, client.screen());
	}

	/** On a page without links Cancel does nothing; the page menu's items (<menu>) open their pages. */
	@Test
	public void aPageMenuItemOpensItsPage() throws Throwable {
		openMyProfile();
		focusLink(client, SHOP + "help.html");
		client.press(Emulator.FIRE);
		waitForPage(client, "Help");
		client.command(client.text(29));
		assertEquals("Help", Client.field(current(client), "title"));
		assertEquals(48, client.screen());

		client.command(client.text(191));
		assertEquals("More", Client.call(client.popup(), "getTitle"));
		client.menu("Offers");
		waitForPage(client, "Offers");
		assertEquals(null, client.popup());
	}

	/** The phone's browser takes the page; as it needs no exit first, the program goes on running. */
	@Test
	public void aPageForThePhonesBrowserLeavesTheProgramRunning() throws Throwable {
		List<String> requests = new CopyOnWriteArrayList<String>();
		Message.addListener((level, title, text, cause) -> {
			if (text != null && text.contains(SHOP)) requests.add(text);
		});
		openMyProfile();
		focusLink(client, WEB);
		client.press(Emulator.FIRE);
		client.emu.waitUntil(() -> !requests.isEmpty(), 5000);
		assertTrue(client.emu.running());
		assertEquals(48, client.screen());
	}

	/** Me, then My Profile: a page of the program's own site (the gateway's web address). */
	private void openMyProfile() throws Throwable {
		client.command(client.text(191));
		client.menu(client.text(190));
		client.menu(client.text(210));
		waitForPage(client, "Me");
		assertEquals(48, client.screen());
	}

	// ---- helpers, also used by the feed and photo tests ----

	static void write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static byte[] png(int w, int h, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The browser's current page (PageLoader.current). */
	static Object current(Client c) throws Exception {
		return Client.field(c.canvasField("browser"), "current");
	}

	/** Waits until the browser shows a laid-out page with this title. */
	static void waitForPage(Client c, String title) {
		c.emu.waitUntil(() -> {
			try {
				Object page = current(c);
				return page != null && (Boolean) Client.field(page, "ready") && title.equals(Client.field(page, "title"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 10000);
	}

	/** The picture the browser has cached for an image URL, or null. */
	static Object image(Client c, String url) {
		try {
			Object cached = Client.call(c.canvasField("browser"), "findImage", url);
			return cached == null ? null : Client.field(cached, "image");
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/** Moves the page's selection with DOWN until the selected item is of this type (7 link, 4 text field, 2 button). */
	static void focus(Client c, int type) throws Throwable {
		Object browser = c.canvasField("browser");
		for (int i = 0; i < 20 && (Integer) Client.call(browser, "getFocusIndex") != type; i++) {
			c.press(Emulator.DOWN);
		}
		assertEquals(type, Client.call(browser, "getFocusIndex"));
	}

	/** Moves the page's selection with UP, then DOWN, until the selected link leads to url. */
	static void focusLink(Client c, String url) throws Throwable {
		for (int i = 0; i < 20 && !url.equals(selectedLink(c)); i++) {
			c.press(Emulator.UP);
		}
		for (int i = 0; i < 20 && !url.equals(selectedLink(c)); i++) {
			c.press(Emulator.DOWN);
		}
		assertEquals(url, selectedLink(c));
	}

	private static String selectedLink(Client c) throws Exception {
		Object page = current(c);
		int selected = (Integer) Client.field(page, "selectedIndex");
		return selected < 0 ? null : (String) Client.field(((java.util.Vector<?>) Client.field(page, "links")).get(selected), "text");
	}

}
