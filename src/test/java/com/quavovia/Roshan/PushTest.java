package com.quavovia.Roshan;

import static com.quavovia.Roshan.SettingsTest.answer;
import static com.quavovia.Roshan.SettingsTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;
import unnamed.Attribute;
import unnamed.Packet;

/**
 * What the program does with the server's pushes: notices and the inbox (5, 8 answered
 * with 9, 902, 916, 918), settings (11, 12, 920), pictures (914, 915) and a contact's picture
 * (402 f28, fetched with 999).
 */
public class PushTest {
	private Gateway gateway;
	private Client client;
	private File pages;

	@Before
	public void startAndLogIn() throws Throwable {
		pages = Files.createTempDirectory("pages").toFile();
		gateway = new Gateway(0, 0, pages, null);
		gateway.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gateway.getHttpPort()));
		gateway.addVerifiedAccount("alice", "secret1", "+15550001");
		client = Client.online(gateway, "alice", "secret1");
	}

	@After
	public void stop() throws Exception {
		client.stop();
		gateway.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void noticesAndTheInbox() throws Throwable {
		// 5: a notice, shown on the contact list and closed
		push(5, 1, (byte) 1, 2, "The service restarts at noon.", 3, (byte) 0, 4, "Maintenance");
		waitFor(() -> dialog("Maintenance", "The service restarts at noon.").equals(dialog(client)));
		answer(client, client.text(103));
		assertTrue(noticeQueue().isEmpty());

		// 8: an inbox entry, answered with 9; the OK reply to 9 finds the inbox empty
		push(8, 1, (byte) 1, 2, "bob wants to add you as a friend.", 4, "Contact request", 5, 0);
		waitFor(() -> dialog("Contact request", "bob wants to add you as a friend.").equals(dialog(client)));
		answer(client, client.text(348));
		assertTrue(noticeQueue().isEmpty());
		waitFor(() -> answered(9));
		assertNull(dialog(client));

		// 8 with level 2 asks: Yes (214) answers 9 and closes it
		push(8, 1, (byte) 2, 2, "carol invites you.", 4, "Invitation", 5, 0);
		waitFor(() -> dialog("Invitation", "carol invites you.").equals(dialog(client)));
		answer(client, client.text(214));
		waitFor(() -> answered(9));
		assertNull(dialog(client));
		assertTrue(noticeQueue().isEmpty());

		// 902: the server's notice text
		push(902, 1, "Welcome back.");
		waitFor(() -> "Welcome back.".equals(staticField("GatewayThread", "serverNotice")));

		// 918: a page opened in the program's browser
		Files.write(new File(pages, "notice.html").toPath(),
				"<html><head><title>Notice</title></head><body>\n<p>Hello</p>\n</body></html>\n".getBytes("UTF-8"));
		push(918, 1, "http://www.chatapp.example/notice.html", 2, (byte) 1);
		waitFor(() -> client.screen() == 48 && String.valueOf(staticField("unnamed.ChatState", "pageTokens")).contains("Hello"));
	}

	@Test
	public void settingsPushes() throws Throwable {
		Class<?> canvas = client.appClass("MainCanvas");
		// 11: a number setting (2, sound) and a text kept under a store name
		push(11, 1, (byte) 1, 2, "2", 3, "0");
		push(11, 1, (byte) 2, 2, "47", 3, "hello");
		waitFor(() -> Integer.valueOf(0).equals(Client.call(canvas, "loadSetting", 2))
				&& "hello".equals(Client.call(canvas, "loadRecordText", "47")));
		// 12: the server asks for setting 2 and the client reports it with 11
		push(12, 1, (byte) 1, 2, "2");
		waitFor(() -> "0".equals(gateway.reportedSetting("alice", "1:2")));
		// 920 code 5: the settings menu opens
		push(920, 1, 5);
		waitFor(() -> client.popup() != null && (Integer) Client.field(client.popup(), "boxWidth") == 24);
	}

	@Test
	public void picturesPushedAndDropped() throws Throwable {
		byte[] png = SettingsTest.resource("default_v2").getBytes((short) 132);
		push(914, 1, "smile", 2, ":) :-)", 3, "Smile", 4, png);
		waitFor(() -> ((java.util.Hashtable<?, ?>) client.canvasField("imageCache2")).containsKey(":)"));
		assertNotNull(Client.call(client.canvas(), "getEmoticon", ":-)"));
		push(915);
		waitFor(() -> ((java.util.Hashtable<?, ?>) client.canvasField("imageCache2")).isEmpty());
		// a keyword still finds its picture, kept in the record store
		assertNotNull(Client.field(Client.call(client.canvas(), "getEmoticon", ":)"), "icon"));
		// 920 code 3 also drops them
		push(914, 1, "wink", 2, ";)", 3, "Wink", 4, png);
		waitFor(() -> ((java.util.Hashtable<?, ?>) client.canvasField("imageCache2")).containsKey(";)"));
		push(920, 1, 3);
		waitFor(() -> ((java.util.Hashtable<?, ?>) client.canvasField("imageCache2")).isEmpty());
	}

	@Test
	public void aContactsPictureIsFetchedAndShown() throws Throwable {
		// bob, in alice's list, uploads a picture (504); her next login lists him with it (402 f28),
		// and his selected row, drawn with it, fetches it (999) into the image cache
		gateway.addVerifiedAccount("bob", "secret2", null);
		gateway.addContact("alice", "bob");
		Peer.login(gateway, "bob", "secret2").request(504, 2, BrowserTest.png(8, 8, 0x3366cc));
		client.restart();
		client.waitForLogin();
		RosterTest.select(client, "bob");
		String url = (String) Client.field(RosterTest.selectedRow(client), "tag");
		assertTrue(url.startsWith(gateway.baseUrl() + "avatar/bob"));
		Class<?> canvas = client.appClass("MainCanvas");
		waitFor(() -> Client.call(canvas, "loadImage", url, true) != null);
		Object image = Client.call(canvas, "loadImage", url, true);
		assertEquals(8, Client.call(image, "getWidth"));
	}

	/** 916 is drawn at once, with its own OK (the roster's soft keys would act on the list). */
	@Test
	public void aMessagePushIsShownAtOnce() throws Throwable {
		Thread.sleep(3000); // the login's own paints are over: nothing else would draw the message
		push(916, 1, "Account", 2, "Your credit is 10.");
		waitFor(() -> client.commands().contains(client.text(88)));
		assertEquals(dialog("Account", "Your credit is 10."), dialog(client));
		answer(client, client.text(88));
		assertNull(dialog(client));
	}

	@Test
	public void aSettingPushWithAnUnknownKindChangesNothing() throws Throwable {
		Class<?> canvas = client.appClass("MainCanvas");
		int sound = (Integer) Client.call(canvas, "loadSetting", 2);
		push(11, 1, (byte) 3, 2, "2", 3, String.valueOf(1 - sound));
		push(916, 1, "Done", 2, "Settings sent.");
		waitFor(() -> dialog("Done", "Settings sent.").equals(dialog(client)));
		assertEquals(sound, Client.call(canvas, "loadSetting", 2));
	}

	// ---- helpers ----

	interface Check {
		boolean holds() throws Throwable;
	}

	void waitFor(Check check) {
		client.emu.waitUntil(() -> {
			try {
				return check.holds();
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}, 10000);
	}

	/** Pushes a packet of this type with (field id, value) pairs. */
	void push(int type, Object... fields) {
		Packet p = new Packet((short) type);
		for (int i = 0; i < fields.length; i += 2) {
			short id = (short) ((Integer) fields[i]).intValue();
			Object v = fields[i + 1];
			p.addAttribute(v instanceof String ? new Attribute(id, (String) v)
					: v instanceof Byte ? new Attribute(id, ((Byte) v).byteValue())
					: v instanceof byte[] ? new Attribute(id, (byte[]) v)
					: new Attribute(id, ((Integer) v).intValue()));
		}
		assertTrue(gateway.push("alice", p));
	}

	Vector<?> noticeQueue() throws Exception {
		client.emu.settle();
		return (Vector<?>) client.canvasField("noticeQueue");
	}

	Object staticField(String cls, String name) {
		try {
			return Client.field(client.appClass(cls), name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The dispatcher has had the answer to its last request, which is of this type. */
	boolean answered(int type) throws Throwable {
		Object dispatcher = client.canvasField("dispatcher");
		Object request = Client.field(dispatcher, "currentRequest");
		return ((Vector<?>) Client.field(dispatcher, "queue")).isEmpty() && request != null
				&& ((Number) Client.call(request, "getType")).intValue() == type && (Boolean) Client.field(dispatcher, "responseReceived");
	}
}
