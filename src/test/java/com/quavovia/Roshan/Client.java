package com.quavovia.Roshan;

/*
 * Test helper: the program (Main in an Emulator) against a gateway stand-in on loopback, driven
 * through its own screens. start() passes the banner and the language picker; connect() points the
 * client at the gateway on the connection settings screen (13) and comes back on the login form
 * (15); login()/signIn() fill the login form. Typical use:
 *
 *   Gateway g = Client.gateway();  g.addVerifiedAccount("alice", "secret", null);
 *   Client c = Client.online(g, "alice", "secret");   // socket mode
 *   ... c.screen(), c.press(Emulator.FIRE), c.command(c.text(88)), c.fill(c.text(328), "bob") ...
 *   c.stop(); g.stop();
 *
 * The MainCanvas screen id is its static captureAttempt; its form (ItemMenu menuScreen) is filled
 * through the TextBox that FIRE on an input row opens. App classes live in MicroEmulator's class
 * loader: their methods are called through method handles (call), since Method.invoke would make
 * the JVM define accessor classes in that loader after a few calls.
 */

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import gateway.Gateway;

public class Client {
	public static final String JAD = "MIDlet-Name: Roshan\nMIDlet-Vendor: Quavovia\nMIDlet-Version: 1.0.0\n";

	public final Gateway gateway;
	public final Emulator emu;
	private Displayable canvas;

	private Client(Gateway gateway) throws Exception {
		this.gateway = gateway;
		emu = new Emulator("com.quavovia.Roshan.Main", JAD);
	}

	/** A started gateway on loopback with free ports, kept in memory. */
	public static Gateway gateway() throws Exception {
		Gateway g = new Gateway(0, 0, null, null);
		g.start();
		return g;
	}

	/** Starts Main, passes the banner and (on a first run) the language picker, up to MainCanvas. */
	public static Client start(Gateway gateway) throws Exception {
		Client c = new Client(gateway);
		c.launch();
		return c;
	}

	/** start(), then goOnline(user, pass). */
	public static Client online(Gateway gateway, String user, String pass) throws Throwable {
		Client c = start(gateway);
		c.goOnline(user, pass);
		return c;
	}

