package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;
import unnamed.Attribute;
import unnamed.Packet;

/**
 * The settings menu (sounds, emoticons, message alerts, language, clear cache) and the
 * theme, kept in record stores across a restart. The language list and a language's file are
 * fetched over http:// from the stand-in's pages, which the JVM's HTTP proxy points at.
 */
public class SettingsTest {
	static final String LANGUAGES = "www.chatapp.example/sites/resources/language/";

	private Gateway gateway;
	private Client client;
	private File pages;

	@Before
	public void startAndLogIn() throws Throwable {
		pages = Files.createTempDirectory("pages").toFile();
		new File(pages, LANGUAGES).mkdirs();
		gateway = new Gateway(0, 0, pages, null);
		gateway.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gateway.getHttpPort()));
		gateway.addVerifiedAccount("alice", "secret1", "+15550001");
		client = Client.online(gateway, "alice", "secret1");
	}

	/** Waits until the program has logged in and loaded its contact list (10). */
	static void waitForSession(Client c) {
		c.emu.waitUntil(() -> {
			try {
				return (Boolean) Client.field(c.appClass("GatewayThread"), "sessionActive") && c.screen() == 10
						&& ((java.util.Vector<?>) c.canvasField("ignoreList")).isEmpty();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 10000);
	}

	@After
	public void stop() throws Exception {
		client.stop();
		gateway.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void settingsAreKeptAcrossARestart() throws Throwable {
		write(LANGUAGES + "l", list("en-US", "English", "fr-FR", "Francais"));
		write(LANGUAGES + "fr-FR", locale("fr-FR", 6, "Reglages"));
		Class<?> canvas = client.appClass("MainCanvas");

		openSettings(client);
		assertEquals(client.text(223), rightText(client, client.text(302)));
		client.menu(client.text(302));
		assertEquals(client.text(221), rightText(client, client.text(302)));
		assertEquals(0, Client.call(canvas, "loadSetting", 2));

		client.menu(client.text(151));
		int emoticons = 1 - (Integer) client.canvasField("fontSize");
		boolean alerts = !(Boolean) client.canvasField("isNotificationsOn");
		client.menu(client.text(112));
		assertEquals(emoticons, client.canvasField("fontSize"));
		// the row reads On exactly when chat lines draw emoticons (fontSize 1, MessageView)
		assertEquals(client.text(emoticons == 1 ? 147 : 293), rightText(client, client.text(112)));
		client.menu(client.text(240));
		assertEquals(alerts, client.canvasField("isNotificationsOn"));
		client.press(Emulator.LEFT);

		client.menu(client.text(172));
		waitForPopup(client, 57);
		assertEquals(List.of("English", "Francais"), labels(client.popup()));
		client.menu("Francais");
		answer(client, client.text(214));
		client.emu.waitUntil(() -> text(client, 6).equals("Reglages"), 10000);

		// a new theme with another wallpaper (background tile 130) from the server
		Packet theme = resource("default_v2");
		theme.addAttribute(new Attribute((short) 130, theme.getBytes((short) 132)));
		theme.type = 1000;
		gateway.push("alice", theme);
		client.emu.waitUntil(() -> wallpaperWidth(client) == 16, 10000);

		client.restart();
		client.waitForScreen(10);
		assertEquals(0, Client.call(canvas = client.appClass("MainCanvas"), "loadSetting", 2));
		assertEquals(emoticons, client.canvasField("fontSize"));
		assertEquals(alerts, client.canvasField("isNotificationsOn"));
		assertEquals("Reglages", client.text(6));
		assertEquals(16, wallpaperWidth(client));

		// the server's 920 code 2 puts the program's own theme back
		waitForSession(client);
		Packet reload = new Packet((short) 920);
		reload.addAttribute(new Attribute((short) 1, 2));
		gateway.push("alice", reload);
		client.emu.waitUntil(() -> wallpaperWidth(client) == 6, 10000);
	}

	@Test
	public void clearCacheDropsTheCachedPictures() throws Throwable {
		Packet picture = new Packet((short) 914);
		picture.addAttribute(new Attribute((short) 1, "smile"));
		picture.addAttribute(new Attribute((short) 2, ":)"));
		picture.addAttribute(new Attribute((short) 3, "Smile"));
		picture.addAttribute(new Attribute((short) 4, resource("default_v2").getBytes((short) 132)));
		gateway.push("alice", picture);
		client.emu.waitUntil(() -> cached(client, "smile"), 10000);

		openSettings(client);
		client.menu(client.text(71));
		assertEquals(dialog(client.text(152), client.text(245)), dialog(client));
		answer(client, client.text(88));
		client.emu.waitUntil(() -> !cached(client, "smile"), 10000);
	}

	@Test
	public void aLanguageWhoseFileIsMissingLeavesTheLanguageAsItWas() throws Throwable {
		write(LANGUAGES + "l", list("en-US", "English", "de-DE", "Deutsch"));
		openSettings(client);
		client.menu(client.text(172));
		waitForPopup(client, 57);
		client.menu("Deutsch");
		answer(client, client.text(214));
		client.emu.waitUntil(() -> dialog(text(client, 120), text(client, 340)).equals(dialog(client)), 10000);
		assertEquals("Settings", client.text(6));
		assertEquals("en-US", Client.call(client.canvasField("settings"), "getString", (short) 6));
	}

	// ---- the program's popup menus and message dialogs ----

	/** Menu, then Settings (6) from the roster's menu. */
	static void openSettings(Client c) throws Throwable {
		c.command(c.text(191));
		c.menu(c.text(6));
	}

	static List<String> labels(Object popup) throws Throwable {
		List<String> labels = new ArrayList<String>();
		int n = (Integer) Client.call(popup, "getCount");
		for (int i = 0; i < n; i++) labels.add((String) Client.call(popup, "getLabelAt", i));
		return labels;
	}

	static String rightText(Client c, String label) throws Throwable {
		Object popup = c.popup();
		return (String) Client.call(popup, "getRightTextAt", labels(popup).indexOf(label));
	}

	static void waitForPopup(Client c, int id) {
		c.emu.waitUntil(() -> {
			try {
				Object p = c.popup();
				return p != null && (Integer) Client.field(p, "boxWidth") == id;
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}, 10000);
	}

	/** The title and text of the top message dialog (MainCanvas.ignoreList), spaces left out; null if none. */
	static String dialog(Client c) {
		try {
			c.emu.settle();
			Object dialog = Client.call(c.canvas(), "peekMenu");
			if (dialog == null) return null;
			StringBuilder b = new StringBuilder(Client.field(dialog, "title") + ":");
			for (Object line : (java.util.Vector<?>) Client.field(dialog, "items")) b.append(line);
			return b.toString().replace(" ", "");
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/** A dialog as dialog() shows it. */
	static String dialog(String title, String text) {
		return (title + ":" + text).replace(" ", "");
	}

	/** Waits for the canvas to offer the command with this label (the soft keys follow each paint), then fires it. */
	static void answer(Client c, String label) throws Exception {
		java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		c.emu.waitUntil(() -> {
			try {
				for (Object o : (java.util.Vector<?>) commands.invoke(c.emu.current())) {
					if (label.equals(((javax.microedition.lcdui.Command) o).getLabel())) return true;
				}
				return false;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 5000);
		c.command(label);
	}

	static String text(Client c, int id) {
		try {
			return c.text(id);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/** A picture in the program's cache (in memory or in its record store). */
	static boolean cached(Client c, String key) {
		try {
			return Client.call(c.canvas(), "getEmoticon", key) != null;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	static int wallpaperWidth(Client c) {
		try {
			Object image = Client.call(c.appClass("CanvasUtils"), "getImage", 130);
			return (Integer) Client.call(image, "getWidth");
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	// ---- records as the program reads them ----

	static Packet resource(String name) throws Exception {
		try (InputStream in = SettingsTest.class.getResourceAsStream("/" + name)) {
			Packet p = new Packet();
			p.readFrom(in);
			return p;
		}
	}

	/** A language list: code, name, code, name ... as fields 1, 2, 3, 4 ... */
	static Packet list(String... codesAndNames) {
		Packet p = new Packet();
		for (int i = 0; i < codesAndNames.length; i++) p.addAttribute(new Attribute((short) (i + 1), codesAndNames[i]));
		return p;
	}

	/** The shipped en-US strings under another code (field 1), with one string changed. */
	static Packet locale(String code, int id, String text) throws Exception {
		Packet p = resource("en-US");
		p.addAttribute(new Attribute((short) 1, code));
		p.addAttribute(new Attribute((short) id, text));
		return p;
	}

	void write(String path, Packet p) throws Exception {
		Files.write(new File(pages, path).toPath(), p.toBytes());
	}
}
