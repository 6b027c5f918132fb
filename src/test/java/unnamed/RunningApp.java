package unnamed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.quavovia.Roshan.Emulator;

/**
 * Test helper: the MIDlet started in the emulator and taken past the banner and the language
 * picker to its main canvas, with its startup done (roster, dispatcher and browser made). The
 * program's classes live in the emulator's class loader, so tests reach them by reflection.
 */
final class RunningApp {
	final Emulator emu;
	final Object canvas;

	RunningApp() throws Exception {
		emu = new Emulator("com.quavovia.Roshan.Main", "MIDlet-Name: Roshan\nMIDlet-Vendor: Quavovia\nMIDlet-Version: 1.0.0\n");
		emu.start();
		emu.command("Continue");
		emu.select(0);
		emu.waitUntil(() -> emu.current().getClass().getSimpleName().equals("MainCanvas"), 10000);
		canvas = emu.current();
		emu.waitUntil(() -> get(canvas, "browser") != null, 10000);
	}

	/** A new instance of the program's class (name without package means unnamed). */
	Object make(String className, Object... args) throws Exception {
		Class<?> c = type(className);
		for (Constructor<?> k : c.getConstructors()) {
			if (fits(k, args)) {
				return invoke(MethodHandles.publicLookup().unreflectConstructor(k), args);
			}
		}
		throw new AssertionError("no constructor of " + className + " fits");
	}

	/** Calls a public method; target is an object, or a class name for a static method. */
	Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name) && fits(m, args)) {
				MethodHandle h = MethodHandles.publicLookup().unreflect(m);
				return invoke(target instanceof String ? h : h.bindTo(target), args);
			}
		}
		throw new AssertionError("no method " + name + " of " + c.getName() + " fits");
	}

	/** A field's value, whatever its access. */
	static Object get(Object target, String name) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// declared higher up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name + " in " + target.getClass().getName());
	}

	/** Method handles, as reflective calls on these classes fail once the JDK inflates them. */
	private static Object invoke(MethodHandle h, Object[] args) throws Exception {
		try {
			return h.invokeWithArguments(args);
		} catch (Exception | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new AssertionError(t);
		}
	}

	Class<?> type(String className) throws ClassNotFoundException {
		return Class.forName(className.indexOf('.') < 0 ? "unnamed." + className : className, true,
				emu.midlet().getClass().getClassLoader());
	}

	private static boolean fits(Executable e, Object[] args) {
		Class<?>[] types = e.getParameterTypes();
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < args.length; i++) {
			Class<?> t = types[i];
			if (args[i] == null ? t.isPrimitive()
					: t.isPrimitive() ? !MethodType.methodType(t).wrap().returnType().equals(args[i].getClass())
							: !t.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
