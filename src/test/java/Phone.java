import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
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
 * MicroEmulator's default device in the test JVM, as its Headless start sets it up, and the game's
 * MIDlet made ready without its thread, so tests drive the frames.
 */
final class Phone {

	static DCTriangle midlet;
	static Image screen;

	/**
	 * Runs once per JVM: the first caller sets up the emulator and the MIDlet, and later calls
	 * return at once.
	 */
	static synchronized void start() throws Exception {
		if (midlet != null)
			return;
		EmulatorContext context = new EmulatorContext() {
			DisplayComponent display = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay device = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return device;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		// Record stores are kept in memory, so Progress.flush and load round-trip within the JVM.
		ArrayList args = new ArrayList();
		args.add("--rms");
		args.add("memory");
		new Common(context).initParams(args, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		midlet = new DCTriangle();
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.setUp();
		// An off-screen image the size of the game screen, painted on every tick.
		screen = Image.createImage(Resources.getScreenWidth(), Resources.getScreenHeight());
	}

	/**
	 * Loads a level from the start, a stage a tick, as the game loop does.
	 */
	static void level(int level) {
		GameScreen.levelIndex = level;
		GameScreen.loadStage = 0;
		// One 40 ms tick per load stage, until the stage reaches 100.
		while (GameScreen.loadStage < 100)
			tick(40);
	}

	/**
	 * One frame of ms as the game loop runs it, then a paint here, where a fault shows.
	 */
	static void tick(int ms) {
		DCTriangle.frameTime = ms;
		DCTriangle.frame();
		// Painting is done under DCTriangle.lock.
		synchronized (DCTriangle.lock) {
			GameScreen.paint(screen.getGraphics());
		}
	}

	/**
	 * A key pressed and released on the canvas.
	 */
	static void key(int keyCode) {
		DCTriangle.Screen canvas = (DCTriangle.Screen) Resources.canvas;
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	/**
	 * The hints shown and the intros seen, so that play starts at once.
	 */
	static void seen() {
		for (int n = 0; n < Progress.hints.length; n++)
			Progress.hints[n] = 2;
		for (int n = 0; n < Progress.introShown.length; n++)
			Progress.introShown[n] = true;
	}

	/**
	 * Waits on the platform until a jump would come down offset percent of the half width right
	 * of the next platform's middle, jumps, and plays until the car stands again or a message
	 * opens.
	 */
	static void jump(int offset) throws Exception {
		// 8192 is one pixel in the units of miss. Up to 2000 ticks of 4 ms bound the wait to 8 s
		// of game time.
		for (int n = 0; n < 2000 && (Math.abs(miss(1, offset)) > 8192 || cooling()); n++)
			tick(4);
		land();
	}

	/**
	 * With the car swaying its most, jumps when it would come down far from both platforms.
	 */
	static void fall() throws Exception {
		Field sway = GameScreen.class.getDeclaredField("sway");
		sway.setAccessible(true);
		// Sets the sway to its limit in timers[2].
		sway.setInt(null, timers()[2]);
		// Far means more than 40 px from the next platform and more than 25 px from the current
		// one.
		for (int n = 0; n < 2000 && (Math.abs(miss(1, 0)) < 40 * 8192
				|| Math.abs(miss(0, 0)) < 25 * 8192 || cooling()); n++)
			tick(4);
		land();
	}

	// a landing blocks the next jump for a while
	private static boolean cooling() throws Exception {
		return timers()[17] > 0;
	}

	private static void land() throws Exception {
		press(53);
		Actor car = (Actor) get("playerCar");
		// n == 0 forces at least one tick even if the car's state is already 0 just after the
		// press.
		for (int n = 0; n < 2000 && (car.state != 0 || n == 0) && GameScreen.messageProgress == 0; n++)
			tick(4);
	}

	/**
	 * A key pressed and released, handed to the game in a frame of no time.
	 */
	static void press(int keyCode) {
		key(keyCode);
		// A zero-length frame handles the key without moving game time on.
		tick(0);
	}

	// where a jump from here would come down on the platform ahead segments up, less the aim,
	// in 1/8192 px
	private static int miss(int ahead, int offset) throws Exception {
		Actor car = (Actor) get("playerCar");
		Actor[] road = (Actor[]) get("roadActors");
		int[][][][] boxes = (int[][][][]) get("platformBoxes");
		Actor from = road[GameScreen.segmentIndex];
		Actor to = road[GameScreen.segmentIndex + ahead];
		int[] launch = boxes[from.kind][from.animation][0];
		int[] box = boxes[to.kind][to.animation][1];
		int[] start = position(from);
		int[] end = position(to);
		int x = start[0] + launch[0];
		int y = start[1] + launch[1];
		// There is one launch speed per platform kind, so any kind above 3 throws.
		int speed = new int[] { -3927, -4437, -3655, -3740 }[from.kind];
		int frames = car.getFrameCount();
		// Drift is zero on the middle frame and grows with the frame's distance from it, changing
		// sign on either side.
		int drift = ((car.frame - (frames >> 1)) * (4194304 / frames) >> 16) * 5950 >> 8;
		// Starts t at the top of the arc, where the vertical speed reaches zero. For kind 0: 3927
		// * 1000 / 10030 = 391.
		int t = speed * -1000 / 10030;
		// Steps on until the falling car passes the top of the target box; 24576 is 3 px.
		while (y + speed * t + (10030 * (t * t / 1000) >> 1) + 24576 < end[1] + box[1])
			t++;
		int target = end[0];
		if (to.kind == 3 && ahead > 0) {
			// A kind 3 platform ahead swings on at half speed: the game's own probe tells where.
			Method probe = GameScreen.class.getDeclaredMethod("moveActor",
					new Class[] { int.class, int.class, int.class });
			probe.setAccessible(true);
			probe.invoke(null, new Object[] { new Integer(GameScreen.segmentIndex + ahead),
					new Integer(0), new Integer(t * (((Integer) get("maxSpeed")).intValue() >> 1)) });
			target = (((int[]) get("pointBuffer"))[0] - to.getBounds(0)[0]) * 8192;
		}
		// The aim is the box's left edge plus half its width, plus offset percent of that half. An
		// offset of 50 on a 64 px box aims 16 px right of the middle.
		return x + drift * t - (target + box[0] + box[2] / 2 + box[2] * offset / 200);
	}

	private static int[] position(Actor actor) throws Exception {
		Method method = GameScreen.class.getDeclaredMethod("positionOf", new Class[] { Actor.class });
		method.setAccessible(true);
		method.invoke(null, new Object[] { actor });
		int[] point = (int[]) get("pointBuffer");
		// pointBuffer is shared with the game, so its values are copied out here, scaled to 1/8192
		// px.
		return new int[] { point[0] * 8192, point[1] * 8192 };
	}

	/**
	 * The loop runs on after the game handed over to another screen, which would end it.
	 */
	static void carryOn() throws Exception {
		Field running = DCTriangle.class.getDeclaredField("running");
		running.setAccessible(true);
		running.setBoolean(null, true);
	}

	/**
	 * The right soft key in an open message: the screen the game saved to leave for.
	 */
	static int leave() throws Exception {
		tick(500);
		press(-7);
		// Cleared so that the returned screen can only come from the saved record.
		Progress.nextScreen = 0;
		Progress.load();
		carryOn();
		return Progress.nextScreen;
	}

	static int[] timers() throws Exception {
		return (int[]) get("timers");
	}

	static int last() throws Exception {
		return ((byte[][]) get("trackSegments")).length - 1;
	}

	/**
	 * Reads private static fields only; the instance passed is null.
	 */
	static Object get(String name) throws Exception {
		Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
