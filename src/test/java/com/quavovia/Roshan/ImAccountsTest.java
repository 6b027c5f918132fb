package com.quavovia.Roshan;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import gateway.Gateway;

/**
 * IM accounts (screen 22): the roster's Menu, Help (128), IM Accounts (188) and Other IM (14) list
 * the four slots (85-88); a slot without details asks for them (905 gets 906) and Save sends them
 * (907); Sign In to IM sends 206 (the status comes as push 207); the slot's own menu (popup 24)
 * signs out (302).
 */
public class ImAccountsTest {
	private Gateway gateway;
	private Client c;

	@Before
	public void start() throws Throwable {
		gateway = Client.gateway();
		gateway.addVerifiedAccount("alice", "pw1234", "+15550009");
		c = Client.online(gateway, "alice", "pw1234");
	}

	@After
	public void stop() throws Exception {
		c.stop();
		gateway.stop();
	}

	/** From the roster: Menu, Help, IM Accounts. */
	private void openImAccounts() throws Throwable {
		c.command(c.text(191));
		c.menu(c.text(128));
		c.menu(c.text(188));
	}

	private boolean flag(String name) throws Exception {
		c.emu.settle();
		return (Boolean) c.canvasField(name);
	}

	@Test
	public void yahooDetailsSignInAndOut() throws Throwable {
		openImAccounts();
		c.menu(c.text(14));
		c.menu(c.text(344)); // the Yahoo slot (86): no details yet, so 905 asks for them
		c.waitForScreen(22);
		assertEquals(c.text(345), Client.field(c.form(), "title"));
		c.fill(c.text(328), "alice.y");
		c.fill(c.text(227), "ypass");
		c.choose(c.text(266)); // 907 keeps them at the gateway
		c.waitForScreen(10);
		assertTrue(flag("canAdvance"));
		assertFalse(flag("canKick"));

		openImAccounts();
		c.menu(c.text(294)); // Sign In to IM: 206 for each slot with details; the gateway pushes 207
		c.emu.waitUntil(() -> {
			try {
				return flag("canEditDescription");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 5000);

		openImAccounts();
		c.menu(c.text(344));
		c.menu(c.text(297)); // signed in: the slot's menu offers to sign out (302)
		c.emu.waitUntil(() -> {
			try {
				return !flag("canEditDescription");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 5000);
		assertTrue(flag("canAdvance"));
	}

	/** Sign Out of IM (the Sign In/Out row, id -1) sends 302 for each network signed in, and each answer clears its own. */
	@Test
	public void signOutOfImSignsOutEveryNetwork() throws Throwable {
		for (int slot : new int[] {206, 344}) { // MSN (85) and Yahoo (86)
			openImAccounts();
			c.menu(c.text(14));
			c.menu(c.text(slot));
			c.waitForScreen(22);
			c.fill(c.text(328), "alice" + slot);
			c.fill(c.text(227), "pass" + slot);
			c.choose(c.text(266));
			c.waitForScreen(10);
		}
		openImAccounts();
		c.menu(c.text(294));
		c.emu.waitUntil(() -> {
			try {
				return flag("canEditTopic") && flag("canEditDescription");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 5000);

		openImAccounts();
		c.menu(c.text(295));
		c.emu.waitUntil(() -> {
			try {
				return !flag("canEditTopic") && !flag("canEditDescription");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 5000);
		assertTrue(c.emu.running());
		assertEquals(10, c.screen());
	}

	@Test
	public void emptyUserNameIsRefused() throws Throwable {
		openImAccounts();
		c.menu(c.text(14));
		c.menu(c.text(206)); // MSN (85)
		c.waitForScreen(22);
		c.fill(c.text(227), "mpass");
		c.choose(c.text(266));
		assertEquals(c.text(167).replace("%s", c.text(328)), c.message().replaceAll("\\s+", " "));
		assertEquals(22, c.screen());
		assertFalse(flag("canKick"));
	}
}
