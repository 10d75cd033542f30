import com.fourthpass.billing.midp.TrialOnLaunches;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet once in headless MicroEmulator, behind the trial stand-in set paid by this
 * call, and drives it as a user does: keys with the codes the game reads, one frame at a time.
 */
final class Game {

	static GameCanvas canvas;
	static Thread thread;
	/** The modes seen from the start to the title, in order. */
	static final List<Byte> modesSeen = new ArrayList<>();
	/** The screen when the title first showed. */
	static int[] titleScreen;

	static synchronized void start() throws Exception {
		if (canvas != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		TrialOnLaunches.setPaid(true);
		Thread watcher = new Thread(() -> {
			while (zhongkui.instance == null || (modesSeen.isEmpty() || modesSeen.get(modesSeen.size() - 1) != 2)) {
				if (zhongkui.instance != null) {
					byte mode = (byte) num("mode", zhongkui.instance.canvas);
					if (modesSeen.isEmpty() || modesSeen.get(modesSeen.size() - 1) != mode) {
						modesSeen.add(mode);
					}
				}
				Thread.onSpinWait();
			}
		});
		watcher.start();
		Headless.main(new String[] {"--resizableDevice", "128", "128", "--appclassloader", "system", "zhongkui"});
		canvas = zhongkui.instance.canvas;
		thread = zhongkui.instance.thread;
		watcher.join(30000);
		frames(2);
		titleScreen = screen();
	}

	static Field field(String name) {
		try {
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	static Object get(String name) {
		try {
			return field(name).get(canvas);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static int num(String name, Object target) {
		try {
			return ((Number) field(name).get(target)).intValue();
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static int num(String name) {
		return num(name, canvas);
	}

	static void set(String name, Object value) {
		try {
			Field f = field(name);
			if (f.getType() == byte.class) {
				f.setByte(canvas, ((Number) value).byteValue());
			} else {
				f.set(canvas, value);
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static byte[] bytes(String name) {
		return (byte[]) get(name);
	}

	static short[] shorts(String name) {
		return (short[]) get(name);
	}

	static byte[][] table(String name) {
		return (byte[][]) get(name);
	}

	/** Calls one of the game's own methods, found by name and argument count. */
	static Object call(String name, Object... args) {
		for (Method m : GameCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(canvas, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e.getCause() != null ? e.getCause() : e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** True while the game thread sits in the wait that ends each frame. */
	static boolean atFrameEnd() {
		StackTraceElement[] st = thread.getStackTrace();
		return st.length > 1 && st[0].getMethodName().equals("wait") && st[1].getClassName().equals("GameCanvas");
	}

	static void awaitFrameEnd() {
		long end = System.currentTimeMillis() + 10000;
		while (!atFrameEnd()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game thread does not reach the end of a frame");
			}
			Thread.onSpinWait();
		}
	}

	/** Lets the game run n frames, cutting each frame's pause short as notify does. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			awaitFrameEnd();
			synchronized (canvas) {
				canvas.notifyAll();
			}
			long end = System.currentTimeMillis() + 10000;
			while (atFrameEnd() && System.currentTimeMillis() < end) {
				Thread.onSpinWait();
			}
		}
		awaitFrameEnd();
	}

	/** Runs frames until the condition holds, at most max frames. */
	static void until(BooleanSupplier condition, int max) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == max) {
				throw new AssertionError("not reached in " + max + " frames");
			}
			frames(1);
		}
	}

	static void press(int key) {
		awaitFrameEnd();
		call("keyPressed", key);
		call("keyReleased", key);
		frames(1);
	}

	/** Holds a key down until the condition holds. */
	static void hold(int key, BooleanSupplier condition, int max) {
		awaitFrameEnd();
		call("keyPressed", key);
		try {
			until(condition, max);
		} finally {
			call("keyReleased", key);
		}
	}

	/** * opens the status menu; the first entry of 物品 is used, with yes. */
	static void useFirstItem() {
		press(42);
		until(() -> num("mode") == 30, 5);
		press(-2);
		press(-6);
		press(-6);
		press(-6);
	}

	/** Leaves whatever is on screen for the main menu, as its 系统菜单 entry does. */
	static void mainMenu() throws Exception {
		start();
		awaitFrameEnd();
		set("backPending", false);
		set("messageType", 0);
		set("mode", 3);
		set("loadStatus", 0);
		frames(1);
	}

	/** 开始 on the main menu, then through the opening dialog and its boss exit. */
	static void newGame() throws Exception {
		mainMenu();
		press(-6);
		until(() -> num("mode") == 10 && num("gameState") == 14, 100);
		until(() -> {
			if (num("gameState") == 14 && num("frameCount") > 5) {
				call("keyPressed", 53);
			}
			return num("gameState") == 12 && num("messageType") == 0;
		}, 300);
	}

	static int worldX() {
		return shorts("playerPos")[0] + num("scrollX");
	}

	static int y() {
		return shorts("playerPos")[1];
	}

	static int[] screen() {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		BufferedImage image = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
		return image.getRGB(0, 0, 128, 128, null, 0, 128);
	}

	static int pixel(int x, int y) {
		return screen()[y * 128 + x] & 0xffffff;
	}
}
