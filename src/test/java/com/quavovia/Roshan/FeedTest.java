package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;
import unnamed.Attribute;
import unnamed.Packet;

/**
 * The friends' updates feed (screen 50), opened from the Explore menu. Updates arrive as
 * pushes 422 (f1 age in seconds, f2 kind, f3 picture URL, f4 text with links); each shows its age,
 * the friend's picture (fetched as 999) and links that open in the browser.
 */
public class FeedTest {
	private Gateway gateway;
	private Client client;
	private Peer gus;

	@Before
	public void startAndSignIn() throws Throwable {
		gateway = new Gateway(0, 0, null, null);
		gateway.start();
		gateway.addVerifiedAccount("fay", "secret6", "+15550006");
		gateway.addVerifiedAccount("gus", "secret7", "+15550007");
		gateway.addContact("fay", "gus");
		client = Client.online(gateway, "fay", "secret6");
		gus = Peer.login(gateway, "gus", "secret7");
	}

	@After
	public void stop() throws Exception {
		gus.close();
		client.stop();
		gateway.stop();
	}

	@Test
	public void updatesShowTheirAgePictureAndLinks() throws Throwable {
		client.command(client.text(191));
		client.menu(client.text(203));
		client.menu(client.text(65));
		client.waitForScreen(50);
		Object tabs = client.canvasField("contactList");
		assertEquals(client.text(65), Client.call(tabs, "getTitle", Client.field(tabs, "currentIndex")));

		// an update of two hours ago, then gus's new photo (504) as it happens
		gateway.push("fay", update(7200, "<a href=\"" + gateway.baseUrl() + "profile?u=gus\">gus</a> is back"));
		gus.request(504, 2, BrowserTest.png(16, 16, 0x00aa44));
		Object feed = client.canvasField("settingsStore");
		client.emu.waitUntil(() -> ages(feed).size() == 2, 10000);
		assertEquals(client.text(163).replace("%s", "< 1") + ":", ages(feed).get(0));
		assertEquals(client.text(165).replace("%s", "2") + ":", ages(feed).get(1));
		client.emu.waitUntil(() -> picture(gateway.baseUrl() + "avatar/gus") != null, 10000);

		// the newest update's first link, gus's profile, opens in the browser
		assertEquals(0, Client.field(feed, "selected"));
		client.press(Emulator.FIRE);
		BrowserTest.waitForPage(client, "gus");
		assertEquals(48, client.screen());
	}

	/** A friends' update as the gateway pushes it. */
	private Packet update(int age, String text) {
		Packet p = new Packet((short) 422);
		p.addAttribute(new Attribute((short) 1, age));
		p.addAttribute(new Attribute((short) 2, (byte) 1));
		p.addAttribute(new Attribute((short) 3, gateway.baseUrl() + "avatar/gus"));
		p.addAttribute(new Attribute((short) 4, text));
		return p;
	}

	/** The age labels of the feed's updates, top first. */
	private static List<String> ages(Object feed) {
		try {
			List<String> ages = new ArrayList<String>();
			// a copy (Vector.toArray holds the list's lock), as the program adds updates meanwhile
			for (Object item : new ArrayList<Object>((java.util.Vector<?>) Client.field(feed, "items"))) ages.add((String) Client.field(item, "sender"));
			return ages;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The picture the program keeps for an image URL (MainCanvas.loadImage), or null. */
	private Object picture(String url) {
		try {
			return Client.call(client.appClass("MainCanvas"), "loadImage", url, true);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
}
