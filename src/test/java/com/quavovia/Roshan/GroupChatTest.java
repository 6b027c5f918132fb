/*
 * Drives ann's emulated client against a local gateway, with bob and carol as protocol-level Peer
 * connections, to check group chat. The setup gives ann bob and carol as contacts. Each test calls
 * signIn before anything else, so stop() can rely on ann being set. One test builds a room from a
 * private chat, talks, lists its members and leaves it; the other checks that nothing is created
 * when no contact is online.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;
import unnamed.Packet;

/** Group chat: started from a private chat with a contact (751), its members (754/755), leaving it (753). */
public class GroupChatTest {
	private Gateway gateway;
	private Client ann;

	@Before
	public void start() throws Throwable {
		gateway = Client.gateway();
		gateway.addVerifiedAccount("ann", "secret1", "5550001");
		gateway.addVerifiedAccount("bob", "secret2", "5550002");
		gateway.addVerifiedAccount("carol", "secret3", "5550003");
		gateway.addContact("ann", "bob");
		gateway.addContact("ann", "carol");
	}

	@After
	public void stop() throws Exception {
		ann.stop();
		gateway.stop();
	}

	private void signIn() throws Throwable {
		ann = Client.online(gateway, "ann", "secret1");
	}

	@Test
	public void startTalkMembersAndLeave() throws Throwable {
		Peer bob = Peer.login(gateway, "bob", "secret2");
		Peer carol = Peer.login(gateway, "carol", "secret3");
		signIn();
		ChatTest.openChat(ann, "bob");
		RoomTest.option(ann, ann.text(16));
		ann.menu("carol");
		// The invite (806) carries the room name in field 2, the same for both peers; each then
		// answers with 807, sending that name and byte 1, before ann's tab for the room is looked
		// for.
		Packet invite = bob.await(806);
		String name = invite.getString((short) 2);
		assertEquals(name, carol.await(806).getString((short) 2));
		bob.request(807, 1, name, 2, (byte) 1);
		carol.request(807, 1, name, 2, (byte) 1);
		Object tabs = ann.canvasField("contactList");
		// findChat returns -1 for a type-5 chat with this name until the room's tab exists, so it
		// is polled before the index is read.
		RoomTest.waitFor(ann, () -> (Integer) Client.call(tabs, "findChat", 5, name) != -1);
		int tab = (Integer) Client.call(tabs, "findChat", 5, name);
		assertTrue((Boolean) Client.call(tabs, "isActive", tab));

		ann.press(Emulator.RIGHT);
		assertEquals(name, Client.field(ChatTest.chat(ann), "title"));
		ChatTest.write(ann, "hi both");
		Packet line = RoomTest.heard(bob, "hi both");
		assertEquals(2, line.getByte((short) 3).byteValue());
		RoomTest.heard(carol, "hi both");

		// the members (754/755), listed by an entry of the options that acts on one of them
		RoomTest.option(ann, ann.text(330));
		// The options popup is already open here, so the wait asks for the popup with boxWidth 45,
		// the member list; the no-contact case shows one of width 29.
		RoomTest.waitFor(ann, () -> ann.popup() != null && Client.field(ann.popup(), "boxWidth").equals(45));
		Vector<String> members = new Vector<String>();
		for (int i = 0; i < (Integer) Client.call(ann.popup(), "getCount"); i++) {
			members.add((String) Client.call(ann.popup(), "getLabelAt", i));
		}
		assertTrue(members.toString(), members.contains("bob") && members.contains("carol") && members.contains("ann"));
		ann.command(ann.text(29));
		ann.command(ann.text(29));

		// leaving (753) closes the tab and the others are told
		RoomTest.option(ann, ann.text(75));
		assertEquals(-1, Client.call(tabs, "findChat", 5, name));
		RoomTest.heard(bob, "ann has left");
	}

	@Test
	public void noContactOnlineStartsNothing() throws Throwable {
		signIn();
		ChatTest.openChat(ann, "bob");
		RoomTest.option(ann, ann.text(16));
		// With nobody but ann online, the invite option leaves ignoreList non-empty, shows the
		// width-29 popup and opens no tab of type 5.
		assertTrue(!((Vector<?>) ann.canvasField("ignoreList")).isEmpty());
		assertEquals(29, Client.field(ann.popup(), "boxWidth"));
		assertEquals(-1, Client.call(ann.canvasField("contactList"), "findTabByType", 5));
	}
}
