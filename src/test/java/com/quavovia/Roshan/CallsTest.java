package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import gateway.Gateway;
import unnamed.Packet;

/**
 * Calls and SMS from a contact's menu: entry 41 opens the call form (17) with the contact's and the
 * user's own numbers; Call now keeps them in stores 27/28 and sends 800 (with Call-through checked
 * the gateway answers 804 and the number goes to the phone as a tel: request, otherwise it asks
 * and calls back); entry 299 writes an SMS, sent as message 500 of type 2.
 */
public class CallsTest {
	private Gateway gateway;
	private Client c;
	/** What the program asked the device to handle (MicroEmulator's headless platformRequest reports it). */
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	@Before
	public void start() throws Throwable {
		Message.addListener((level, title, text, cause) -> {
			if (text != null && text.contains("tel:")) requests.add(text.substring(text.indexOf("tel:")));
		});
		gateway = Client.gateway();
		gateway.addVerifiedAccount("alice", "pw1234", "+15550009");
		gateway.addVerifiedAccount("bob", "pw1234", "+15550010");
		gateway.addContact("alice", "bob");
		c = Client.online(gateway, "alice", "pw1234");
	}

	@After
	public void stop() throws Exception {
		c.stop();
		gateway.stop();
	}

	/** Selects bob in the roster and picks an entry of his menu. */
	private void bobMenu(int entry) throws Throwable {
		Object session = c.canvasField("session");
		for (int i = 0; i < 10 && !"bob".equals(Client.field(Client.call(session, "itemAt", Client.call(session, "getSelectedIndex")), "label")); i++) {
			c.press(Emulator.DOWN);
		}
		c.command(c.text(191));
		c.menu(c.text(entry));
	}

	/** Waits for a message and answers it with the command of this label. */
	private String answer(int label) throws Throwable {
		c.emu.waitUntil(() -> {
			try {
				return c.message() != null && c.commands().contains(c.text(label));
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}, 5000);
		String text = c.message().replaceAll("\\s+", " ");
		c.command(c.text(label));
		return text;
	}

	private void type(String text) throws Throwable {
		c.emu.waitUntil(() -> c.emu.current() instanceof TextBox, 5000);
		((TextBox) c.emu.current()).setString(text);
		c.command(c.text(88));
	}

	@Test
	public void callThroughGoesToThePhoneAndKeepsTheNumbers() throws Throwable {
		bobMenu(41);
		c.waitForScreen(17);
		assertEquals("+15550010", c.value(c.row(c.text(200))));
		assertTrue(c.checked(c.row(c.text(46)))); // Call-through, as setting 15 starts
		c.choose(c.text(47)); // Call now: 800, answered with 804
		answer(88);
		c.emu.waitUntil(() -> !requests.isEmpty(), 5000);
		assertEquals("tel:+15550010", requests.get(0));

		// the form stays; its numbers are offered as recent ones (store 27 for the destination)
		c.waitForScreen(17);
		c.choose(c.text(200));
		c.menu(c.text(243));
		Object recent = c.popup();
		assertEquals(c.text(243), Client.field(recent, "title"));
		assertEquals("+15550010", Client.call(recent, "getLabelAt", 0));
	}

	@Test
	public void callBackIsAskedFirstAndSmsIsSent() throws Throwable {
		Peer bob = Peer.login(gateway, "bob", "pw1234");
		bobMenu(41);
		c.waitForScreen(17);
		c.choose(c.text(46)); // no Call-through: a call back
		assertFalse(c.checked(c.row(c.text(46))));
		c.choose(c.text(47)); // 800, the gateway asks first
		assertTrue(answer(88).contains("bob"));
		assertTrue(answer(88).contains("calling you back")); // 800 again: the call back
		assertTrue(bob.await(902).getString((short) 1).contains("alice"));
		assertTrue(requests.isEmpty());

		bobMenu(299); // SMS: the text, then the number
		type("see you at six");
		type("+15550010");
		Packet sms = bob.await(500);
		assertEquals(2, sms.getByte((short) 1).byteValue());
		assertEquals("see you at six", sms.getString((short) 8));
		assertEquals("alice", sms.getString((short) 2));
		c.waitForMessage(5000);
		assertEquals("Your SMS to +15550010 was sent.", c.message().replaceAll("\\s+", " ").trim());
		bob.close();
	}

	@Test
	public void emptyDestinationIsRefused() throws Throwable {
		bobMenu(41);
		c.waitForScreen(17);
		c.choose(c.text(200));
		c.menu(c.text(118)); // Enter Number: the box starts with "+"
		type("+");
		c.choose(c.text(47));
		assertEquals(c.text(167).replace("%s", c.text(200)), c.message().replaceAll("\\s+", " "));
		assertEquals(17, c.screen());
		assertNull(c.canvasField("draftText"));
	}
}
