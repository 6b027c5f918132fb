package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;
import unnamed.Packet;

/** Chat rooms (screen 55): the room list (713/716), entering (705), room messages, participants, kick, mute, leave, invitations. */
public class RoomTest {
	private Gateway gateway;
	private Client ann;
	private Peer bob;

	@Before
	public void start() throws Throwable {
		gateway = Client.gateway();
		gateway.addVerifiedAccount("ann", "secret1", "5550001");
		gateway.addVerifiedAccount("bob", "secret2", "5550002");
		gateway.addRoom("lobby", 25, "ann");
		gateway.addRoom("music", 1);
		bob = Peer.login(gateway, "bob", "secret2");
		ann = Client.online(gateway, "ann", "secret1");
	}

	@After
	public void stop() throws Exception {
		ann.stop();
		gateway.stop();
	}

	/** Opens the options menu of the screen (its Menu soft key) and picks an entry. */
	static void option(Client c, String label) throws Throwable {
		c.command(c.text(191));
		c.menu(label);
	}

	/** From the roster, the room list tab (55), filled by 713/716; returns its tree. */
	static Object openRoomList(Client c) throws Throwable {
		option(c, c.text(66));
		assertEquals(55, c.screen());
		Object rooms = c.canvasField("contacts");
		c.emu.waitUntil(() -> {
			try {
				return (Integer) Client.call(rooms, "size") > 2;
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}, 5000);
		return rooms;
	}

	/** Selects the room row with this label on the room list and presses FIRE (Enter Room, 705). */
	static void enter(Client c, Object rooms, String name) throws Throwable {
		for (int i = 0; i < 20 && !name.equals(Client.field(Client.call(rooms, "getItem", Client.call(rooms, "getSelectedIndex")), "label")); i++) {
			c.press(Emulator.DOWN);
		}
		c.press(Emulator.FIRE);
	}

	/** Waits for the first message (500) to the peer whose text contains part. */
	static Packet heard(Peer p, String part) throws Exception {
		for (Packet m = p.await(500); ; m = p.await(500)) {
			if (String.valueOf(m.getString((short) 8)).contains(part)) return m;
		}
	}

	interface Condition {
		boolean holds() throws Throwable;
	}

	static void waitFor(Client c, Condition condition) {
		c.emu.waitUntil(() -> {
			try {
				return condition.holds();
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}, 5000);
	}

	@Test
	public void roomListEnterTalkKickMuteLeaveAndInvite() throws Throwable {
		bob.request(705, 1, "lobby");
		Object rooms = openRoomList(ann);
		assertEquals(ann.text(135), Client.field(Client.call(rooms, "getItem", 0), "label"));
		enter(ann, rooms, "lobby");
		waitFor(ann, () -> ann.screen() == 6);
		Object tabs = ann.canvasField("contactList");
		Object room = ChatTest.chat(ann);
		assertEquals("lobby", Client.field(room, "title"));
		assertTrue((Boolean) Client.call(tabs, "isActive", Client.field(tabs, "currentIndex")));
		heard(bob, "ann has joined");

		// room messages both ways
		ChatTest.write(ann, "hi all");
		Packet line = heard(bob, "hi all");
		assertEquals("hi all", line.getString((short) 8));
		assertEquals(3, line.getByte((short) 3).byteValue());
		bob.send(500, 1, (byte) 1, 2, "bob", 3, (byte) 3, 4, "lobby", 8, "hello ann");
		waitFor(ann, () -> ChatTest.last(ann).endsWith("hello ann"));

		// participants (707/708), mute (709) and unmute (710): the options' mute entry lists them
		option(ann, ann.text(32));
		waitFor(ann, () -> ann.popup() != null && Client.field(ann.popup(), "boxWidth").equals(45));
		ann.menu("bob");
		waitFor(ann, () -> !((Vector<?>) ann.canvasField("ignoreList")).isEmpty());
		ann.press(Emulator.FIRE);
		bob.send(500, 1, (byte) 1, 2, "bob", 3, (byte) 3, 4, "lobby", 8, "can I talk?");
		assertEquals(0, bob.await(0).getType());
		option(ann, ann.text(32));
		waitFor(ann, () -> ann.popup() != null && Client.field(ann.popup(), "boxWidth").equals(45));
		ann.menu("bob");
		waitFor(ann, () -> !((Vector<?>) ann.canvasField("ignoreList")).isEmpty());
		ann.press(Emulator.FIRE);

		// kick (706): bob is told and is out of the room
		option(ann, ann.text(171));
		waitFor(ann, () -> ann.popup() != null && Client.field(ann.popup(), "boxWidth").equals(45));
		ann.menu("bob");
		heard(bob, "bob was removed");

		// leave (704): the tab closes, and the leave notice goes to the others only
		bob.request(705, 1, "lobby");
		waitFor(ann, () -> ChatTest.last(ann).contains("bob has joined"));
		option(ann, ann.text(75));
		waitFor(ann, () -> Client.call(tabs, "findChat", 4, "lobby").equals(-1));
		heard(bob, "ann has left");
		Thread.sleep(500);
		assertEquals(-1, Client.call(tabs, "findChat", 4, "lobby"));

		// an invitation (806) from bob to a room: Allow answers 807 and ann is in
		bob.request(705, 1, "jazz");
		bob.send(752, 1, "jazz", 2, "ann");
		ann.waitForScreen(53);
		assertEquals(ann.text(360), Client.field(ann.form(), "title"));
		ann.choose(ann.text(4));
		waitFor(ann, () -> (Integer) Client.call(tabs, "findChat", 4, "jazz") != -1);
		heard(bob, "ann has joined");
	}

	/** A room row's menu: Enter Room (169) opens the room's tab with no menu left over it. */
	@Test
	public void enterRoomFromTheRowsMenu() throws Throwable {
		Object rooms = openRoomList(ann);
		for (int i = 0; i < 20 && !"lobby".equals(Client.field(Client.call(rooms, "getItem", Client.call(rooms, "getSelectedIndex")), "label")); i++) {
			ann.press(Emulator.DOWN);
		}
		option(ann, ann.text(169));
		waitFor(ann, () -> ann.screen() == 6);
		assertEquals("lobby", Client.field(ChatTest.chat(ann), "title"));
		assertEquals(null, ann.popup());
	}

	/** A row removed above the selected last row leaves that row selected. */
	@Test
	public void removingARowAboveTheLastRowKeepsItSelected() throws Throwable {
		gateway.addRoom("news", 25);
		Object rooms = openRoomList(ann);
		Client.call(rooms, "selectLast");
		Object last = Client.call(rooms, "getItem", Client.call(rooms, "getSelectedIndex"));
		Client.call(rooms, "removeNode", Client.call(rooms, "getItem", 1));
		assertEquals(Client.field(last, "label"), Client.field(Client.call(rooms, "getItem", Client.call(rooms, "getSelectedIndex")), "label"));
	}

	@Test
	public void fullRoomIsRefused() throws Throwable {
		bob.request(705, 1, "music");
		Object rooms = openRoomList(ann);
		enter(ann, rooms, "music");
		waitFor(ann, () -> !((Vector<?>) ann.canvasField("ignoreList")).isEmpty());
		Object tabs = ann.canvasField("contactList");
		assertEquals(-1, Client.call(tabs, "findChat", 4, "music"));
		assertEquals(55, ann.screen());
	}
}
