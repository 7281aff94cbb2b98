/*
 * Keeps the saved progress in static fields and mirrors them in one record of the "progress"
 * record store. The static initializer sizes the arrays, GameScreen.totals among them, before it
 * calls load, so the first use of the class reads back the last save. flush writes the same fields
 * in the same order. Hints go from 0 to 1 in newHint and from 1 to 2 in commitHints, which also
 * saves.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/*
* Saved progress, one record read when the class loads and written by flush
*/

public final class Progress {

	public static boolean[] introShown;
	/**
	 * A byte per one-time hint: 0 not shown, 1 shown, 2 acknowledged.
	 */
	public static byte[] hints;
	public static int savedBonus;
	public static int carIndex; // car in bits 0..3, score level (sixths of the bar) from bit 4
	public static int upgradeLevel;
	public static int difficulty;
	public static int nextScreen;
	public static int lastScore;
	public static boolean resultPending;
	public static int resultState;
	private static byte[] upgradePercents; // the shop's progress through each upgrade

	public static boolean newHint(int n) {
		// Returns true only while hint n is still 0; marking it 1 makes every later call return
		// false.
		if (hints[n] != 0)
			return false;
		hints[n] = 1;
		return true;
	}

	public static void commitHints() {
		// Only hints marked 1 become 2; hints never shown stay 0.
		for (int n = 0; n < hints.length; n++)
			if (hints[n] == 1)
				hints[n] = 2;
		flush();
	}

	public static void resetLevel() {
		// Keeps the car in bits 0..3 and drops the score level above them, e.g. 0x35 becomes 5.
		carIndex &= 0xf;
		resultPending = false;
		resultState = 0;
	}

	public static int upgradePercent(int level) {
		// Upgrades below upgradeLevel count as complete; from upgradeLevel on, level must be 0..2
		// to index the stored percents.
		if (level < upgradeLevel)
			return 100;
		return upgradePercents[level];
	}

	public static void showNextScreen() {
		// Cleared first so that the next frame does not hand off again.
		DCTriangle.pendingAction = 0;
		DCTriangle.switchScreen(nextScreen);
	}

	public static void flush() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// This order is the record layout and must match load field for field.
			for (int n = 0; n < introShown.length; n++)
				out.writeBoolean(introShown[n]);
			out.write(hints);
			out.write(upgradePercents);
			out.writeInt(savedBonus);
			out.writeInt(carIndex);
			out.writeInt(upgradeLevel);
			out.writeInt(difficulty);
			out.writeInt(nextScreen);
			out.writeInt(lastScore);
			out.writeBoolean(resultPending);
			out.writeInt(resultState);
			for (int n = 0; n < 3; n++)
				out.writeInt(GameScreen.totals[n]);
			out.writeInt(GameScreen.totalTime);
			out.writeInt(GameScreen.topCombo);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("progress", true);
			// The first save adds record 1, and later saves overwrite it.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			// The game goes on without saving.
		}
	}

	/**
	 * Reads the saved record back, if there is one.
	 */
	static void load() {
		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() != 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int n = 0; n < introShown.length; n++)
					introShown[n] = in.readBoolean();
				// readFully fills the arrays at the lengths the static initializer gave them, 16
				// and 3 bytes.
				in.readFully(hints);
				in.readFully(upgradePercents);
				savedBonus = in.readInt();
				carIndex = in.readInt();
				upgradeLevel = in.readInt();
				difficulty = in.readInt();
				nextScreen = in.readInt();
				lastScore = in.readInt();
				resultPending = in.readBoolean();
				resultState = in.readInt();
				for (int n = 0; n < 3; n++)
					GameScreen.totals[n] = in.readInt();
				GameScreen.totalTime = in.readInt();
				GameScreen.topCombo = in.readInt();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// A record that cannot be read leaves the progress new.
		}
	}

	static {
		// These are made before load so that it has arrays to fill in place.
		introShown = new boolean[46];
		hints = new byte[16];
		upgradePercents = new byte[3];
		GameScreen.totals = new int[3];
		load();
	}
}
