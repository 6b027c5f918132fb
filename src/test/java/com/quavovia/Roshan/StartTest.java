package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	static final String JAD = "MIDlet-Name: Roshan\nMIDlet-Vendor: Quavovia\nMIDlet-Version: 1.0.0\n";

	private final Emulator emu;

	public StartTest() throws Exception {
		emu = new Emulator("com.quavovia.Roshan.Main", JAD);
	}

	@After
	public void stop() throws Exception {
		emu.stop();
	}

	@Test
	public void bannerThenLanguagePickerThenMainCanvas() throws Exception {
		emu.start();
		assertEquals("Main003", emu.current().getClass().getSimpleName());
		emu.command("Continue");
		List languages = (List) emu.current();
		assertEquals("English", languages.getString(0));
		emu.select(0);
		emu.waitUntil(() -> emu.current() instanceof Canvas
				&& emu.current().getClass().getSimpleName().equals("MainCanvas"), 10000);
	}

	@Test
	public void exitOnThePickerQuits() throws Exception {
		emu.start();
		emu.command("Continue");
		emu.command("Exit");
		assertFalse(emu.running());
	}
}
