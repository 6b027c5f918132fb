package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;

/** The first-run connection test and the connection settings (13). */
public class ConnectionTest {
	private Gateway gateway;
	private Client client;

	@Before
	public void gateway() throws Exception {
		gateway = Client.gateway();
	}

	@After
	public void stop() throws Exception {
		if (client != null) client.stop();
		gateway.stop();
	}

	private String stored(String store) throws Throwable {
		return (String) Client.call(client.appClass("MainCanvas"), "loadRecordText", store);
	}

	private int setting(int key) throws Throwable {
		return (Integer) Client.call(client.appClass("MainCanvas"), "loadSetting", key);
	}

	/** With no server to reach, the first-run test (49) ends on the connection-failed screen (43) and its choices. */
	@Test
	public void firstRunWithTheServerDownOffersItsChoices() throws Throwable {
		client = Client.start(gateway);
		client.waitForScreen(49);
		client.command(client.text(88));
		client.waitForScreen(43);
		client.dismiss();
		assertEquals(Arrays.asList(client.text(183), client.text(248), client.text(56)),
				Arrays.asList(client.label(client.row(client.text(183))), client.label(client.row(client.text(248))),
						client.label(client.row(client.text(56)))));
		client.command(client.text(29));
		assertEquals(49, client.screen());
		client.command(client.text(88));
		client.waitForScreen(43);
		client.dismiss();
		client.choose(client.text(183));
		assertEquals(15, client.screen());
	}

	/** Settings (13) saved after the ping (2 -> 3): server, port and mode; the welcome test (54) and the next start use them. */
	@Test
	public void settingsAreSavedAndUsedByTheNextConnection() throws Throwable {
		gateway.addVerifiedAccount("bob", "pw", null);
		client = Client.start(gateway);
		client.connect(false);
		assertEquals("127.0.0.1", stored("34"));
		assertEquals(String.valueOf(gateway.getSocketPort()), stored("35"));
		assertEquals(Main.MODE_ONLINE, setting(10));

		client.connect(true);
		assertEquals("127.0.0.1:" + gateway.getHttpPort(), stored("34"));
		assertEquals(Main.MODE_LOCAL, setting(10));

		// the welcome screen's test uses what was saved
		client.choose(client.text(86));
		client.waitForScreen(54);
		client.choose(client.text(312));
		client.waitForScreen(15);

		// nobody has logged in yet: the next start is a first run again, whose test uses the saved server
		client.restart();
		client.waitForScreen(49);
		client.command(client.text(88));
		client.waitForScreen(15);
		client.signIn("bob", "pw");
		assertEquals(10, client.screen());
	}

	/** A settings form without a port is refused with a message naming the field. */
	@Test
	public void emptyPortIsRefused() throws Throwable {
		client = Client.start(gateway);
		client.openSettings();
		client.fill(client.text(285), "127.0.0.1");
		client.fill(client.text(233), "");
		client.choose(client.text(82));
		assertEquals(13, client.screen());
		assertEquals(true, client.message().contains(client.text(233)));
	}
}
