package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;
import unnamed.Attribute;
import unnamed.Packet;

/**
 * The user's presence (menu 9, request 600) and status message (the self row's text
 * box, request 601) as another logged-in user (alice, a raw socket client) sees them (404, 421),
 * and alice's own changes pushed to the program's list (404, 421).
 */
public class PresenceTest {
	Gateway gateway;
	Client client;
	Peer alice;

	@Before
	public void start() throws Throwable {
		gateway = Client.gateway();
		gateway.addVerifiedAccount("alice", "alice-pw", null);
		gateway.addVerifiedAccount("bob", "bob-pw", null);
		gateway.addContact("alice", "bob");
		gateway.addContact("bob", "alice");
		alice = Peer.login(gateway, "alice", "alice-pw");
		client = RosterTest.signIn(gateway, "bob");
		alice.await(404);
	}

	@After
	public void stop() throws Exception {
		client.stop();
		gateway.stop();
	}

	@Test
	public void presenceAndStatusAreSeenByTheOtherUser() throws Throwable {
		// Menu, Me (190), Set Presence (287): the presence menu (9); Busy is 4
		client.command(client.text(191));
		client.menu(client.text(190));
		client.menu(client.text(287));
		SettingsTest.waitForPopup(client, 9);
		client.menu(client.text(28));
		assertEquals(4, (int) alice.await(404).getByte((short) 2));
		assertEquals(4, client.canvasField("lastMessageId"));

		// FIRE on the self row opens the status text box; OK sends it
		client.press(Emulator.FIRE);
		((TextBox) client.emu.current()).setString("At the beach");
		client.command(client.text(88));
		assertEquals("At the beach", alice.await(421).getString((short) 2));
		assertEquals("At the beach", Client.call(client.canvasField("settings"), "getString", (short) 4));

		// alice goes away and changes her status: bob's list shows both
		alice.request(600, 1, (byte) 3);
		alice.request(601, 1, "Back soon");
		client.emu.waitUntil(() -> RosterTest.rowsNow(client).contains("1 alice 3 Back soon"), 5000);

		// the "more" row (row 1) counts bob's own updates (203 f14, then push 503) and opens his page (f13)
		assertEquals(1, client.canvasField("moreCount"));
		client.press(Emulator.DOWN);
		client.press(Emulator.FIRE);
		BrowserTest.waitForPage(client, "bob");

		// the next start shows his status message again (603)
		client.restart();
		client.waitForLogin();
		client.emu.waitUntil(() -> {
			try {
				return "At the beach".equals(Client.call(client.canvasField("settings"), "getString", (short) 4));
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}, 5000);
		assertEquals(1, client.canvasField("moreCount"));
	}

	@Test
	public void pushesForSomeoneNotOnTheListChangeNothing() throws Throwable {
		List<String> rows = RosterTest.rows(client);
		gateway.push("bob", packet(404, 1, 999, 2, (byte) 3));
		gateway.push("bob", packet(421, 1, 999, 2, "Elsewhere"));
		alice.request(600, 1, (byte) 4);
		client.emu.waitUntil(() -> RosterTest.rowsNow(client).contains("1 alice 4"), 5000);
		rows.set(rows.indexOf("1 alice 1"), "1 alice 4");
		assertEquals(rows, RosterTest.rows(client));
	}

	/** A push: (field id, value) pairs of Integer, Byte or String. */
	static Packet packet(int type, Object... fields) {
		Packet p = new Packet((short) type);
		for (int i = 0; i < fields.length; i += 2) {
			short id = (short) ((Integer) fields[i]).intValue();
			Object v = fields[i + 1];
			p.addAttribute(v instanceof String ? new Attribute(id, (String) v)
					: v instanceof Byte ? new Attribute(id, ((Byte) v).byteValue()) : new Attribute(id, ((Integer) v).intValue()));
		}
		return p;
	}
}