	/** connect(false), signIn(user, pass) and dismiss() what the login shows: the roster (10) with nothing over it. */
	public void goOnline(String user, String pass) throws Throwable {
		connect(false);
		signIn(user, pass);
		dismiss();
		emu.waitUntil(() -> {
			try {
				return screen() == 10 && canvasField("activeDialog") == null && messages().isEmpty();
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}, 10000);
	}

	private void launch() throws Exception {
		emu.start();
		canvas = null;
		emu.command("Continue");
		if (emu.current() instanceof javax.microedition.lcdui.List) {
			emu.select(0);
		}
		emu.waitUntil(() -> emu.current() != null && emu.current().getClass().getSimpleName().equals("MainCanvas"), 10000);
		canvas = emu.current();
	}

	/** Ends the MIDlet and starts it again with the same record stores. */
	public void restart() throws Exception {
		emu.stop();
		launch();
	}

	public void stop() throws Exception {
		emu.stop();
	}

	/** The MainCanvas instance. */
	public Object canvas() {
		return canvas;
	}

	/** A class of the program (as loaded by the emulator), e.g. "MainCanvas", "unnamed.ItemMenu". */
	public Class<?> appClass(String name) throws Exception {
		return canvas.getClass().getClassLoader().loadClass(name.indexOf('.') < 0 ? "com.quavovia.Roshan." + name : name);
	}

	/** MainCanvas's screen id (captureAttempt). */
	public int screen() throws Exception {
		emu.settle();
		return ((Integer) canvasField("captureAttempt")).intValue();
	}

	/** A field (static or not, any access) of MainCanvas. */
	public Object canvasField(String name) throws Exception {
		return field(canvas, name);
	}

	/** A field of an object of the program, or a static field when target is a Class. */
	public static Object field(Object target, String name) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method (any access; static when target is a Class) by name and argument count. */
	public static Object call(Object target, String name, Object... args) throws Throwable {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					ArrayList<Object> all = new ArrayList<Object>();
					if (!Modifier.isStatic(m.getModifiers())) all.add(target);
					for (Object a : args) all.add(a);
					return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The program's text with this id in the current language (CanvasUtils.getStringResource). */
	public String text(int id) throws Throwable {
		return (String) call(appClass("CanvasUtils"), "getStringResource", id);
	}

	public void press(int key) {
		emu.press(key);
	}

	/** Fires a command of the current Displayable by its label (e.g. text(88) "OK"), waiting up to 5 s for it. */
	public void command(String label) throws Exception {
		for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(50)) {
			try {
				emu.command(label);
				return;
			} catch (AssertionError e) {
				if (System.currentTimeMillis() > end || !e.getMessage().startsWith("no command")) throw e;
			} catch (NullPointerException e) {
				// no current Displayable for a moment
				if (System.currentTimeMillis() > end) throw e;
			}
		}
	}

	public void waitForScreen(int id) throws Exception {
		waitForScreen(id, 15000);
	}

	public void waitForScreen(int id, long millis) throws Exception {
		emu.waitUntil(() -> {
			try {
				return screen() == id;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, millis);
	}

	// ---- the form (ItemMenu menuScreen) ----

	/**
	 * The form (menuScreen); the canvas builds it when it paints a new screen, so this waits up to
	 * 10 s for it, asking each second for the paint that a key press would bring.
	 */
	public Object form() throws Exception {
		for (long end = System.currentTimeMillis() + 10000, next = end - 9000;; Thread.sleep(20)) {
			Object form = canvasField("menuScreen");
			if (form != null && (Integer) field(form, "screenType") == screen() || System.currentTimeMillis() > end) {
				return form;
			}
			if (System.currentTimeMillis() > next) {
				next = System.currentTimeMillis() + 1000;
				try {
					call(canvas, "requestRepaint", Integer.MAX_VALUE);
				} catch (Throwable e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	public int rows() throws Throwable {
		return (Integer) call(form(), "getItemCount");
	}

	/** A row's label (input rows: their caption; buttons: their text). */
	public String label(int row) throws Throwable {
		return (String) call(form(), "getLabel", row);
	}

	/** A row's entered value. */
	public String value(int row) throws Throwable {
		return (String) call(form(), "getValue", row);
	}

	public boolean checked(int row) throws Throwable {
		return (Boolean) call(form(), "isChecked", row);
	}

	/** A row's kind (ItemMenu.getItemType): 0 text, 1 password, 2 caption, 4 spacer, 5 button, 6 check box, 10 link. */
	public int type(int row) throws Throwable {
		return (Integer) call(form(), "getItemType", row);
	}

	/** The first row with this label that is not a caption or spacer, or an AssertionError. */
	public int row(String label) throws Throwable {
		for (int i = 0; i < rows(); i++) {
			if (label.equals(label(i)) && type(i) != 2 && type(i) != 4) return i;
		}
		throw new AssertionError("no row " + label + " on screen " + screen());
	}

	public int selected() throws Throwable {
		return (Integer) call(form(), "getSelectedIndex");
	}

	/** Moves the focus to a row with the UP and DOWN keys. */
	public void focus(int row) throws Throwable {
		for (int i = 0; i < 60 && selected() != row; i++) {
			press(selected() < row ? Emulator.DOWN : Emulator.UP);
		}
		if (selected() != row) throw new AssertionError("can't focus row " + row + " (" + label(row) + ")");
	}

	/** Focuses a row and presses FIRE (a button, a check box, or an input row's TextBox). */
	public void choose(String label) throws Throwable {
		focus(row(label));
		press(Emulator.FIRE);
	}

	/** Types text into the input row with this label: FIRE opens its TextBox, OK puts the text back. */
	public void fill(String label, String value) throws Throwable {
		choose(label);
		Displayable box = emu.current();
		if (!(box instanceof TextBox)) throw new AssertionError("no TextBox for " + label + ": " + box);
		((TextBox) box).setString(value);
		command(text(88));
		emu.waitUntil(() -> emu.current() == canvas, 5000);
	}

	// ---- the menus (PopupMenu on MainCanvas's menuStack) ----

	/** The open menu (top of menuStack), or null. */
	public Object popup() throws Exception {
		emu.settle();
		java.util.Vector<?> stack = (java.util.Vector<?>) canvasField("menuStack");
		return stack.isEmpty() ? null : stack.lastElement();
	}

	/** The entries' texts of the open menu. */
	public java.util.List<String> menuItems() throws Exception {
		java.util.List<String> texts = new ArrayList<String>();
		for (Object item : (java.util.Vector<?>) field(popup(), "items")) {
			texts.add(item instanceof String ? (String) item : (String) field(item, "text"));
		}
		return texts;
	}

	/**
	 * Moves the open menu's focus (focusIndex) to the entry with this text (UP/DOWN keys) and
	 * presses FIRE, once the menu's paint has put up its Details soft key, which FIRE fires.
	 */
	public void menu(String label) throws Throwable {
		if (popup() == null) throw new AssertionError("no menu open on screen " + screen());
		int index = menuItems().indexOf(label);
		if (index < 0) throw new AssertionError("no entry " + label + " in " + menuItems());
		for (int i = 0; i < 100 && (Integer) field(popup(), "focusIndex") != index; i++) {
			press((Integer) field(popup(), "focusIndex") < index ? Emulator.DOWN : Emulator.UP);
		}
		if (!label.equals(menuItems().get((Integer) field(popup(), "focusIndex")))) throw new AssertionError("focus is not on " + label);
		emu.waitUntil(() -> {
			try {
				return canvasField("cancelCommand2") == canvasField("cmdDetails");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 5000);
		press(Emulator.FIRE);
	}

	// ---- connection and login ----

	/**
	 * From the first-run screen (49) or the login form (15): opens the connection settings (13),
	 * enters the gateway (socket mode: 127.0.0.1 and its socket port; HTTP mode: 127.0.0.1:port) and
	 * connects; returns once the client shows the login form (15).
	 */
	public void connect(boolean http) throws Throwable {
		openSettings();
		fill(text(285), http ? "127.0.0.1:" + gateway.getHttpPort() : "127.0.0.1");
		fill(text(233), String.valueOf(http ? gateway.getHttpPort() : gateway.getSocketPort()));
		choose(text(http ? 148 : 306));
		choose(text(82));
		waitForScreen(15);
	}

	/**
	 * Opens the connection settings screen (13): on the first-run screen (49) OK tests the default
	 * server, which fails here, so the connection-failed screen (43) follows; its Login leads to the
	 * login form (15), whose Connection Settings link opens the welcome screen (54) with Manual.
	 */
	public void openSettings() throws Throwable {
		waitUntilAny(49, 15, 43, 54);
		if (screen() == 49) {
			command(text(88));
			waitUntilAny(43, 15);
		}
		// the failed test may report more than once (each port and mode it tries): a late message
		// takes the key, so Login is chosen again until the login form shows
		for (int i = 0; i < 5 && screen() != 15; i++) {
			dismiss();
			if (screen() == 43) {
				choose(text(183));
			}
			try {
				waitForScreen(15, 4000);
			} catch (AssertionError e) {
				if (i == 4) throw e;
			}
		}
		if (screen() == 15) {
			choose(text(86));
			waitForScreen(54);
		}
		choose(text(189));
		waitForScreen(13);
	}

	/** The messages shown over the screen (MainCanvas ignoreList: PopupMenu dialogs), newest last. */
	public java.util.Vector<?> messages() throws Exception {
		emu.settle();
		return (java.util.Vector<?>) canvasField("ignoreList");
	}

	/** The text of the newest message (its wrapped lines joined by spaces), or null. */
	public String message() throws Throwable {
		java.util.Vector<?> m = messages();
		if (m.isEmpty()) return null;
		StringBuilder text = new StringBuilder();
		for (Object line : (java.util.Vector<?>) field(m.lastElement(), "items")) {
			if (line instanceof String) text.append(text.length() > 0 ? " " : "").append(line);
		}
		return text.toString();
	}

	/** Waits up to millis for a message over the screen and returns its text. */
	public String waitForMessage(long millis) throws Throwable {
		emu.waitUntil(() -> {
			try {
				return message() != null;
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}, millis);
		return message();
	}

	/** The labels of the current Displayable's commands (soft keys). */
	public java.util.List<String> commands() throws Exception {
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		java.util.List<String> labels = new ArrayList<String>();
		Displayable current = emu.current();
		for (int i = 0; i < 100 && current == null && emu.running(); i++, current = emu.current()) {
			Thread.sleep(20); // none for a moment
		}
		for (Object c : (java.util.Vector<?>) getCommands.invoke(current)) {
			labels.add(((javax.microedition.lcdui.Command) c).getLabel());
		}
		return labels;
	}

	/** Closes the messages shown over the screen with their OK (or, where they have none, Cancel). */
	public void dismiss() throws Throwable {
		for (int i = 0; i < 10 && !messages().isEmpty(); i++) {
			emu.waitUntil(() -> {
				try {
					return commands().contains(text(88)) || commands().contains(text(29));
				} catch (Throwable e) {
					throw new RuntimeException(e);
				}
			}, 5000);
			command(commands().contains(text(88)) ? text(88) : text(29));
		}
	}

	/** Waits until the screen is one of these ids. */
	public void waitUntilAny(int... ids) {
		emu.waitUntil(() -> {
			try {
				int s = screen();
				for (int id : ids) if (id == s) return true;
				return false;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 15000);
	}

	/** Fills the login form (15) (user, password) and presses its Login button; does not wait for the answer. */
	public void login(String user, String pass) throws Throwable {
		waitForScreen(15);
		fill(text(328), user);
		fill(text(227), pass);
		choose(text(183));
	}

	/** True once a login has got its roster (GatewayThread.sessionActive). */
	public boolean loggedIn() throws Exception {
		emu.settle();
		return (Boolean) field(appClass("GatewayThread"), "sessionActive");
	}

	/** login(), then waits for the roster (screen 10; 41 for an account whose mobile is not verified). */
	public void signIn(String user, String pass) throws Throwable {
		login(user, pass);
		waitForLogin();
	}

	public void waitForLogin() throws Throwable {
		emu.waitUntil(() -> {
			try {
				return loggedIn();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 15000);
		waitUntilAny(10, 41);
	}
}
