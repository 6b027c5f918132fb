package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;
import unnamed.Packet;

/**
 * Contacts and groups kept on the stand-in, changed through the roster's menus: a group
 * added (408), a contact added (405) and moved into it (411), edited (407), the group renamed
 * (410), the contact deleted (406), then the group (409); a user blocked from a chat (417) and
 * unblocked on the block list page; and
 * contact requests from other users (412) accepted (413) or rejected (414).
 */
public class ContactsTest {
	Gateway gateway;
	Client client;

	@Before
	public void start() throws Throwable {
		gateway = Client.gateway();
		for (String user : new String[] {"alice", "bob", "carol"}) gateway.addVerifiedAccount(user, user + "-pw", null);
	}

	@After
	public void stop() throws Exception {
		if (client != null) client.stop();
		gateway.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void contactsAndGroupsAreAddedEditedMovedAndDeleted() throws Throwable {
		Peer alice = Peer.login(gateway, "alice", "alice-pw");
		client = RosterTest.signIn(gateway, "bob");

		// Menu, Help (128), New Group (90)
		client.command(client.text(191));
		client.menu(client.text(128));
		client.menu(client.text(90));
		type(client, "Friends");
		waitForRows(client, "8 null", "6 null", "0 Friends");

		// Menu, Help, Add / Invite (12), Add Contact (40): the form (57); alice is asked (412)
		client.command(client.text(191));
		client.menu(client.text(128));
		client.menu(client.text(12));
		client.menu(client.text(40));
		client.waitForScreen(57);
		client.fill(client.text(328), "alice");
		client.choose(client.text(10));
		waitForRows(client, "8 null", "6 null", "1 alice 1", "0 Friends");
		assertEquals("bob would like to add you as a contact.", alice.await(412).getString((short) 2));

		// FIRE on alice: Move to Group (205), Friends
		RosterTest.select(client, "alice");
		client.press(Emulator.FIRE);
		client.menu(client.text(205));
		client.menu("Friends");
		waitForRows(client, "8 null", "6 null", "0 Friends", "1 alice 1");

		// Edit Contact (107): the form (9) with her names; a new display name and a home phone
		client.press(Emulator.FIRE);
		client.menu(client.text(107));
		client.waitForScreen(9);
		assertEquals("alice", client.value(client.row(client.text(104))));
		assertEquals("alice", client.value(client.row(client.text(197))));
		client.fill(client.text(104), "Ally");
		client.fill(client.text(208), "5551234");
		client.choose(client.text(322));
		waitForRows(client, "8 null", "6 null", "0 Friends", "1 Ally 1");

		// the group's menu: Rename Group (139)
		RosterTest.select(client, "Friends");
		client.command(client.text(191));
		client.menu(client.text(139));
		type(client, "Pals");
		waitForRows(client, "8 null", "6 null", "0 Pals", "1 Ally 1");

		// FIRE on Ally, then 96: a confirmation naming her, with a note (311) on her further details; OK deletes her
		RosterTest.select(client, "Ally");
		client.press(Emulator.FIRE);
		client.menu(client.text(96));
		assertEquals(SettingsTest.dialog(client.text(96), client.text(97).replace("%s", "Ally") + client.text(311)), SettingsTest.dialog(client));
		client.press(Emulator.FIRE);
		waitForRows(client, "8 null", "6 null", "0 Pals");

		// the empty group: Delete Group (136), confirmed
		RosterTest.select(client, "Pals");
		client.command(client.text(191));
		client.menu(client.text(136));
		client.press(Emulator.FIRE);
		waitForRows(client, "8 null", "6 null");
		assertEquals(null, SettingsTest.dialog(client));

		// all of it is on the stand-in: the next login gets the same (empty) list from it
		client.restart();
		client.waitForLogin();
		assertEquals(List.of("8 null", "6 null"), RosterTest.rows(client));
	}

	/** The add-contact form's Group list: its New Group entry makes a group (408), which the list then holds, chosen. */
	@Test
	public void aGroupMadeOnTheAddContactFormIsChosenThere() throws Throwable {
		Peer bob = Peer.login(gateway, "bob", "bob-pw");
		bob.request(408, 2, "Work");
		bob.request(408, 2, "Pals");
		bob.close();
		client = RosterTest.signIn(gateway, "bob");
		client.command(client.text(191));
		client.menu(client.text(128));
		client.menu(client.text(12));
		client.menu(client.text(40));
		client.waitForScreen(57);
		int row = 0;
		while (client.type(row) != 12) row++;
		int list = row;
		client.focus(list);
		client.press(Emulator.FIRE); // opens the list
		client.press(Emulator.DOWN); // New Group
		client.press(Emulator.FIRE); // chosen: its name is asked
		type(client, "Gym");
		client.emu.waitUntil(() -> {
			try {
				return options(client, list).contains("Gym");
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}, 5000);
		assertEquals(List.of(client.text(218), client.text(90), "Gym", "Pals", "Work"), options(client, list));
		assertEquals(2, Client.field(((java.util.Vector<?>) Client.field(client.form(), "items")).get(list), "count")); // shown: Gym
		client.fill(client.text(328), "alice");
		client.choose(client.text(10));
		waitForRows(client, "8 null", "6 null", "0 Gym", "1 alice 99", "0 Pals", "0 Work");
	}

	/** The option texts of the form's drop-down list at this row. */
	static List<String> options(Client c, int row) throws Throwable {
		List<String> keys = new java.util.ArrayList<String>();
		for (Object o : (Object[]) Client.field(((java.util.Vector<?>) Client.field(c.form(), "items")).get(row), "items")) {
			keys.add((String) Client.field(o, "key"));
		}
		return keys;
	}

	@Test
	public void contactRequestsAreAcceptedOrRejected() throws Throwable {
		client = RosterTest.signIn(gateway, "bob");
		Peer alice = Peer.login(gateway, "alice", "alice-pw");
		Peer carol = Peer.login(gateway, "carol", "carol-pw");

		// alice adds bob (405): bob is asked (412, "Contact Request" 241); OK accepts (413)
		alice.request(405, 12, "bob");
		waitForDialog(client, client.text(241), "alice would like to add you as a contact.");
		client.press(Emulator.FIRE);
		waitForRows(client, "8 null", "6 null", "1 alice 1");
		assertEquals(1, (int) alice.await(404).getByte((short) 2));

		// carol's request is rejected (Cancel: 414)
		carol.request(405, 12, "bob");
		waitForDialog(client, client.text(241), "carol would like to add you as a contact.");
		client.command(client.text(29));
		client.emu.waitUntil(() -> ((java.util.Vector<?>) field(client, "alertQueue")).isEmpty(), 5000);
		assertEquals(null, SettingsTest.dialog(client));
		assertEquals(List.of("8 null", "6 null", "1 alice 1"), RosterTest.rows(client));
	}

	@Test
	public void aUserBlockedFromTheChatCannotSendUntilUnblocked() throws Throwable {
		gateway.addVerifiedAccount("dave", "dave-pw", "5550004");
		gateway.addContact("bob", "dave");
		gateway.addContact("dave", "bob");
		Peer dave = Peer.login(gateway, "dave", "dave-pw");
		client = RosterTest.signIn(gateway, "bob");
		assertEquals(1, (int) dave.await(404).getByte((short) 2));

		// FIRE on dave, Send Message (237): the chat (6); its menu: Block User (32), confirmed (417)
		RosterTest.select(client, "dave");
		client.press(Emulator.FIRE);
		client.menu(client.text(237));
		client.waitForScreen(6);
		client.command(client.text(191));
		client.menu(client.text(32));
		assertEquals(SettingsTest.dialog(client.text(32), client.text(34).replace("%s", "dave")), SettingsTest.dialog(client));
		client.press(Emulator.FIRE);

		// dave now sees bob offline (99) and his messages are refused
		assertEquals(99, (int) dave.await(404).getByte((short) 2));
		Packet refused = dave.request(500, 1, (byte) 1, 2, "dave", 3, (byte) 1, 4, "bob", 6, (short) 1, 8, "hello");
		assertEquals("bob does not accept your messages.", refused.getString((short) 2));

		// LEFT: the roster; Menu, Settings (6), Privacy (235), Blocked Users (187): the gateway's page for bob (its
		// web address reached through the proxy) lists dave; his Unblock link unblocks him
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gateway.getHttpPort()));
		client.press(Emulator.LEFT);
		client.waitForScreen(10);
		client.command(client.text(191));
		client.menu(client.text(6));
		client.menu(client.text(235));
		client.menu(client.text(187));
		BrowserTest.waitForPage(client, "Blocked Users");
		BrowserTest.focusLink(client, gateway.baseUrl() + "my/blocklist/?unblock=dave");
		client.press(Emulator.FIRE);
		assertEquals(1, (int) dave.await(404).getByte((short) 2));
		assertEquals(null, dave.request(500, 1, (byte) 1, 2, "dave", 3, (byte) 1, 4, "bob", 6, (short) 1, 8, "again").getString((short) 2));
		client.emu.waitUntil(() -> {
			try {
				return String.valueOf(Client.field(client.appClass("unnamed.ChatState"), "pageTokens")).contains("nobody.");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 10000);
		Object tabs = client.canvasField("contactList");
		client.emu.waitUntil(() -> {
			try {
				Object chat = Client.call(tabs, "getChat", Client.call(tabs, "findChat", 3, "dave"));
				return String.valueOf(Client.field(chat, "lines")).contains("again");
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}, 5000);
	}

	@Test
	public void emptyNamesUnknownUsersAndNonEmptyGroupsAreRefused() throws Throwable {
		RosterTest.friendsAndCarol(gateway);
		client = RosterTest.signIn(gateway, "bob");
		List<String> rows = RosterTest.rows(client);

		// an empty group name keeps the box open and sends nothing
		client.command(client.text(191));
		client.menu(client.text(128));
		client.menu(client.text(90));
		type(client, "");
		assertTrue(client.emu.current() instanceof TextBox);
		client.command(client.text(29));

		// the add-contact form without a user name, then with one nobody has
		client.command(client.text(191));
		client.menu(client.text(128));
		client.menu(client.text(12));
		client.menu(client.text(40));
		client.choose(client.text(10));
		assertEquals(SettingsTest.dialog(client.text(120), client.text(167).replace("%s", client.text(328))), SettingsTest.dialog(client));
		client.press(Emulator.FIRE);
		client.fill(client.text(328), "nobody");
		client.choose(client.text(10));
		waitForDialog(client, client.text(120), "There is no user named nobody.");
		client.press(Emulator.FIRE);
		client.command(client.text(29));
		client.waitForScreen(10);

		// a group with a contact in it is not deleted
		RosterTest.select(client, "Friends");
		client.command(client.text(191));
		client.menu(client.text(136));
		assertEquals(SettingsTest.dialog(client.text(337), client.text(137)), SettingsTest.dialog(client));
		client.press(Emulator.FIRE);
		assertEquals(rows, RosterTest.rows(client));
	}

	static Object field(Client c, String name) {
		try {
			return Client.field(c.canvasField("dispatcher"), name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void waitForDialog(Client c, String title, String text) {
		c.emu.waitUntil(() -> SettingsTest.dialog(title, text).equals(SettingsTest.dialog(c)), 5000);
	}

	static void type(Client c, String text) throws Throwable {
		((TextBox) c.emu.current()).setString(text);
		c.command(c.text(88));
	}

	static void waitForRows(Client c, String... rows) {
		c.emu.waitUntil(() -> List.of(rows).equals(RosterTest.rowsNow(c)), 5000);
	}
}
