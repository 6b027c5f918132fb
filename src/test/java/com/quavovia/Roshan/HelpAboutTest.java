/*
 * Checks two read-only screens of a signed-in client. Before each test, help4.txt is written into
 * a new temporary folder that is given to the Gateway as its pages, and alice is signed in. One
 * test reaches the call form's help and compares the text the program holds with that file. The
 * other reads the about form. Both compare through text(), which removes every space, so line
 * breaks and padding in the program's layout don't matter.
 */
package com.quavovia.Roshan;

import static com.quavovia.Roshan.SettingsTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;

/** A help topic's text from the server (7 answered with 6), and the about screen (1). */
public class HelpAboutTest {
	private Gateway gateway;
	private Client client;

	@Before
	public void startAndLogIn() throws Throwable {
		File pages = Files.createTempDirectory("pages").toFile();
		// The help test's expected text is this exact sentence, compared with its spaces removed.
		Files.write(new File(pages, "help4.txt").toPath(), "Enter the number to call and choose Call now.".getBytes("UTF-8"));
		gateway = new Gateway(0, 0, pages, null);
		gateway.start();
		gateway.addVerifiedAccount("alice", "secret1", "+15550001");
		client = Client.online(gateway, "alice", "secret1");
	}

	@After
	public void stop() throws Exception {
		client.stop();
		gateway.stop();
	}

	@Test
	public void helpOfTheCallForm() throws Throwable {
		client.command(client.text(191));
		client.menu(client.text(44));
		client.menu(client.text(41));
		client.waitForScreen(17);
		client.choose(client.text(145));
		client.waitForScreen(18);
		assertEquals("Enter the number to call and choose Call now.".replace(" ", ""), text(client.canvasField("dialogCache")));
	}

	@Test
	public void aboutShowsTheVersionOfTheSuite() throws Throwable {
		openSettings(client);
		client.menu(client.text(3));
		client.waitForScreen(1);
		String about = text(client.form());
		// Only the start is fixed, and it relies on the suite version that Client passes in the
		// JAD.
		assertTrue(about, about.startsWith("Ver:1.0.0Build:1.0.0.270"));
	}

	/** The text rows of a form (ItemMenu), spaces left out. */
	static String text(Object form) throws Throwable {
		StringBuilder b = new StringBuilder();
		int rows = (Integer) Client.call(form, "getItemCount");
		for (int i = 0; i < rows; i++) {
			Object label = Client.call(form, "getLabel", i);
			if (label != null) b.append(label);
		}
		return b.toString().replace(" ", "");
	}
}
