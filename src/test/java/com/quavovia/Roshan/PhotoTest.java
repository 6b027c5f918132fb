/*
 * Starts a gateway with a temporary page folder and two accounts, signs the program in as dan with
 * a picture written into its emulator folder, and logs eve in on a raw socket. Each test drives
 * the program's menus by text id, then checks what eve or the gateway's web pages received. The
 * helpers read the program's fields by reflection. openChatWithPeer has eve write first so a chat
 * tab exists, and pickFile walks the file picker by moving its cursor until the wanted entry is
 * under it.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;
import unnamed.Packet;

/**
 * Photos. A picture chosen with the file picker (screen 47, over file:/// whose root "c/"
 * is the emulator's folder) is sent in a chat (500, effect 2) or uploaded as the display picture
 * (504, whose answer is the URL of the picture's page, opened in the browser). The emulator has
 * no camera, so the camera form (45) ends in the program's own message.
 */
public class PhotoTest {
	private Gateway gateway;
	private Client client;
	private Peer peer;
	/**
	 * A 12 by 10 PNG written to c/beach.png; bytes fetched back from the gateway must equal it.
	 */
	private byte[] picture;

	@Before
	public void startAndSignIn() throws Throwable {
		gateway = new Gateway(0, 0, Files.createTempDirectory("pages").toFile(), null);
		gateway.start();
		gateway.addVerifiedAccount("dan", "secret4", "+15550004");
		gateway.addVerifiedAccount("eve", "secret5", "+15550005");
		client = Client.start(gateway);
		picture = BrowserTest.png(12, 10, 0xcc3300);
		Files.write(new File(client.emu.files(), "c/beach.png").toPath(), picture);
		client.goOnline("dan", "secret4");
		peer = Peer.login(gateway, "eve", "secret5");
	}

	@After
	public void stop() throws Exception {
		// The camera test sets these JVM-wide properties, so they are cleared to keep them out of
		// later tests.
		System.clearProperty("microedition.media.version");
		System.clearProperty("supports.video.capture");
		peer.close();
		client.stop();
		gateway.stop();
	}

	@Test
	public void aPictureFromTheFilePickerIsSentInAChat() throws Throwable {
		openChatWithPeer();
		client.command(client.text(191));
		client.menu(client.text(292));
		client.menu(client.text(129));
		pickFile("c/", "beach.png");
		client.command(client.text(88));
		client.waitForScreen(6);

		Packet message = peer.await(500);
		assertEquals("dan", message.getString((short) 2));
		assertEquals(2, message.getShort((short) 6).intValue());
		String page = message.getString((short) 8);
		// Field 8 is the photo page URL; the part after "?n=" names the stored file, so
		// ...photo?n=abc maps to photos/abc, three characters past the index of "?n=".
		assertTrue(page, page.startsWith(gateway.baseUrl() + "photo?n="));
		assertArrayEquals(picture, fetch(gateway.baseUrl() + "photos/" + page.substring(page.indexOf("?n=") + 3)));
	}

	@Test
	public void anUploadedPictureOpensItsPage() throws Throwable {
		client.command(client.text(191));
		client.menu(client.text(190));
		client.menu(client.text(55));
		client.menu(client.text(129));
		pickFile("c/", "beach.png");
		client.command(client.text(88));
		BrowserTest.waitForPage(client, "Photo");
		assertEquals(48, client.screen());
		String url = (String) Client.field(BrowserTest.current(client), "url");
		assertTrue(url, url.startsWith(gateway.baseUrl() + "photo?n="));
		String image = gateway.baseUrl() + "photos/" + url.substring(url.indexOf("?n=") + 3);
		// The page's image loads in the background, so the test waits for it before comparing
		// bytes.
		client.emu.waitUntil(() -> BrowserTest.image(client, image) != null, 10000);
		assertArrayEquals(picture, fetch(image));
	}

	@Test
	public void withoutACameraTheProgramSaysSo() throws Throwable {
		// a phone that reports video capture, whose camera can't be opened
		System.setProperty("microedition.media.version", "1.1");
		System.setProperty("supports.video.capture", "true");
		openChatWithPeer();
		client.command(client.text(191));
		client.menu(client.text(292));
		client.menu(client.text(130));
		// Spaces are stripped on both sides so wrapping of the message cannot break the
		// comparison.
		assertEquals(client.text(318).replace(" ", ""), client.message().replace(" ", ""));
		assertEquals(6, client.screen());
		assertTrue(client.emu.current() == client.canvas());
	}

	private void openChatWithPeer() throws Throwable {
		// Eve's 500 to dan with "hello" makes the program open a chat; findChat(3, "eve") turns
		// non-negative once the tab exists.
		peer.send(500, 1, (byte) 1, 3, (byte) 1, 4, "dan", 8, "hello");
		client.emu.waitUntil(() -> {
			try {
				return (Integer) Client.call(client.canvasField("contactList"), "findChat", 3, "eve") >= 0;
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}, 10000);
		// RIGHT goes from the roster to the next tab, the chat
		client.press(Emulator.RIGHT);
		client.waitForScreen(6);
		Object tabs = client.canvasField("contactList");
		// Confirms the tab at currentIndex is the chat with eve.
		assertEquals("eve", Client.call(Client.call(tabs, "getChat", Client.field(tabs, "currentIndex")), "getPeer"));
	}

	/** On the file picker (47): opens the folder, then marks and opens the picture (OK each). */
	private void pickFile(String folder, String name) throws Throwable {
		client.waitForScreen(47);
		Object panel = client.canvasField("chatPanel");
		// Each DOWN loop only ends once the entry is under the cursor, so the wait for the entry
		// to be listed must come first.
		client.emu.waitUntil(() -> entries(panel).contains(folder), 5000);
		while (!entries(panel).get((Integer) field(panel, "cursor")).equals(folder)) client.press(Emulator.DOWN);
		client.command(client.text(88));
		client.emu.waitUntil(() -> entries(panel).contains(name), 5000);
		while (!entries(panel).get((Integer) field(panel, "cursor")).equals(name)) client.press(Emulator.DOWN);
		client.command(client.text(88));
		// The pick is complete when the panel's imageData field is set.
		client.emu.waitUntil(() -> field(panel, "imageData") != null, 5000);
	}

	private static java.util.List<?> entries(Object panel) {
		return (java.util.List<?>) field(panel, "entries");
	}

	/**
	 * Wraps reflection's checked exceptions so the helper can be called inside waitUntil lambdas.
	 */
	private static Object field(Object o, String name) {
		try {
			return Client.field(o, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the whole response body from the gateway's HTTP server.
	 */
	private static byte[] fetch(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
