package com.quavovia.Roshan;

/*
 * Test helper: runs a MIDlet in MicroEmulator 2.0.4 inside this JVM, headless (org.microemu.app.Headless).
 * Each start() loads the MIDlet's classes afresh, as a phone starts a new VM: statics don't carry over,
 * and tests reach the MIDlet and its screens through the MIDP types or by reflection. Record stores are
 * kept in <home>/rms and file:/// in <home>/files (root "c/"), home being a new temp folder per Emulator
 * that restart() keeps. The JAD text given answers getAppProperty(). Keys and commands go through the
 * display's event thread, and each call returns once the events it caused have been handled.
 */

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.*;
import org.microemu.app.ui.Message;
import org.microemu.app.util.*;
import org.microemu.device.j2se.J2SEDevice;

public class Emulator {
	/** Key codes of MicroEmulator's default device (digits, '*' and '#' are their characters). */
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;

	/** Errors that MicroEmulator reported, and exceptions that ended a thread (the event thread's, say). */
	private static final java.util.List<String> errors = Collections.synchronizedList(new ArrayList<String>());

	static {
		System.setProperty("java.awt.headless", "true");
		Message.addListener((level, title, text, cause) -> {
			if (level == Message.ERROR) {
				errors.add(title + ": " + text + (cause == null ? "" : " (" + cause + ")"));
			}
		});
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			errors.add("uncaught in thread " + thread.getName() + ": " + e);
		});
	}

	private final String midletClass;
	private final File home;
	private MIDlet midlet;
	private MIDletAccess access;
	private Display display;

	/** jad: the suite's JAD text, lines such as "MIDlet-Version: 1.0.0". */
	public Emulator(String midletClass, String jad) throws IOException {
		this.midletClass = midletClass;
		home = Files.createTempDirectory("emulator").toFile();
		new File(home, "files/c").mkdirs();
		Files.write(new File(home, "suite.jad").toPath(), jad.getBytes("UTF-8"));
	}

	/** Constructs the MIDlet and runs its startApp(). */
	public void start() {
		errors.clear();
		new Headless();
		Common common = (Common) MIDletBridge.getMicroEmulator();
		common.setRecordStoreManager(new FileRecordStoreManager() {
			protected File getSuiteFolder() {
				return new File(home, "rms");
			}
		});
		common.initParams(new ArrayList<String>(Arrays.asList(midletClass, "--propertiesjad", new File(home, "suite.jad").getPath())),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		Map<String, String> fileSystem = new HashMap<String, String>();
		fileSystem.put("fsRoot", files().getPath());
		common.registerImplementation("org.microemu.cldc.file.FileSystem", fileSystem, true);
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
			throw new AssertionError("MIDlet did not start: " + errors);
		}
		access = MIDletBridge.getMIDletAccess(midlet);
		display = Display.getDisplay(midlet);
		settle();
	}

	/** Ends the MIDlet (destroyApp(true)); MicroEmulator then stops its display and threads. */
	public void stop() throws Exception {
		if (running()) {
			access.destroyApp(true);
		}
	}

	/** Ends the MIDlet and starts it again with the same record stores and files. */
	public void restart() throws Exception {
		stop();
		start();
	}

	/** False before start() and once the MIDlet has ended (notifyDestroyed() or stop()). */
	public boolean running() {
		return midlet != null && MIDletBridge.getMIDletContext(midlet) != null;
	}

	public MIDlet midlet() {
		return midlet;
	}

	/** The folder that is file:/// (with its root "c/"). */
	public File files() {
		return new File(home, "files");
	}

	/** The current Displayable once pending events have been handled (null once the MIDlet ended). */
	public Displayable current() {
		settle();
		return running() ? display.getCurrent() : null;
	}

	/** Presses and releases a key on the current Displayable. */
	public void press(int keyCode) {
		access.getDisplayAccess().keyPressed(keyCode);
		access.getDisplayAccess().keyReleased(keyCode);
		settle();
	}

	/** Fires the command with this label on the current Displayable, as if chosen from its menu. */
	public void command(String label) throws Exception {
		Displayable d = current();
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		for (Object o : (Vector<?>) getCommands.invoke(d)) {
			Command c = (Command) o;
			if (label.equals(c.getLabel())) {
				// Waits for the command's own event even when it ends the MIDlet (whose ending, in
				// MicroEmulator, starts its launcher on this thread and must be over before a next start).
				CountDownLatch done = new CountDownLatch(1);
				display.callSerially(() -> {
					try {
						access.getDisplayAccess().commandAction(c, d);
					} finally {
						done.countDown();
					}
				});
				done.await(10, java.util.concurrent.TimeUnit.SECONDS);
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** The pixels of the top rows of the Displayable's area, row by row, as last painted. */
	public int[] pixels(int rows) throws Exception {
		settle();
		// the display paints through the context it was made with (the first emulator's)
		org.microemu.device.j2se.J2SEDeviceDisplay display = (org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
		java.lang.reflect.Field context = display.getClass().getDeclaredField("context");
		context.setAccessible(true);
		Object image = ((EmulatorContext) context.get(display)).getDisplayComponent().getDisplayImage();
		java.awt.image.BufferedImage shown = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) image).getImage();
		org.microemu.device.impl.Rectangle area = display.getDisplayPaintable();
		return shown.getRGB(area.x, area.y, area.width, rows, null, 0, area.width);
	}

	/** Selects a row of the current List and presses FIRE (an implicit List fires its select command). */
	public void select(int index) {
		((List) current()).setSelectedIndex(index, true);
		press(FIRE);
	}

	/** Waits until condition holds (checked after pending events), failing after millis. */
	public void waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		for (settle(); !condition.getAsBoolean(); settle()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; current is " + current());
			}
			LockSupport.parkNanos(50000000);
		}
	}

	/** Lets the event thread handle what is queued, until the current Displayable stays the same. */
	public void settle() {
		Displayable before = null;
		for (int round = 0; round < 50; round++) {
			CountDownLatch done = new CountDownLatch(1);
			if (running()) {
				display.callSerially(done::countDown);
			}
			long end = System.currentTimeMillis() + 10000;
			while (errors.isEmpty() && running() && done.getCount() > 0) {
				if (System.currentTimeMillis() > end) {
					errors.add("event thread stuck for 10 s");
				}
				LockSupport.parkNanos(1000000);
			}
			if (!errors.isEmpty()) {
				throw new AssertionError(errors.toString());
			}
			Displayable now = running() ? display.getCurrent() : null;
			if (!running() || round > 0 && now == before) {
				return;
			}
			before = now;
		}
	}
}
