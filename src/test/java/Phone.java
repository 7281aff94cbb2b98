import java.io.InputStream;
import java.lang.reflect.Field;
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
		ArrayList args = new ArrayList();
		args.add("--rms");
		args.add("memory");
		new Common(context).initParams(args, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		midlet = new DCTriangle();
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.setUp();
		screen = Image.createImage(Resources.getScreenWidth(), Resources.getScreenHeight());
	}

	/**
	 * Loads a level from the start, a stage a tick, as the game loop does.
	 */
	static void level(int level) {
		GameScreen.levelIndex = level;
		GameScreen.loadStage = 0;
		while (GameScreen.loadStage < 100)
			tick(40);
	}

	/**
	 * One frame of ms as the game loop runs it, then a paint here, where a fault shows.
	 */
	static void tick(int ms) {
		DCTriangle.frameTime = ms;
		DCTriangle.frame();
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
		for (int n = 0; n < Progress.saveData.length; n++)
			Progress.saveData[n] = 2;
		for (int n = 0; n < Progress.introShown.length; n++)
			Progress.introShown[n] = true;
	}

	static Object get(String name) throws Exception {
		Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
