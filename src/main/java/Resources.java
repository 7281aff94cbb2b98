import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

/*
* Resources, screen, keys, sound and vibration of the phone
*/

public final class Resources {

	public static Canvas canvas;
	private static String[] strings;
	private static Player sound;

	public static int getScreenWidth() {
		return canvas.getWidth();
	}

	public static int getScreenHeight() {
		return canvas.getHeight();
	}

	/**
	 * Resource id is pack << 16 | entry, kept in the file named by the whole decimal id.
	 */
	public static byte[] loadData(int id) {
		// Pack 1, entry 2 is the file res/65538.
		return read(Integer.toString(id));
	}

	private static byte[] read(String name) {
		InputStream in = Resources.class.getResourceAsStream("/res/" + name);
		if (in == null)
			throw new RuntimeException("missing resource " + name);
		try {
			byte[] data = new byte[1024];
			int length = 0;
			int read;
			// The buffer doubles whenever it fills, from 1024 to 2048 and so on, so read always
			// has room.
			while ((read = in.read(data, length, data.length - length)) != -1) {
				length += read;
				if (length == data.length) {
					byte[] bigger = new byte[length << 1];
					System.arraycopy(data, 0, bigger, 0, length);
					data = bigger;
				}
			}
			in.close();
			byte[] result = new byte[length];
			System.arraycopy(data, 0, result, 0, length);
			return result;
		} catch (IOException e) {
			throw new RuntimeException("cannot read resource " + name);
		}
	}

	/**
	 * Line n of res/strings holds string n.
	 */
	public static String getString(int id) {
		if (strings == null) {
			String text;
			try {
				// Lines split only at \n, so a \r before it stays in the line.
				text = new String(read("strings"), "UTF-8");
			} catch (IOException e) {
				throw new RuntimeException("cannot read strings");
			}
			Vector lines = new Vector();
			int start = 0;
			int end;
			while ((end = text.indexOf('\n', start)) != -1) {
				lines.addElement(text.substring(start, end));
				start = end + 1;
			}
			// The text after the last newline is a line too; a trailing newline gives an empty
			// last string.
			lines.addElement(text.substring(start));
			strings = new String[lines.size()];
			lines.copyInto(strings);
		}
		return strings[id];
	}

	/**
	 * Puts args[n] in place of each {n}, n 0..9.
	 */
	public static String format(String text, String[] args) {
		StringBuffer result = new StringBuffer();
		int n = 0;
		while (n < text.length()) {
			char c = text.charAt(n);
			// Only single digits are replaced; a digit with no argument stays as text.
			if (c == '{' && n + 2 < text.length() && text.charAt(n + 2) == '}'
					&& text.charAt(n + 1) >= '0' && text.charAt(n + 1) - '0' < args.length) {
				result.append(args[text.charAt(n + 1) - '0']);
				n += 3;
			} else {
				result.append(c);
				n++;
			}
		}
		return result.toString();
	}

	public static int getFontHeight() {
		return Font.getDefaultFont().getHeight();
	}

	/**
	 * The character a key types: positive key codes are the characters themselves.
	 */
	public static int keyChar(int keyCode) {
		return keyCode > 0 ? keyCode : 0;
	}

	/**
	 * 0 for the left soft key, 1 for select, 2 for the right soft key, -1 for other keys.
	 */
	public static int softKey(int keyCode) {
		if (keyCode == -6)
			return 0;
		if (keyCode == -5)
			return 1;
		if (keyCode == -7)
			return 2;
		return -1;
	}

	public static void vibrate(int ms) {
		Display.getDisplay(DCTriangle.instance).vibrate(ms);
	}

	public static void playSound(int n, int flag) {
		stopSound();
		// This plays once and replaces any sound still playing.
		sound = DCTriangle.play(n, 1);
	}

	public static void stopSound() {
		if (sound != null)
			sound.close();
		sound = null;
	}

	public static void clearKeys() {
		DCTriangle.keys.removeAllElements();
	}
}
