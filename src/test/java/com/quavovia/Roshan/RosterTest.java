package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;

/**
 * The contact list (screen 10) as the stand-in sends it (400: 420, 401 groups, 402
 * contacts, 403) or, with the list version unchanged, from the client's own stores (419); presence
 * icons, a group collapsed and expanded with FIRE, paging with 9 and 3, and the rolling status
 * line of the selected contact (KeepAliveTask). bob owns the list; alice and carol are others.
 */
public class RosterTest {
	static final String LONG_STATUS = "Out walking the dog along the river until the sun goes down, back later tonight";

	Gateway gateway;
	Client client;

	@Before
	public void start() throws Exception {
		gateway = Client.gateway();
		for (String user : new String[] {"alice", "bob", "carol"}) gateway.addVerifiedAccount(user, user + "-pw", null);
	}

	@After
	public void stop() throws Exception {
		if (client != null) client.stop();
		gateway.stop();
	}

	/** bob's list on the stand-in: group Friends with alice in it, carol outside any group. */
	static void friendsAndCarol(Gateway g) throws Exception {
		Peer bob = Peer.login(g, "bob", "bob-pw");
		int friends = bob.request(408, 2, "Friends").getInteger((short) 1);
		int alice = bob.request(405, 12, "alice").getInteger((short) 1);
		bob.request(411, 1, alice, 2, friends);
		bob.request(405, 12, "carol");
		bob.close();
	}

	/** Starts the program and signs in through its screens, up to the loaded list. */
	static Client signIn(Gateway g, String user) throws Throwable {
		Client c = Client.start(g);
		c.connect(false);
		c.signIn(user, user + "-pw");
		return c;
	}

	@Test
	public void theListComesFromTheServerThenFromTheCache() throws Throwable {
		friendsAndCarol(gateway);
		Peer alice = Peer.login(gateway, "alice", "alice-pw");
		alice.request(601, 1, LONG_STATUS);
		client = signIn(gateway, "bob");
		// the self row, the "more" row, then carol (offline: 99), group Friends and alice (online: 1)
		List<String> expected = List.of("8 null", "6 null", "1 carol 99", "0 Friends", "1 alice 1 " + LONG_STATUS);
		assertEquals(expected, rows(client));
		// the icon drawn for each (the sprite index ContactList draws): online 8, offline 11
		assertEquals(8, icon(client, 4));
		assertEquals(11, icon(client, 2));

		// the selected contact's long status rolls (UP from the top wraps to the last row, alice)
		client.press(Emulator.UP);
		assertEquals("alice", Client.field(selectedRow(client), "label"));
		client.emu.waitUntil(() -> marqueeOffset(client) > 3, 10000);

		// FIRE on the group hides alice (DOWN then wraps to the top)
		client.press(Emulator.UP);
		assertEquals("Friends", Client.field(selectedRow(client), "content"));
		client.press(Emulator.FIRE);
		assertEquals(true, Client.field(selectedRow(client), "checked"));
		client.press(Emulator.DOWN);
		assertEquals(0, selectedIndex(client));
		// the group's own menu (titled with its name) offers to show her again (123)
		for (int i = 0; i < 3; i++) client.press(Emulator.DOWN);
		client.command(client.text(191));
		assertEquals("Friends", Client.call(client.popup(), "getTitle"));
		client.menu(client.text(123));
		client.press(Emulator.DOWN);
		assertEquals("alice", Client.field(selectedRow(client), "label"));

		// the list version is unchanged: the next start asks only for changes (419) and shows the stored list
		client.restart();
		client.waitForLogin();
		assertEquals(419, (int) (Short) Client.call(Client.field(client.canvasField("dispatcher"), "currentRequest"), "getType"));
		client.emu.waitUntil(() -> expected.equals(rowsNow(client)), 5000);
	}

	@Test
	public void nineAndThreePageThroughALongListButThreeAtTheTopStays() throws Throwable {
		for (int i = 1; i <= 20; i++) {
			gateway.addVerifiedAccount("user" + i, "pw", null);
			gateway.addContact("bob", "user" + i);
		}
		client = signIn(gateway, "bob");
		assertEquals(22, rows(client).size());
		client.press('3');
		assertEquals(0, selectedIndex(client));
		client.press('9');
		int bottom = selectedIndex(client);
		assertTrue(bottom > 2 && bottom < 21);
		client.press('9');
		int nextBottom = selectedIndex(client);
		assertTrue(nextBottom > bottom);
		client.press('3');
		client.press('3');
		assertTrue(selectedIndex(client) < nextBottom);
		client.press('1');
		assertEquals(0, selectedIndex(client));
		client.press('7');
		assertEquals(21, selectedIndex(client));
	}

	// ---- the list (MainCanvas.session, a ContactList) ----

	/** Each row: its type, then a group's name, or a contact's name, presence and status text. */
	static List<String> rows(Client c) throws Throwable {
		c.emu.settle();
		Object session = c.canvasField("session");
		List<String> rows = new ArrayList<String>();
		int n = (Integer) Client.call(session, "getItemCount");
		for (int i = 0; i < n; i++) {
			Object e = Client.call(session, "itemAt", i);
			int type = (Integer) Client.field(e, "type");
			Object alias = Client.field(e, "alias");
			rows.add(type + " " + (type == 1 ? Client.field(e, "label") + " " + Client.field(e, "kind") + (alias == null ? "" : " " + alias)
					: Client.field(e, "content")));
		}
		return rows;
	}

	static List<String> rowsNow(Client c) {
		try {
			return rows(c);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	static int selectedIndex(Client c) throws Throwable {
		c.emu.settle();
		return (Integer) Client.call(c.canvasField("session"), "getSelectedIndex");
	}

	static Object selectedRow(Client c) throws Throwable {
		return Client.call(c.canvasField("session"), "itemAt", selectedIndex(c));
	}

	/** Moves the selection (DOWN) to the contact or group with this name. */
	static void select(Client c, String name) throws Throwable {
		for (int i = 0; i < 40; i++) {
			Object row = selectedRow(c);
			if (name.equals(Client.field(row, (Integer) Client.field(row, "type") == 0 ? "content" : "label"))) return;
			c.press(Emulator.DOWN);
		}
		throw new AssertionError("no row " + name + " in " + rows(c));
	}

	static int icon(Client c, int row) throws Throwable {
		return (Byte) Client.field(Client.call(c.canvasField("session"), "itemAt", row), "width");
	}

	static int marqueeOffset(Client c) {
		try {
			return (Integer) Client.field(c.appClass("unnamed.ContactList"), "marqueeOffset");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
