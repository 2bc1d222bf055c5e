package game;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's headless phone (in-memory record stores) running game.MainMidlet
 * from the test class path, so tests see the game's statics. One boot per JVM.
 */
public final class Phone {
	/**
	 * Set by the emulator's platformRequest, which always reports false.
	 */
	static String openedUrl;

	private static Common emulator;

	/** The phone without the game: lcdui, record stores and resources work. */
	public static synchronized void device() {
		// The device is set up only once per JVM; later calls return at once.
		if (emulator != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { openedUrl = url; return false; }
		};
		emulator = new Common(context);
		ArrayList args = new ArrayList();
		args.add("--rms");
		// Memory record stores vanish with the JVM, so each run starts with empty stores.
		args.add("memory");
		args.add("--appclassloader");
		// With the system class loader the MIDlet shares the test's classes, so tests read and
		// write the game's own statics.
		args.add("system");
		args.add("--resizableDevice");
		// A resizable 240 by 320 screen, the size the tests paint and wrap text for.
		args.add("240");
		args.add("320");
		args.add("game.MainMidlet");
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
	}

	/** The phone running the game. */
	public static synchronized void boot() {
		device();
		if (MainMidlet.instance != null) {
			return;
		}
		emulator.initMIDlet(true);
		// initMIDlet starts the game, and the statics are usable only once MainMidlet.instance is
		// set.
		waitFor(() -> MainMidlet.instance != null, 5000);
	}

	public static GameCanvas canvas() {
		Object current = Display.getDisplay(MainMidlet.instance).getCurrent();
		return current instanceof GameCanvas ? (GameCanvas) current : null;
	}

	/** Presses and releases a key as the emulator's window does, between frames, holding it for a few frames. */
	public static void key(int keyCode) {
		GameCanvas canvas = canvas();
		// A press during a frame's update could be wiped by the key reset at the end of that
		// frame.
		betweenFrames();
		canvas.keyPressed(keyCode);
		// The key is held long enough for at least one frame to see it pressed.
		pause(250);
		canvas.keyReleased(keyCode);
		pause(150);
	}

	/** Reads a static field, private ones too. */
	public static Object get(Class owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			// A null owner works only for static fields.
			return field.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Boots the game and answers the sound question with back (sound off); waits for the title menu. */
	public static void toTitle() {
		boot();
		waitFor(() -> GameCanvas.state == 1 && canvas() != null, 10000);
		// -7 is BACK, which answers the sound question with sound off.
		key(-7);
		waitFor(() -> GameCanvas.state == 4 && !GameCanvas.loading, 20000);
		nextFrame(); // the title's key reset, at the end of the frame that showed it
	}

	/** Reads a field of an object, private ones too. */
	public static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static byte menuState() {
		// Reflection boxes the byte field as a Byte.
		return ((Byte) get(GameScreen.class, "menuState")).byteValue();
	}

	/** Waits until the canvas shows menu state {@code state}, loaded, and the frame that set it is over. */
	public static boolean at(int state) {
		// False when the state is not reached within 15 seconds, or when no new frame follows
		// within 5 seconds.
		return waitFor(() -> canvas() instanceof GameCanvas && GameCanvas.state == 4 && !GameCanvas.loading
				&& menuState() == state, 15000) && nextFrame();
	}

	/**
	 * Waits until the game loop sleeps or waits between frames, its update over: a key pressed then is not
	 * wiped by the closing key reset of a frame under way.
	 */
	public static void betweenFrames() {
		Thread loop = (Thread) get(GameCanvas.class, "thread");
		waitFor(() -> loop.getState() == Thread.State.TIMED_WAITING || loop.getState() == Thread.State.WAITING, 5000);
	}

	/** Waits until the game loop starts another frame: all that the frame under way does is done. */
	public static boolean nextFrame() {
		// lastTime changes once per frame, so a different value means the frame under way has
		// ended.
		Object frame = get(GameCanvas.class, "lastTime");
		return waitFor(() -> !frame.equals(get(GameCanvas.class, "lastTime")), 5000);
	}

	public interface Condition {
		boolean holds();
	}

	/** Waits until the condition holds; false when it does not within the time. */
	public static boolean waitFor(Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			// The condition is tested before the clock, so a condition that already holds returns
			// true even with a time of 0.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pause(20);
		}
		return true;
	}

	public static void pause(long millis) {
		try {
			// An interrupt is ignored, so the pause may end early.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
