package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;

/** Login (15) over the socket and over HTTP, saved password and auto-login, logout and exit. */
public class LoginTest {
	private Gateway gateway;
	private Client client;

	@Before
	public void gateway() throws Exception {
		gateway = Client.gateway();
		gateway.addVerifiedAccount("alice", "secret", "+15550001");
	}

	@After
	public void stop() throws Exception {
		// Each test sets client itself, so it is still null if setup or Client.start failed first.
		if (client != null) client.stop();
		gateway.stop();
	}

	/** 200 -> 201 -> 202 -> 203, the roster (400) after it; the next start logs in by itself; Exit logs out (300) and quits. */
	private void loginRestartLogout(boolean http) throws Throwable {
		client = Client.start(gateway);
		client.connect(http);
		client.signIn("alice", "secret");
		assertEquals(10, client.screen());
		assertTrue(gateway.onlineUsers().contains("alice"));

		// No signIn call follows the restart, so only the saved password can bring back screen 10.
		client.restart();
		client.waitForLogin();
		assertEquals(10, client.screen());

		client.command("Menu");
		client.menu(client.text(121));
		// Exit ends the emulator, so the offline check waits for that, up to 10000 ms.
		client.emu.waitUntil(() -> !client.emu.running(), 10000);
		assertFalse(gateway.onlineUsers().contains("alice"));
	}

	@Test
	public void socketLoginAutoLoginLogout() throws Throwable {
		loginRestartLogout(false);
	}

	@Test
	public void httpLoginAutoLoginLogout() throws Throwable {
		loginRestartLogout(true);
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() throws Throwable {
		client = Client.start(gateway);
		client.connect(false);
		client.login("alice", "wrong");
		client.waitForMessage(10000);
		// replaceAll collapses line breaks and repeated spaces so the dialog text compares as one
		// line.
		assertEquals("The password for alice is wrong.", client.message().replaceAll("\\s+", " "));
		assertNull(client.canvasField("contactMenu")); // the login's progress strip is gone
		client.dismiss();
		assertEquals(15, client.screen());
		assertFalse(client.loggedIn());
		// Signing in again after the refusal shows the login screen still works.
		client.signIn("alice", "secret");
		assertEquals(10, client.screen());
	}
}
