/*
 * Runs the MIDlet in a fresh emulator and checks its start sequence: a banner (Main003) with a
 * bar, then a List language picker, then MainCanvas on welcome screen 49. Once a language is
 * picked it is remembered across a restart, but the picker only stops appearing once credentials
 * are saved too.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	/**
	 * The JAD attributes the emulator is given for this MIDlet.
	 */
	static final String JAD = "MIDlet-Name: Roshan\nMIDlet-Vendor: Quavovia\nMIDlet-Version: 1.0.0\n";

	private final Emulator emu;

	/**
	 * JUnit builds a new instance for each test, so each test gets its own emulator, which stop()
	 * shuts down.
	 */
	public StartTest() throws Exception {
		emu = new Emulator("com.quavovia.Roshan.Main", JAD);
	}

	@After
	public void stop() throws Exception {
		emu.stop();
	}

	/** A class of the running program (its classes live in the emulator's class loader). */
	private Class<?> app(String simpleName) throws Exception {
		// Loading through the MIDlet's loader yields the running classes; the test's own loader
		// would give separate copies with their own static fields.
		return emu.midlet().getClass().getClassLoader().loadClass("com.quavovia.Roshan." + simpleName);
	}

	/** Waits until MainCanvas is shown, has finished its start and shows the screen with this id. */
	private Displayable mainCanvasAt(int screen) throws Exception {
		emu.waitUntil(() -> emu.current().getClass().getSimpleName().equals("MainCanvas"), 10000);
		Displayable canvas = emu.current();
		// hasPendingUpdate stays true while the canvas is still starting; it is read by reflection
		// and polled until false.
		java.lang.reflect.Field starting = canvas.getClass().getDeclaredField("hasPendingUpdate");
		starting.setAccessible(true);
		emu.waitUntil(() -> {
			try {
				return !starting.getBoolean(canvas);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}, 10000);
		// captureAttempt is static, so it is read with a null instance and holds the id of the
		// screen shown.
		assertEquals(screen, app("MainCanvas").getField("captureAttempt").get(null));
		return canvas;
	}

	@Test
	public void bannerBarEndsThenPickerThenWelcomeScreen() throws Exception {
		long started = System.currentTimeMillis();
		emu.start();
		assertEquals("Main003", emu.current().getClass().getSimpleName());
		emu.waitUntil(() -> emu.current() instanceof List, 8000);
		// 4500 ms leaves 500 ms of timing slack under the bar's 5 seconds.
		assertTrue("the bar runs 5 s", System.currentTimeMillis() - started >= 4500);
		assertEquals("English", ((List) emu.current()).getString(0));
		emu.select(0);
		mainCanvasAt(49);
		emu.press(Emulator.DOWN);
		emu.press(Emulator.UP);
		emu.command("Exit");
		assertFalse(emu.running());
	}

	@Test
	public void pickedLanguageAndSavedCredentialsSkipThePickerNextStart() throws Exception {
		emu.start();
		// Continue moves on from the banner without waiting out the bar.
		emu.command("Continue");
		emu.select(0);
		mainCanvasAt(49);
		emu.restart();
		emu.command("Continue");
		assertEquals("en-US", app("Main").getField("language").get(null));
		assertTrue("no credentials saved yet: the picker again", emu.current() instanceof List);
		emu.select(0);
		mainCanvasAt(49);
		// what a login saves (GatewayThread.sendLoginRequest)
		app("GatewayThread").getMethod("saveCredentials", String.class, String.class).invoke(null, "alice", "secret");
		emu.restart();
		emu.command("Continue");
		mainCanvasAt(49);
		// loadCredentials returns true only when a login was saved, and fills the static
		// credentials pair checked next.
		assertEquals(true, app("GatewayThread").getMethod("loadCredentials").invoke(null));
		assertArrayEquals(new String[] {"alice", "secret"}, (String[]) app("GatewayThread").getField("credentials").get(null));
	}

	@Test
	public void exitOnThePickerQuits() throws Exception {
		emu.start();
		emu.command("Continue");
		emu.command("Exit");
		assertFalse(emu.running());
	}
}
