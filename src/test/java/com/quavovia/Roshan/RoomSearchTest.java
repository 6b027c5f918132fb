package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;

/**
 * Search Room and Create Room on the room list's Menu (screen 55): pages of the gateway's site in
 * the in-app browser, whose chatapp:joinChatroom links enter a room (705).
 */
public class RoomSearchTest {
	private Gateway gateway;
	private Client ann;

	@Before
	public void start() throws Throwable {
		gateway = Client.gateway();
		gateway.addVerifiedAccount("ann", "secret1", "5550001");
		gateway.addRoom("lobby", 25);
		for (int i = 1; i <= 12; i++) gateway.addRoom("room" + (i < 10 ? "0" : "") + i, 25);
		// the site's pages (the gateway's web address by name) come from the stand-in through the proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gateway.getHttpPort()));
		ann = Client.online(gateway, "ann", "secret1");
		RoomTest.openRoomList(ann);
	}

	@After
	public void stop() throws Exception {
		ann.stop();
		gateway.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void searchesPagesAndJoins() throws Throwable {
		RoomTest.option(ann, ann.text(270));
		BrowserTest.waitForPage(ann, "Search Room");
		String site = ((String) Client.field(BrowserTest.current(ann), "url")).replace("?v=midlet", "");
		assertTrue(links().contains("chatapp:joinChatroom(lobby)"));

		// q=room finds twelve: ten on the first page, the other two behind Next
		type("room");
		BrowserTest.focus(ann, 2);
		ann.press(Emulator.FIRE);
		waitForUrl(site + "?q=room");
		assertEquals(10, links().stream().filter(l -> l != null && l.startsWith("chatapp:joinChatroom(room")).count());
		BrowserTest.focusLink(ann, site + "?q=room&p=2");
		ann.press(Emulator.FIRE);
		waitForUrl(site + "?q=room&p=2");
		assertTrue(links().contains(site + "?q=room&p=1"));

		BrowserTest.focusLink(ann, "chatapp:joinChatroom(room12)");
		ann.press(Emulator.FIRE);
		RoomTest.waitFor(ann, () -> ann.screen() == 6);
		assertEquals("room12", Client.field(ChatTest.chat(ann), "title"));

		// the room's own menu searches too
		RoomTest.option(ann, ann.text(270));
		waitForUrl(site + "?v=midlet");
	}

	@Test
	public void createsARoomAndRefusesATakenName() throws Throwable {
		RoomTest.option(ann, ann.text(91));
		BrowserTest.waitForPage(ann, "Create Room");
		type("lobby");
		BrowserTest.focus(ann, 2);
		ann.press(Emulator.FIRE);
		RoomTest.waitFor(ann, () -> text().contains("taken"));

		type("attic");
		BrowserTest.focus(ann, 2);
		ann.press(Emulator.FIRE);
		RoomTest.waitFor(ann, () -> links().contains("chatapp:joinChatroom(attic)"));
		BrowserTest.focusLink(ann, "chatapp:joinChatroom(attic)");
		ann.press(Emulator.FIRE);
		RoomTest.waitFor(ann, () -> ann.screen() == 6);
		assertEquals("attic", Client.field(ChatTest.chat(ann), "title"));
	}

	/** Selects the page's text field, opens it and enters value. */
	private void type(String value) throws Throwable {
		BrowserTest.focus(ann, 4);
		ann.press(Emulator.FIRE);
		((TextBox) ann.emu.current()).setString(value);
		ann.command(ann.text(88));
	}

	private void waitForUrl(String url) throws Exception {
		RoomTest.waitFor(ann, () -> {
			Object page = BrowserTest.current(ann);
			return page != null && (Boolean) Client.field(page, "ready") && url.equals(Client.field(page, "url"));
		});
	}

	/** The targets of the page's links (null for form fields). */
	private Vector<String> links() throws Exception {
		Vector<String> targets = new Vector<String>();
		for (Object link : new Vector<Object>((Vector<?>) Client.field(BrowserTest.current(ann), "links"))) targets.add((String) Client.field(link, "text"));
		return targets;
	}

	/** The page's words. */
	private String text() throws Exception {
		StringBuilder b = new StringBuilder();
		// copies (the Vector constructor holds the list's lock), as the program may still lay the page out
		for (Object item : new Vector<Object>((Vector<?>) Client.field(BrowserTest.current(ann), "items"))) {
			Object segment = Client.field(item, "segment");
			if (segment != null) b.append(Client.field(segment, "text")).append(' ');
		}
		return b.toString();
	}
}
