import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/*
* The MIDlet: canvas, game thread, keys, music and the hand-off to other screens
*/

public class DCTriangle extends MIDlet implements Runnable {

	public static int frameTime; // ms since the previous frame
	public static int pendingAction; // 1 leaves for Progress.nextScreen
	public static boolean cheatsEnabled;
	public static DCTriangle instance;
	public static final Vector keys = new Vector(); // queued {keyCode, type}, type 0 press, 3 release
	private static final Vector held = new Vector();
	static final Object lock = new Object(); // held while the game ticks or paints
	private static Canvas canvas;
	private static Player music;
	private static boolean paused;
	private static boolean running;
	private static long lastFrame;

	protected void startApp() {
		// startApp runs again after a pause; this guard keeps a single setup and game thread.
		if (instance != null)
			return;
		setUp();
		new Thread(this).start();
	}

	/**
	 * The canvas, the settings of the JAD and the game, ready for the first frame.
	 */
	void setUp() {
		instance = this;
		canvas = new Screen();
		Resources.canvas = canvas;
		Display.getDisplay(this).setCurrent(canvas);
		// JAD properties override the defaults; the level starts at 36. A value that is not a
		// number throws during setup.
		GameScreen.levelIndex = setting("Level", 36);
		Progress.difficulty = setting("Difficulty", Progress.difficulty);
		Progress.carIndex = setting("Car", Progress.carIndex);
		Progress.upgradeLevel = setting("Upgrade", Progress.upgradeLevel);
		cheatsEnabled = "true".equals(getAppProperty("Cheats"));
		GameScreen.initialize();
		running = true;
		lastFrame = System.currentTimeMillis();
	}

	private int setting(String name, int value) {
		String text = getAppProperty(name);
		return text == null ? value : Integer.parseInt(text.trim());
	}

	protected void pauseApp() {
		pause();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		playMusic(-1, 1);
		GameScreen.saveOnExit();
	}

	public void run() {
		while (running) {
			long now = System.currentTimeMillis();
			frameTime = (int) (now - lastFrame);
			lastFrame = now;
			frame();
			try {
				// The loop aims at 40 ms frames. It sleeps at least 1 ms even after an overrun, so
				// the other threads get to run.
				Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
				running = false;
			}
		}
		notifyDestroyed();
	}

	/**
	 * One frame of frameTime: the game ticks, the canvas paints, the queued keys go to the game,
	 * and a pending action leaves for the next screen.
	 */
	static void frame() {
		if (!paused) {
			synchronized (lock) {
				// Painting takes the same lock, so a paint never sees half a tick.
				GameScreen.tick(frameTime);
			}
			canvas.repaint();
			// The paint finishes before the queued keys are handled.
			canvas.serviceRepaints();
		}
		// Keys are queued by the event thread and handled here on the game thread. The loop stops
		// after switchScreen clears running.
		while (running && !keys.isEmpty()) {
			int[] key = (int[]) keys.elementAt(0);
			keys.removeElementAt(0);
			synchronized (lock) {
				if (!paused)
					GameScreen.onKey(key[0], key[1]);
				else if (key[1] == 0) {
					// The key that resumes is not played.
					paused = false;
					// Forgetting the held keys means releases of keys pressed before the pause are
					// never queued.
					releaseKeys();
					keys.removeAllElements();
					GameScreen.resume();
					// This keeps the paused time out of the next frameTime.
					lastFrame = System.currentTimeMillis();
				}
			}
		}
		// The check comes after the keys, so an action set by a key leaves in the same frame.
		if (pendingAction == 1)
			Progress.showNextScreen();
	}

	/**
	 * id -1 stops the music; loops -1 plays it until stopped.
	 */
	public static void playMusic(int id, int loops) {
		if (music != null)
			music.close();
		music = null;
		if (id != -1)
			music = play(id, loops);
	}

	static Player play(int id, int loops) {
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(Resources.loadData(id)),
					"audio/x-wav");
			player.setLoopCount(loops);
			player.start();
			return player;
		} catch (Exception e) {
			// Without an audio device the game plays on in silence.
			return null;
		}
	}

	public static void requestRepaint() {
		canvas.repaint();
	}

	/**
	 * The hand-off of a finished level-45 run: its score becomes the last result.
	 */
	public static void setState(int state, int value) {
		Progress.lastScore = GameScreen.getBonusScore();
		Progress.flush();
	}

	public static void releaseKeys() {
		held.removeAllElements();
	}

	/**
	 * The results, menu and shop screens are not part of this program: leaving for any of them
	 * saves and hands the phone back to its launcher.
	 */
	public static void switchScreen(int screen) {
		Progress.nextScreen = screen;
		Progress.flush();
		// Ending the loop makes run call notifyDestroyed.
		running = false;
	}

	public static void pause() {
		synchronized (lock) {
			paused = true;
			playMusic(-1, 1);
			Resources.stopSound();
			GameScreen.releaseImages();
		}
	}

	public static void clearScreen(Graphics graphics, boolean all) {
		if (all)
			graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		graphics.setColor(0);
		graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
				graphics.getClipHeight());
	}

	static final class Screen extends Canvas {

		Screen() {
			setFullScreenMode(true);
		}

		protected void paint(Graphics graphics) {
			synchronized (lock) {
				GameScreen.paint(graphics);
			}
		}

		protected void keyPressed(int keyCode) {
			held.addElement(new Integer(keyCode));
			keys.addElement(new int[] { keyCode, 0 });
		}

		protected void keyReleased(int keyCode) {
			// A key forgotten by releaseKeys is not released to the game.
			if (held.removeElement(new Integer(keyCode)))
				keys.addElement(new int[] { keyCode, 3 });
		}

		protected void hideNotify() {
			pause();
		}
	}
}
