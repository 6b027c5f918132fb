package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;
import unnamed.Attribute;
import unnamed.Packet;

/** Private chat (screen 6): from the roster, with tabs, the emoticon picker (7) and the alert of another tab. */
public class ChatTest {
	private Gateway gateway;
	private Client ann;
	private Peer bob;

	@Before
	public void start() throws Throwable {
		gateway = Client.gateway();
		gateway.addVerifiedAccount("ann", "secret1", "5550001");
		gateway.addVerifiedAccount("bob", "secret2", "5550002");
		gateway.addVerifiedAccount("carol", "secret3", "5550003");
		gateway.addContact("ann", "bob");
		gateway.addContact("ann", "carol");
		bob = Peer.login(gateway, "bob", "secret2");
		ann = Client.online(gateway, "ann", "secret1");
	}

	@After
	public void stop() throws Exception {
		ann.stop();
		gateway.stop();
	}

	/** Selects a contact on the roster (10) and opens the chat with it: FIRE, then Send Message. */
	static void openChat(Client c, String name) throws Throwable {
		Object roster = c.canvasField("session");
		for (int i = 0; i < 20 && !name.equals(Client.field(Client.call(roster, "itemAt", Client.call(roster, "getSelectedIndex")), "label")); i++) {
			c.press(Emulator.DOWN);
		}
		c.press(Emulator.FIRE);
		c.press(Emulator.FIRE);
		assertEquals(6, c.screen());
	}

	/** The chat view of the current tab, its lines, and a tab's count of new lines. */
	static Object chat(Client c) throws Throwable {
		Object tabs = c.canvasField("contactList");
		return Client.call(tabs, "getChat", Client.field(tabs, "currentIndex"));
	}

	static Vector<?> lines(Client c) throws Throwable {
		return (Vector<?>) Client.field(chat(c), "lines");
	}

	static String last(Client c) throws Throwable {
		Vector<?> lines = lines(c);
		return lines.isEmpty() ? null : String.valueOf(lines.lastElement());
	}

	/** FIRE opens the message box; the text is sent with its Send command. */
	static void write(Client c, String text) throws Throwable {
		c.press(Emulator.FIRE);
		((TextBox) c.emu.current()).setString(text);
		c.command(c.text(281));
	}

	@Test
	public void chatWithTabsPickerAndAlert() throws Throwable {
		Peer carol = Peer.login(gateway, "carol", "secret3");
		openChat(ann, "bob");
		assertEquals("bob", Client.call(chat(ann), "getPeer"));

		// the emoticon picker opens from the message box and Back returns to it
		ann.press(Emulator.FIRE);
		ann.command(ann.text(154));
		assertEquals(7, ann.screen());
		ann.command(ann.text(74));
		assertTrue(ann.emu.current() instanceof TextBox);
		((TextBox) ann.emu.current()).setString("hello bob");
		ann.command(ann.text(281));
		Packet sent = bob.await(500);
		assertEquals("hello bob", sent.getString((short) 8));
		assertEquals("ann", sent.getString((short) 2));
		assertTrue(last(ann).endsWith("hello bob¤"));

		bob.send(500, 1, (byte) 1, 2, "bob", 3, (byte) 1, 4, "ann", 8, "hi ann");
		ann.emu.waitUntil(() -> {
			try {
				return last(ann).endsWith("hi ann");
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}, 5000);

		// a message from carol opens her tab without leaving bob's, and marks it
		Object tabs = ann.canvasField("contactList");
		carol.send(500, 1, (byte) 1, 2, "carol", 3, (byte) 1, 4, "ann", 8, "are you there?");
		ann.emu.waitUntil(() -> {
			try {
				return (Integer) Client.call(tabs, "findChat", 3, "carol") != -1;
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}, 5000);
		int carolTab = (Integer) Client.call(tabs, "findChat", 3, "carol");
		assertEquals("bob", Client.call(chat(ann), "getPeer"));
		assertEquals(1, Client.call(tabs, "getNewLines", carolTab));
		Object tabMenu = Client.call(tabs, "getChannelMenu");
		assertEquals("(1)", Client.call(tabMenu, "getRightTextAt", carolTab));

		// RIGHT goes to the next tab (carol's), which clears its mark
		ann.press(Emulator.RIGHT);
		assertEquals("carol", Client.call(chat(ann), "getPeer"));
		assertEquals(0, Client.call(tabs, "getNewLines", carolTab));
		assertTrue(last(ann).endsWith("are you there?"));
		carol.close();
	}

	/** A message for a tab that is not shown marks the tab bar ("*") at once, over the roster too. */
	@Test
	public void aMessageMarksTheTabBar() throws Throwable {
		openChat(ann, "bob");
		ann.press(Emulator.LEFT);
		ann.waitForScreen(10);
		int bar = (Integer) Client.field(ann.appClass("MainCanvas"), "bottomBarHeight");
		int[] before = ann.emu.pixels(bar);
		bob.send(500, 1, (byte) 1, 2, "bob", 3, (byte) 1, 4, "ann", 8, "psst");
		ann.emu.waitUntil(() -> {
			try {
				return !java.util.Arrays.equals(before, ann.emu.pixels(bar));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 5000);
		Object tabs = ann.canvasField("contactList");
		assertEquals(1, Client.call(tabs, "getNewLines", Client.call(tabs, "findChat", 3, "bob")));
	}

	@Test
	public void pushedEmoticonIsPickedIntoTheMessage() throws Throwable {
		// an emoticon pushed by the server (914: key, keywords, name, picture) joins the picker
		Packet smile = new Packet((short) 914);
		smile.addAttribute(new Attribute((short) 1, "smile"));
		smile.addAttribute(new Attribute((short) 2, ":)"));
		smile.addAttribute(new Attribute((short) 3, "Smile"));
		smile.addAttribute(new Attribute((short) 4, BrowserTest.png(12, 12, 0xffcc00)));
		assertTrue(gateway.push("ann", smile));
		Vector<?> cells = (Vector<?>) Client.field(ann.canvasField("buddyList"), "items");
		ann.emu.waitUntil(() -> !cells.isEmpty(), 5000);
		assertTrue(Client.field(cells.firstElement(), "icon") != null);
		// the same emoticon again adds no second cell (a later one is added after it)
		assertTrue(gateway.push("ann", smile));
		smile.addAttribute(new Attribute((short) 1, "wink"));
		assertTrue(gateway.push("ann", smile));
		ann.emu.waitUntil(() -> cells.size() == 2, 5000);
		assertEquals("smile", Client.field(cells.firstElement(), "url"));

		openChat(ann, "bob");
		ann.press(Emulator.FIRE);
		ann.command(ann.text(154));
		assertEquals(7, ann.screen());
		ann.command(ann.text(153));
		assertEquals("smile ", ((TextBox) ann.emu.current()).getString());
		ann.command(ann.text(281));
		assertEquals("smile", bob.await(500).getString((short) 8));
		assertTrue(last(ann).contains("\u00B1smile\u00B1"));
	}

	@Test
	public void blankMessageIsNotSent() throws Throwable {
		openChat(ann, "bob");
		write(ann, "   ");
		assertTrue(ann.emu.current() instanceof TextBox);
		assertTrue(lines(ann).isEmpty());
		((TextBox) ann.emu.current()).setString("now");
		ann.command(ann.text(281));
		assertEquals("now", bob.await(500).getString((short) 8));
	}
}
