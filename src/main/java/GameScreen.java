/*
 * Runs one level of a platform-jumping game on a MIDP canvas. stepLoading builds the level one
 * stage per call. After that, tick moves the swinging platforms, the car's jump arc and landings,
 * the camera scroll, combos, checkpoints and dialogs, and paint draws the tile grid, backdrop,
 * road actors, HUD and overlay. All state is static and shared: timers holds slotted level
 * variables, physicsState holds the current flight, and pointBuffer is a scratch area that helpers
 * such as positionOf, toFixed and toPixels write into, so callers must read it straight away.
 * initialize must run before sin, cos or drawNumber are used, and tick, paint and onKey do their
 * game work only once loadStage reaches 100. Level 45 takes its own path: lanes step sideways,
 * rows are 13 tiles, the car is random and the grid is periodically rebased.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
* Main game screen, logic
*/

public final class GameScreen {

	public static boolean debugMode;
	/**
	 * Maps an Integer shape id to its loaded short[] shape; createActor fills it so each id is
	 * loaded once, and reset clears it.
	 */
	private static Hashtable shapeCache;
	/**
	 * Every actor made by createActor is appended here; reset flushes each one and then empties
	 * the list.
	 */
	private static Vector activeSprites;
	/**
	 * Width in tiles of every segment's tile rows: 11 normally and 13 for level 45, set at the end
	 * of loadTrack; tileData arrays are read row by row with this stride.
	 */
	private static int tilesPerRow;
	/**
	 * Two digit actors picked by bit 0 of drawNumber's flags: frames 0 to 9 are digits, 10
	 * replaces suppressed leading digits, 11 is drawn before the value when flag bit 1 is set, and
	 * 12 before a negative value.
	 */
	public static Actor[] digitSets;
	private static int screenHeight;
	private static int screenWidth;
	public static int messageProgress; // dialog open progress, 500 when fully shown
	/**
	 * Set to 300 by closeMessage and counted down in tick; while it is above zero, drawOverlay
	 * draws a closing panel whose height shrinks with it.
	 */
	public static int fadeTime;
	public static TextRenderer messageBox;
	public static String[] messageArgs;
	public static Actor messageTitle; // sprite for message dialogs
	/**
	 * Slots: 0 and 1 panel width and height, 2 title text id, 3 body text id, 5 music slot or -1
	 * for none.
	 */
	public static int[] messageBounds; // dialog size, text ids and music slot
	/**
	 * Wrapped lines of text 55, blinked at the bottom of the screen until the first jump sets
	 * helpVisible.
	 */
	private static String[] helpLines;
	/**
	 * Set by jump; once true, paint shows the checkpoint help in helpTexts instead of helpLines.
	 */
	public static boolean helpVisible;
	/**
	 * Scratch slots: positionOf, placeAt, toFixed and toPixels leave an x,y pair in slots 0 and 1,
	 * smoothCurve reads four control points from 0 to 3, and moveCar builds a box in 0 to 3; each
	 * value must be read before the next helper call overwrites it.
	 */
	private static int[] pointBuffer;
	/**
	 * Fixed point with 7 fractional bits: whole points are score >> 7, so 12800 is 100 points.
	 */
	private static int score;
	public static TextStyle titleStyle;
	public static TextStyle plainStyle;
	public static TextStyle highlightStyle;
	public static TextStyle dimStyle;
	/**
	 * Track index from loadTrack; the value 45 switches on the sideways-lane mode throughout the
	 * class.
	 */
	public static int levelIndex;
	/**
	 * Set to 400 on a landing and counted down; drawPlayer slides the car from its pre-landing
	 * offset (physicsState 5 and 6) to the platform over that time.
	 */
	private static int snapTime;
	public static Image backBuffer;
	private static int randomSeed;
	/**
	 * Slots 0 to 3 are drawn under occupied kind 0 and 1 platforms, 4 to 6 are hanging-platform
	 * mounts, 7 the hanging backing, 8 the start and finish marker; slot 9 is null and updateAll
	 * skips it.
	 */
	private static Actor[] roadSprites;
	/**
	 * One actor per track segment, built by buildActors with kind taken from trackSegments; index
	 * equals segment number.
	 */
	private static Actor[] roadActors;
	/**
	 * Slot 0 holds the combo pop-up position and digit shapes, slot 1 the line shape drawn around
	 * the car during a combo, slot 2 the animation started on a perfect landing.
	 */
	private static Actor[] comboSprites;
	/**
	 * Two images alternated by column parity and drawn on grid cells that carry the 0x80 flag.
	 */
	private static Image[] stripeImages;
	/**
	 * Fixed point with 13 fractional bits; a landing adds missSway >> 13 (or goodSway >> 13) to
	 * the sway, and type 2 checkpoints scale both by a percentage.
	 */
	private static int missSway;
	private static int goodSway;
	/**
	 * Current rocking amplitude of the car, clamped by setSway to plus or minus timers[2].
	 */
	private static int sway;
	/**
	 * Multiplies elapsed ms into playerCar.time; 256 gives one sway time unit per ms because
	 * setSway reads time >> 8. Type 3 checkpoints scale it.
	 */
	private static int swaySpeed;
	/**
	 * Flight slots: 0 launch vertical speed (negative is up), 1 and 2 launch y and x, 3 air time
	 * in ms, 4 horizontal speed, 5 and 6 car minus landing point in pixels, used for the landing
	 * slide.
	 */
	private static int[] physicsState;
	/**
	 * Pixel y the respawned car rises to; recorded by movePlatforms while respawnTime is 1.
	 */
	private static int lastY;
	private static Actor playerCar;
	private static Actor smokeSprite;
	/**
	 * Per car frame, collision boxes as x, y, width, height quads relative to the car, in car
	 * units (8192 per pixel).
	 */
	private static final int[][] carBoxes;
	/**
	 * Indexed by platform kind and animation: entry 0 is the launch offset x,y added when jumping
	 * from it, entry 1 the landing box x, y, width, height, both in car units.
	 */
	private static final int[][][][] platformBoxes;
	private static Actor[] wallSprites;
	/**
	 * Ground images indexed by tileset timers[3]; only the slot of the current tileset is loaded.
	 */
	private static Image[] tileImages;
	/**
	 * 256 steps per full turn, values scaled so 1024 is one; filled by initialize.
	 */
	private static short[] sineTable;
	/**
	 * Platform time units advanced per ms by roadSpeedFor; starts at 256 (270 for level 45 via
	 * 72/68) and type 3 checkpoints scale it.
	 */
	private static int maxSpeed;
	/**
	 * Sum of frame times while no dialog is open, reset by setPhase; paint blinks help with it and
	 * finishRace adds it to totalTime.
	 */
	private static int elapsedTicks;
	/**
	 * Tile bytes for every track, read row by row; loadTrack nulls the ones the current track does
	 * not use.
	 */
	private static byte[][] tileData;
	/**
	 * Per segment five bytes: 0 tile index into tileData, 1 theme, 2 platform kind code, 3 start
	 * angle, 4 bonus flag set by buildActors.
	 */
	private static byte[][] trackSegments;
	/**
	 * Slot 0 is the ground strip whose frame shows upgrade progress; slot 1 supplies the shapes
	 * used for band edges in drawBackgroundBand.
	 */
	private static Actor[] backdropSprites;
	private static boolean[] themesUsed;
	private static Image[] sheetImages;
	/**
	 * Per theme, the 17 by 17 tiles cut from its sheet, row by row.
	 */
	private static Image[][] frameImages;
	/**
	 * Maps the low 7 bits of a grid cell to a tile image: theme t's tiles start at t * 5, and slot
	 * 2 is seeded with the ground tile.
	 */
	private static Image[] tileLookup;
	private static int firstVisible;
	/**
	 * Entries of six bytes for the chosen difficulty: type, help index, unused slot 2, segment,
	 * and two parameters.
	 */
	private static byte[][] checkpoints;
	/**
	 * How many times each checkpoint type has fired; drawSparks, tick and checkCheckpoints scale
	 * their effects with it.
	 */
	private static int[] checkpointCounts;
	/**
	 * Which checkpoint types appear in the level; type 0 decides whether the spark particles are
	 * created and moved.
	 */
	private static boolean[] checkpointTypes;
	private static String[][] helpTexts;
	/**
	 * Segment the car stands on or jumped from; only landings and the skip cheat advance it.
	 */
	public static int segmentIndex;
	private static Actor[] particles;
	private static int lastVisible;
	private static int lastVisibleY;
	/**
	 * After a fall moveCar sets 1 (so movePlatforms records the respawn spot) and then 2; tick
	 * then adds elapsed ms until 800 respawns the car.
	 */
	private static int respawnTime;
	private static Actor gradeSprite;
	/**
	 * Set to 6000 by a perfect landing and counted down in tick; the combo ends when it reaches
	 * zero.
	 */
	private static int comboTime;
	/**
	 * Segments advanced by landings while comboTime is running; added to the points of each graded
	 * landing.
	 */
	private static int comboCount;
	private static int bestCombo;
	/**
	 * Ms since the last combo increment; the pop-up shows while it is between 0 and 800.
	 */
	private static int comboPopupTime;
	/**
	 * Fill of the HUD bar in score units, capped at maxScores[levelIndex] by updateBar.
	 */
	public static int barScore;
	/**
	 * Slot 0 bar end marker, 1 and 2 bar back and fill (null for level 45), 3 gives layout points
	 * through getBounds, 4 the bonus icon (null unless bonusUnlocked).
	 */
	private static Actor[] panelSprites;
	/**
	 * Landings graded 0 miss, 1 good, 2 perfect; 3 counts the falls.
	 */
	public static int[] gradeCounts;
	/**
	 * Set to 500 on a fall and decreased every tick; while positive it shakes the camera and holds
	 * the respawn count.
	 */
	private static int pauseTimer;
	/**
	 * Vertical camera shake in pixels added in updateScroll; after clamping it keeps only the part
	 * that fit inside the grid.
	 */
	private static int scrollOffset;
	private static final int[] palette;
	/**
	 * 0 playing, 1 results dialog, 3 after the third fall, 5 intro scroll, 6 only inside
	 * showResults, 7 level 45 end dialog.
	 */
	public static int phase;
	/**
	 * Counts 0 to 90 in steps of 10 while stepLoading runs one stage per tick, and 100 once the
	 * level is ready.
	 */
	public static int loadStage;
	/**
	 * Per track, segments * 384 scaled by the speed and score percents; the HUD bar and scoreLevel
	 * divide by it.
	 */
	public static int[] maxScores;
	/**
	 * Shared slots: 0 speed percent, 1 score percent, 2 sway limit, 3 ground tileset (0 to 2), 4
	 * checkpoint effect in force, 5 and 6 help text index and its countdown, 8 jumps since leaving
	 * a platform, 9 bonus count (at most 99), 10 HUD redraw flag, 11 segment count used for grid
	 * rebasing, 12 and 13 scroll y from and to, 14 current scroll y, 15 and 16 scroll duration and
	 * elapsed, 17 cooldown after a landing, 18 and 19 grid origin x and y, 20 segment the last
	 * scroll ended on, 21 and 22 scroll x from and to, 23 current scroll x, 24 race clock, 25 par
	 * time.
	 */
	private static int[] timers;
	/**
	 * Both bonus sprites are updated and drawn only while their flag is false; stage 60 sets flag
	 * true so they start hidden.
	 */
	private static Actor bonusJumpSprite;
	private static Actor bonusGainSprite;
	/**
	 * Forces paint to repaint the world under an open dialog and drawScrolledBackBuffer to refill
	 * the whole back buffer; drawOverlay clears it.
	 */
	public static boolean redrawNeeded;
	private static int gridWidth;
	private static int gridHeight;
	/**
	 * gridWidth by gridHeight cells, row 0 at the top; the low 7 bits index tileLookup, value 1
	 * draws nothing, bit 0x80 adds a stripe.
	 */
	private static byte[] gridCells;
	public static int[] totals;
	public static int totalTime;
	public static int topCombo;
	public static boolean loading; // true while loading
	/**
	 * Shape ids per platform kind for its animations, -1 for none; buildActors passes a row to
	 * createActor.
	 */
	private static final int[][] platformShapes;
	/**
	 * Grid pixel position held at the back buffer's logical origin; a multiple of 17 after a full
	 * refill.
	 */
	private static int bufferX;
	private static int bufferY;
	/**
	 * Tile columns and rows the back buffer's wrap seam has moved, negative when scrolling left or
	 * up, reset to 0 after a whole buffer width or height.
	 */
	private static int bufferTileX;
	private static int bufferTileY;

	/**
	 * Pixel y of segment i's bottom edge; segments stack upward from the grid bottom. With
	 * gridHeight 40, tilesPerRow 11 and a 33 tile segment 0, yOfRow(1) = (440-33)/11*17 = 629.
	 */
	private static final int yOfRow(int segment) {
		int tiles = gridHeight * tilesPerRow;
		while (--segment >= 0)
			tiles -= tileData[trackSegments[segment][0]].length;
		return tiles / tilesPerRow * 17;
	}

	/**
	 * Level 45 lanes step 3 tiles right per segment from column gridWidth-25, so with gridWidth 40
	 * segment 2 gives (40-25+6)*17 = 357; other levels return the left edge of a centred 11 tile
	 * road, (40-11)*17>>1 = 246.
	 */
	private static final int xOfLane(int segment) {
		if (levelIndex == 45)
			return ((gridWidth - 13 - 12 + segment * 3) * 17);
		return (gridWidth - 11) * 17 >> 1;
	}

	/**
	 * Sets up an eased camera move to segment to; from -1 means start from the camera's current x
	 * and y instead of a segment's position.
	 */
	private static void startScroll(int from, int to) {
		// Shifts the level 45 lane x so the camera frames a 170 pixel wide lane area within the
		// screen width.
		int offset = 170 - screenWidth;
		int targetX = xOfLane(to) + offset;
		int startX = timers[23];
		if (from != -1)
			startX = xOfLane(from) + offset;
		timers[21] = startX;
		timers[22] = targetX;
		int targetY = yOfRow(to) - screenHeight;
		int startY = timers[14];
		if (from != -1)
			startY = yOfRow(from) - screenHeight;
		timers[12] = startY;
		timers[13] = targetY;
		// Duration in ms at 136 pixels per second, at least 1 so the divide in updateScroll is
		// safe; a 272 pixel move takes 2000 ms.
		timers[15] = Math.max(Math.abs(targetY - startY) * 1000 / 136, 1);
		timers[16] = 0;
		// Applies the first ms at once so the camera fields are valid before the next paint.
		updateScroll(1);
	}

	/**
	 * Advances the camera along the eased path by delta ms and writes the result into timers 23
	 * (x) and 14 (y); onKey passes a huge delta to end the intro at once.
	 */
	private static final void updateScroll(int delta) {
		int startY = timers[12];
		int targetY = timers[13];
		timers[16] = Math.min(timers[16] + delta, timers[15]);
		// On arrival the finishing segment is recorded, and a change of segment lets rebaseGrid
		// shift the level 45 grid.
		if (timers[16] == timers[15]) {
			int previous = timers[20];
			timers[20] = segmentIndex;
			if (previous != timers[20])
				rebaseGrid();
		}
		// Finishing the intro scroll marks the intro as seen for this level and starts play.
		if (timers[16] == timers[15] && phase == 5) {
			Progress.introShown[levelIndex] = true;
			setPhase(0);
		}
		if (levelIndex == 45) {
			int startX = timers[21];
			int targetX = timers[22];
			// Control points target, start, target, target make smoothCurve begin at start and end
			// at target; the curve can overshoot, hence the clamp below.
			pointBuffer[0] = targetX;
			pointBuffer[1] = startX;
			pointBuffer[2] = targetX;
			pointBuffer[3] = targetX;
			// Progress as a 12 bit fraction: elapsed 500 of 1000 ms gives 2048.
			timers[23] = smoothCurve((timers[16] << 12) / timers[15]);
			int x = timers[23];
			// Keeps x between start and target whichever way the camera moves.
			if (startX <= targetX)
				x = Math.max(Math.min(x, targetX), startX);
			else
				x = Math.max(Math.min(x, startX), targetX);
			timers[23] = x;
		} else
			timers[23] = gridWidth * 17 - screenWidth >> 1;
		pointBuffer[0] = targetY;
		pointBuffer[1] = startY;
		pointBuffer[2] = targetY;
		pointBuffer[3] = targetY;
		timers[14] = smoothCurve((timers[16] << 12) / timers[15]);
		int y = timers[14];
		if (startY <= targetY)
			y = Math.max(Math.min(y, targetY), startY);
		else
			y = Math.max(Math.min(y, startY), targetY);
		timers[14] = y;
		// The shake is added and the camera clamped in grid coordinates (timers[19] is the grid
		// origin) so it never shows outside rows 0 to gridHeight.
		timers[14] += scrollOffset;
		timers[14] += timers[19];
		timers[14] = Math.max(timers[14], 0);
		timers[14] = Math.min(timers[14], gridHeight * 17 - screenHeight);
		timers[14] -= timers[19];
		// Whatever shake survived the clamp is kept, so later code sees the offset actually
		// applied.
		scrollOffset = timers[14] - y;
	}

	// Catmull-Rom style curve through pointBuffer[0..3], t in 12-bit fixed point
	private static final int smoothCurve(int t) {
		// At t = 0 the result is pointBuffer[1]; at t = 4096 the terms sum to 2*(P2 - P1), halved
		// and added to P1, giving pointBuffer[2].
		int square = t * t >> 12;
		int cube = square * t >> 12;
		return ((((-pointBuffer[0] + pointBuffer[2]) * t >> 12)
				+ (((pointBuffer[0] << 1) - 5 * pointBuffer[1] + (pointBuffer[2] << 2) - pointBuffer[3]) * square >> 12)
				+ ((-pointBuffer[0] + 3 * (pointBuffer[1] - pointBuffer[2]) + pointBuffer[3]) * cube >> 12)) >> 1)
				+ pointBuffer[1];
	}

	/**
	 * Builds the four text styles, registers two of them with TextRenderer, creates the digit sets
	 * once and fills the sine table.
	 */
	public static final void initialize() {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		titleStyle = new TextStyle(boldFont, 16777215, 4328962, true);
		plainStyle = new TextStyle(font, 0, 0, false);
		highlightStyle = new TextStyle(largeFont, 15260712, 3483403, true);
		dimStyle = new TextStyle(font, 0, 0, false);
		TextRenderer.setStyles(highlightStyle, titleStyle);
		// Created only once, so repeated initialize calls reuse the same digit actors.
		if (digitSets == null)
			digitSets = new Actor[] {
					createSingle(262251), createSingle(131174) };
		// quarter sine wave by rotation, mirrored into a 256 entry table
		int sine = 0;
		int cosine = 1024;
		int angle;
		for (angle = 0; angle < 64; angle++) {
			sineTable[angle] = (short) sine;
			// Rotates the vector by 25/1024 radian per step; 64 steps cover about 1.5625 radians,
			// close to a quarter turn, with the peak near 1024.
			cosine -= sine * 25 >> 10;
			sine += cosine * 25 >> 10;
		}
		// Entries 64 to 127 mirror the rising quarter and 128 to 255 negate the first half.
		for (; angle < 256; angle++) {
			if (angle < 128)
				sineTable[angle] = sineTable[63 - (angle - 64)];
			else
				sineTable[angle] = (short) (-sineTable[angle - 128]);
		}
	}

	/**
	 * Draws value with a digit actor and returns the width used; a null graphics only measures.
	 * Flags: bit 0 picks the digit set, bit 1 forces a leading sign glyph, bit 2 blanks leading
	 * zeros.
	 */
	public static final int drawNumber(Graphics graphics, int value, int divisor,
			int x, int y, int flags) {
		int startX = x;
		Actor actor;
		int width = (actor = digitSets[flags & 1]).getWidth();
		// A negative value gets a sign glyph and is then drawn as its absolute value.
		if (value < 0) {
			if (graphics != null) {
				actor.setFrame(12);
				actor.drawAt(graphics, x, y);
			}
			x += width;
			value = -value;
		} else if ((flags & 0x2) != 0) {
			if (graphics != null) {
				actor.setFrame(11);
				actor.drawAt(graphics, x, y);
			}
			x += width;
		}
		// divisor -1 picks the largest power of ten not above value: 1234 gives 1000, and 0 gives
		// 1.
		if (divisor == -1) {
			for (divisor = 1; divisor * 10 <= value; divisor *= 10) {}
		}
		int capped;
		// Values too wide for the divisor are capped: 1234 with divisor 100 prints 999.
		int remainder = capped = Math.min(value, divisor * 10 - 1);
		for (; divisor != 0; divisor /= 10) {
			int digit = remainder / divisor;
			if (graphics != null) {
				actor.setFrame(digit);
				// With flag bit 2, value 42 and divisor 1000 draw two blank glyphs, then 4 and 2.
				if ((flags & 0x4) != 0 && (capped == 0 || divisor > capped))
					actor.setFrame(10);
				actor.drawAt(graphics, x, y);
				remainder -= digit * divisor;
			}
			x += width;
		}
		return x - startX;
	}

	/**
	 * Pixel height of a segment: its tile count divided by the row width, times 17.
	 */
	private static final int rowPixels(int segment) {
		return tileData[trackSegments[segment][0]].length / tilesPerRow * 17;
	}

	/**
	 * Speed for a segment's platform: 0 three or more segments ahead, kind 3 runs at half speed
	 * while its state is 0, other kinds move only in state 1.
	 */
	private static final int roadSpeedFor(int segment) {
		if (segment - segmentIndex >= 3)
			return 0;
		Actor actor;
		int state = (actor = roadActors[segment]).state;
		if (actor.kind == 3) {
			if (state == 0)
				return maxSpeed >> 1;
		} else if (state != 1)
			return 0;
		return maxSpeed;
	}

	/**
	 * Releases level data and actors; a finished level has loadStage reset so the next tick
	 * reloads from stage 0.
	 */
	public static final void reset() {
		if (loadStage >= 100)
			loadStage = 0;
		helpLines = null;
		helpTexts = null;
		closeMessage();
		fadeTime = 0;
		tileData = null;
		checkpoints = null;
		trackSegments = null;
		releaseImages();
		for (int index = 0; index < activeSprites.size(); index++)
			((Actor) activeSprites.elementAt(index)).flush();
		shapeCache.clear();
		stripeImages = null;
		tileImages = null;
		// In debug mode the sheet images survive reset.
		if (!Actor.debugMode)
			sheetImages = null;
		frameImages = null;
		tileLookup = null;
		roadActors = null;
		activeSprites.removeAllElements();
	}

	/**
	 * loadStage 0 makes the next tick reload the level after progress is written.
	 */
	public static final void saveOnExit() {
		loadStage = 0;
		Progress.flush();
	}

	/**
	 * Draws the fill bar (not on level 45), the bonus count when unlocked and its hint has been
	 * shown, and on level 45 the score as whole points.
	 */
	private static void drawHud(Graphics graphics) {
		int[] metrics = panelSprites[3].getBounds(0);
		int centerX = screenWidth >> 1;
		int barStartX = metrics[0] + centerX;
		int barWidth = metrics[2];
		// Bar end in pixels: a 100 pixel bar at half of maxScores ends 50 pixels after barStartX.
		int fillEndX = barStartX + barWidth * barScore / maxScores[levelIndex];
		if (levelIndex != 45) {
			panelSprites[1].drawAt(graphics, centerX, 0);
			graphics.setClip(0, 0, fillEndX, screenHeight);
			panelSprites[2].drawAt(graphics, centerX, 0);
			// Slot 3 is drawn only on the frame after fillBar raised the flag, and the flag is
			// then cleared.
			if (timers[10] == 1) {
				panelSprites[3].drawAt(graphics, centerX, 0);
				timers[10] = 0;
			}
			// While the end marker animates it may draw past the fill only up to the bar's end.
			if (panelSprites[0].playing)
				graphics.setClip(0, 0, Math.min(barStartX + barWidth,
						fillEndX + panelSprites[0].getWidth()), screenHeight);
			else
				graphics.setClip(0, 0, screenWidth, screenHeight);
			panelSprites[0].drawAt(graphics, fillEndX, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		byte[] hints = Progress.hints;
		// The bonus count shows only once its hint for this mode has reached state 2, and is
		// capped at 99.
		if (bonusUnlocked() && (levelIndex == 45 && hints[6] == 2
				|| levelIndex != 45 && hints[7] == 2)) {
			int[] coinStart = panelSprites[3].getBounds(2);
			panelSprites[4].drawAt(graphics, centerX + coinStart[0],
					coinStart[1]);
			int[] countBounds = panelSprites[3].getBounds(3);
			drawNumber(graphics, Math.min(99, timers[9]), -1,
					centerX + countBounds[0], countBounds[1], 3);
		}
		if (levelIndex == 45) {
			int[] bounds = panelSprites[3].getBounds(1);
			drawNumber(graphics, score >> 7, 10000, centerX + bounds[0],
					bounds[1], 1);
		}
	}

	/**
	 * Adds gain in whole steps: step is gain/256 clamped to 1..6, so gain 1000 gives step 3, 333
	 * steps and 999 added. Level 45 has no bar.
	 */
	private static final void fillBar(int gain) {
		if (levelIndex != 45) {
			int step = Math.max(1, gain / 2 >> 7);
			step = Math.min(step, 6);
			int count = gain / step;
			timers[10] = 1;
			barScore += step * count;
			updateBar(0);
		}
	}

	/**
	 * Caps the bar, advances the HUD sprites, and restarts the bar animations once the end
	 * marker's flag is set.
	 */
	private static final void updateBar(int delta) {
		barScore = Math.min(barScore, maxScores[levelIndex]);
		updateAll(panelSprites, delta);
		if (panelSprites[0].flag)
			updateHud(0, true);
	}

	/**
	 * Wraps help texts to the screen width less 6; helpLines is rebuilt only before the first
	 * jump, and helpTexts holds nine texts indexed by timers[5].
	 */
	public static final void loadMessages() {
		TextStyle style = titleStyle;
		int width = screenWidth - 6;
		if (!helpVisible)
			helpLines = TextRenderer.wrapText(Resources.getString(55), style,
					width);
		int[] keys = { 99, 100, 101, 102, 103, 104, 105, 106, 107 };
		helpTexts = new String[9][];
		for (int index = 0; index < 9; index++)
			helpTexts[index] = TextRenderer.wrapText(
					Resources.getString(keys[index]), style, width);
	}

	/**
	 * Runs one stage per call, then loadStage += 10; stage 80 does nothing. Stage 10 loads the
	 * track (levelIndex, segments, themesUsed, checkpointTypes) that stages 30, 40, 50 and 90 read, and
	 * stage 40 clears themesUsed.
	 */
	private static final void stepLoading() {
		// Stays true until the final stage has set up the level.
		loading = true;
		Loader.step();
		refreshSize();
		// Stage 0 clears the previous level and resets per-level counters and speeds.
		if (loadStage == 0) {
			playPhaseSound();
			Resources.vibrate(0);
			DCTriangle.playMusic(-1, 1);
			Progress.resetLevel();
			reset();
			snapTime = 0;
			bestCombo = 0;
			pauseTimer = 0;
			checkpointCounts = new int[7];
			segmentIndex = 0;
			respawnTime = 0;
			maxSpeed = 256;
			if (levelIndex == 45)
				maxSpeed = maxSpeed * 72 / 68;
			// These give 7 and 4 sway steps after >> 13, matching the landing rules in moveCar.
			missSway = 57344;
			goodSway = 32768;
		} else if (loadStage == 10) {
			// These must exist before loadTrack, which writes checkpointTypes.
			gradeCounts = new int[4];
			checkpointTypes = new boolean[6];
			byte[] trackData = Resources.loadData(65536);
			loadTrack(trackData, levelIndex);
			timers[4] = 5;
			if (levelIndex != 45)
				timers[9] = Progress.savedBonus;
		} else if (loadStage == 20) {
			int[] variants = { 65590, 65597, 65598, 65599, 65600, 65601,
					65602 };
			// Level 45 picks a random car from the seven variants, other levels use the saved car
			// choice.
			int car = levelIndex == 45 ? random(variants.length)
					: Progress.carIndex;
			playerCar = spriteFrom(variants[car]);
			if (levelIndex != 45) {
				// Cars 0 to 2, 3 to 4 and 5 onward each get their own smoke sprite.
				if (car <= 2)
					smokeSprite = spriteFrom(65604);
				else if (car <= 4)
					smokeSprite = spriteFrom(65605);
				else
					smokeSprite = spriteFrom(65603);
			}
		} else if (loadStage == 30) {
			for (int theme = 0; theme < 9; theme++) {
				if (themesUsed[theme])
					loadThemeTiles(theme);
			}
		} else if (loadStage == 40) {
			// timers[3] was set by loadTrack in stage 10; it selects the wall sprites and ground
			// sheet.
			int tileset = timers[3];
			if (levelIndex != 45) {
				int[][] wheelPairs = { { 65634, 65636 }, { 65639, 65641 },
						{ 65644, 65646 } };
				wallSprites = new Actor[] {
						spriteFrom(wheelPairs[tileset][0]),
						spriteFrom(wheelPairs[tileset][1]) };
			}
			tileImages = new Image[3];
			if (levelIndex != 45) {
				int[] groundSheets = { 65637, 65642, 65647 };
				tileImages[tileset] = Actor.loadSheet(groundSheets[tileset]);
			}
			// Needs frameImages from stage 30 and tileImages from just above; it clears themesUsed
			// afterwards.
			setupTiles();
			setupHud();
			comboSprites = new Actor[] {
					spriteFrom(131187), spriteFrom(131188),
					spriteFrom(131189) };
		} else if (loadStage == 50)
			buildActors();
		else if (loadStage == 60) {
			roadSprites = new Actor[] {
					spriteFrom(131151), spriteFrom(131157),
					spriteFrom(131158), spriteFrom(131164),
					spriteFrom(131165), spriteFrom(131168),
					spriteFrom(131168), spriteFrom(131169),
					spriteFrom(131171), null };
			bonusJumpSprite = createActor(new int[] { 262277, 262278, 262263,
					262273, 262276 });
			bonusGainSprite = spriteFrom(262279);
			bonusJumpSprite.flag = true;
			bonusGainSprite.flag = true;
		} else if (loadStage == 70) {
			stripeImages = new Image[] { Actor.loadSheet(65606),
					Actor.loadSheet(65608) };
			gradeSprite = createActor(new int[] { 65610, 65616, 65625 });
			gradeSprite.flag = true;
			backdropSprites = new Actor[] { spriteFrom(65649), spriteFrom(131092) };
		} else if (loadStage == 90) {
			loadMessages();
			int next = 0;
			int group = 0;
			int start = 0;
			int length = 0;
			int level = Math.min(Progress.upgradeLevel, 2);
			// Frames whose bounds slot 0 is present end a group; the group numbered by the upgrade
			// level spans the frames after the previous such frame.
			for (int frame = 0; frame < backdropSprites[0].getFrameCount(); frame++) {
				backdropSprites[0].setFrame(frame);
				if (backdropSprites[0].getBounds(0) != null) {
					if (group == level) {
						start = next;
						length = frame - start;
					}
					next = frame + 1;
					group++;
				}
			}
			int percent = Progress.upgradePercent(level);
			// Picks a frame within the group by percent: group start 5, length 4 and 50 percent
			// give frame 7.
			backdropSprites[0].setFrame(start + length * percent / 100);
			// Spark particles exist only when the level has a type 0 checkpoint; tick and paint
			// test the same flag before touching them.
			if (checkpointTypes[0]) {
				particles = new Actor[12];
				for (int n = 12; --n >= 0;)
					particles[n] = createActor(new int[] { 131099, 131099,
							131093, 131093 });
			}
		}
		System.gc();
		loadStage += 10;
		// After the last stage, the grid and road are laid out and play begins.
		if (loadStage == 100) {
			Resources.clearKeys();
			Actor.sharedData = null;
			setupBuffers(true);
			layoutRoad();
			// The first visit to a regular level scrolls from the last segment down to segment 0
			// in phase 5.
			if (levelIndex != 45 && !Progress.introShown[levelIndex]) {
				startScroll(trackSegments.length - 1, 0);
				setPhase(5);
			} else {
				startScroll(segmentIndex, segmentIndex);
				setPhase(0);
			}
			// Runs one zero-length frame so positions and camera are valid before the first paint.
			tick(0);
			swaySpeed = 256;
			restart();
			score = 0;
			DCTriangle.playMusic(65539, -1);
			DCTriangle.requestRepaint();
			loading = false;
		}
	}

	public static final void refreshSize() {
		screenWidth = Resources.getScreenWidth();
		screenHeight = Resources.getScreenHeight();
	}

	/**
	 * Walks upward from the segment where the last scroll ended and records the first and last
	 * segments overlapping the screen; with none, firstVisible stays MAX_VALUE and lastVisible
	 * MIN_VALUE, so callers' loops do not run.
	 */
	private static final void findVisibleRange() {
		int top = timers[14];
		firstVisible = Integer.MAX_VALUE;
		lastVisible = Integer.MIN_VALUE;
		int segment = timers[20];
		int height = rowPixels(segment);
		int y = yOfRow(segment) - height;
		boolean found = false;
		while (segment < trackSegments.length) {
			// Only vertical overlap counts: each segment is a 1 pixel wide strip tested against
			// the camera band.
			if (overlaps(0, y, 1, height, 0, top, 1, screenHeight)) {
				found = true;
				firstVisible = Math.min(firstVisible, segment);
				if (segment > lastVisible) {
					lastVisible = segment;
					lastVisibleY = y;
				}
			} else if (found)
				break;
			// Once a visible run has ended, higher segments cannot be on screen.
			if (++segment == trackSegments.length)
				break;
			height = tileData[trackSegments[segment][0]].length / tilesPerRow * 17;
			y -= height;
		}
	}

	/**
	 * Each call either runs one load stage or advances the game by delta ms.
	 */
	public static final void tick(int delta) {
		if (loadStage < 100)
			stepLoading();
		else {
			loading = false;
			// With a dialog open only the dialog animates; the level is frozen.
			fadeTime = Math.max(0, fadeTime - delta);
			if (messageProgress != 0) {
				fadeTime = 0;
				addMessageTime(delta);
			} else {
				elapsedTicks += DCTriangle.frameTime;
				gradeSprite.update(delta);
				gradeSprite.time += delta;
				updateBar(delta);
				timers[17] -= delta;
				// The race clock starts at the first landing and stops on the final segment.
				if (timers[24] != 0 && segmentIndex != trackSegments.length - 1)
					timers[24] += DCTriangle.frameTime;
				Actor actor = roadActors[segmentIndex];
				// State 2 is the fall and respawn sequence.
				if (playerCar.state == 2) {
					if (pauseTimer <= 0) {
						// The third fall ends the run: level 45 goes straight to its end dialog.
						if (gradeCounts[3] == 3) {
							if (levelIndex == 45)
								finishRace();
							else {
								showDialog(null, 37, null, 1);
								setPhase(3);
							}
						} else
							respawnTime += delta;
					}
					// After 800 ms of rise the platform is activated and the car stands on it
					// again.
					if (respawnTime >= 800) {
						actor.state = 1;
						updateActorState(actor);
						playerCar.state = 0;
						moveCar(0);
						if (trackSegments[segmentIndex][4] == 1
								&& timers[9] == 0)
							bumpBonus();
					}
				}
				// The car rocks only while standing.
				if (isCurrent(segmentIndex)) {
					playerCar.time += delta * swaySpeed;
					setSway(sway, false);
				}
				pauseTimer -= delta;
				// Shake comes from a recent fall or from the count of type 2 checkpoints while
				// that effect is in force, capped at 500.
				int shake = Math.max(pauseTimer, 0);
				if (timers[4] == 2)
					shake = Math.max(shake,
							Math.min(checkpointCounts[2] * 500 / 3, 500));
				scrollOffset = 0;
				// Up to 17 pixels upward: shake 500 gives random(17).
				if (shake > 0)
					scrollOffset = -random(Math.max(2, shake * 17 / 500));
				updateScroll(delta);
				updateAll(roadSprites, delta);
				roadSprites[6].setFrame(0);
				movePlatforms(delta);
				int remaining = delta;
				// moveCar returns the ms it did not consume, so flight is split at the apex and
				// into steps of at most 125 ms.
				while ((remaining = moveCar(remaining)) != 0) {}
				snapTime -= delta;
				comboTime -= delta;
				if (comboTime <= 0)
					endCombo();
				if (!comboSprites[2].flag)
					comboSprites[2].update(delta);
				comboPopupTime += delta;
				timers[6] -= delta;
				if (checkpointTypes[0])
					moveSparks(delta);
				if (!bonusJumpSprite.flag)
					bonusJumpSprite.update(delta);
				if (!bonusGainSprite.flag) {
					bonusGainSprite.update(delta);
					bonusGainSprite.time += delta;
				}
				// New hints open a dialog and stop this tick's remaining checks.
				if (phase == 0) {
					if (levelIndex != 45 && Progress.newHint(8)) {
						showDialog(null, 58, null, 2);
						return;
					}
					if (levelIndex == 45 && Progress.newHint(12)) {
						showDialog(null, 144, null, 2);
						return;
					}
					if (timers[9] != 0) {
						if (levelIndex == 45) {
							if (Progress.newHint(6)) {
								showDialog(panelSprites[4], 109, null, 2);
								return;
							}
						} else if (Progress.newHint(7))
							showDialog(panelSprites[4], 108, null, 2);
					}
				}
			}
		}
	}

	/**
	 * Chooses the looping sound for the current state: a fully open dialog by phase, the intro, or
	 * play at the final segment versus elsewhere.
	 */
	private static void playPhaseSound() {
		Resources.stopSound();
		if (loadStage >= 100) {
			if (messageProgress != 0) {
				if (messageProgress == 500) {
					if (phase == 3) {
						Resources.playSound(2, 0);
						Resources.playSound(7, 0);
					} else if (phase == 1) {
						Resources.playSound(23, 0);
						Resources.playSound(13, 0);
					} else
						Resources.playSound(1, 0);
				}
			} else if (phase == 5)
				Resources.playSound(14, 0);
			else if (phase == 0) {
				if (segmentIndex == trackSegments.length - 1)
					Resources.playSound(14, 0);
				else
					Resources.playSound(9, 0);
			}
		}
	}

	/**
	 * Every phase change resets the blink clock, forces a redraw and picks a new sound.
	 */
	private static final void setPhase(int next) {
		Resources.vibrate(0);
		elapsedTicks = 0;
		phase = next;
		redrawNeeded = true;
		playPhaseSound();
	}

	/**
	 * A hanging platform's deck sits 46 pixels from its pivot along its angle (stored in tenths);
	 * angle 0 puts it straight below at (x, y + 46).
	 */
	private static final void placeAt(Actor actor) {
		int angle = actor.angle / 10;
		pointBuffer[0] = actor.x - (sin(angle) * 46 >> 10);
		pointBuffer[1] = actor.y + (cos(angle) * 46 >> 10);
	}

	/**
	 * Maps score to 0..6: half of maxScores gives 3.
	 */
	private static int scoreLevel() {
		return Math
				.min(score * 6 / maxScores[levelIndex], 6);
	}

	/**
	 * Writes a platform's reference point in pixels to pointBuffer, using the swung deck for
	 * hanging platforms.
	 */
	private static final void positionOf(Actor actor) {
		if (actor.kind == 2)
			placeAt(actor);
		else {
			pointBuffer[0] = actor.x;
			pointBuffer[1] = actor.y;
		}
	}

	/**
	 * Adds the platform's bounds slot 0 offset, giving the point the car stands on.
	 */
	private static final void positionActor(int segment) {
		Actor actor;
		positionOf(actor = roadActors[segment]);
		int[] bounds = actor.getBounds(0);
		pointBuffer[0] += bounds[0];
		pointBuffer[1] += bounds[1];
	}

	/**
	 * Mode 0 sends sparks leftward, any other mode rightward; positions live in time with 13
	 * fractional bits, 0 to 2000 spanning the screen.
	 */
	private static final void spawnSparks(int mode) {
		int direction;
		if (mode == 0)
			direction = -1;
		else
			direction = 1;
		particles[0].direction = direction;
		int n = 12;
		while (--n >= 0) {
			int animation = n & 0x1;
			particles[n].y = random(screenHeight);
			// Leftward sparks start beyond the right end and rightward ones before the left, 500
			// apart, so they enter one after another.
			particles[n].time = 2000 + n * 500;
			if (direction == 1) {
				particles[n].time = -n * 500;
				animation += 2;
			}
			particles[n].setAnimation(animation, true);
			particles[n].update(n * 500);
			// Speeds rise from 8192 (1 position unit per ms) for particle 0 to 15701 for particle
			// 11.
			particles[n].state = 8192 + n * 8192 / 12;
			particles[n].time <<= 13;
		}
		moveSparks(0);
	}

	private static final void moveSparks(int delta) {
		int direction = particles[0].direction;
		int widest = 0;
		int n = 12;
		while (--n >= 0)
			widest = Math.max(widest, particles[n].getWidth());
		// Positions map onto the screen plus the widest sprite so a spark fully leaves before
		// wrapping.
		int span = screenWidth + widest;
		n = 12;
		while (--n >= 0) {
			particles[n].update(delta);
			int pos = particles[n].time >> 13;
			particles[n].time += delta * particles[n].state * direction;
			boolean respawn = false;
			// While the spark checkpoint is the effect in force, sparks wrap to the other end with
			// a new random y.
			if (timers[4] == 0) {
				if (direction == 1 && pos > 2000) {
					for (; pos > 2000; pos -= 2000) {}
					respawn = true;
				} else if (direction == -1 && pos < 0) {
					for (; pos < 0; pos += 2000) {}
					respawn = true;
				}
			} else {
				// After another checkpoint takes over, out-of-range sparks get a new y but keep
				// their position, so they stay off-range and drawSparks skips them.
				if (pos < 0 || pos > 2000)
					respawn = true;
				else
					respawn = false;
			}
			if (respawn) {
				particles[n].y = random(screenHeight);
				particles[n].time = pos << 13;
			}
			// Position 1000 puts a spark halfway across the span.
			particles[n].x = span * pos / 2000;
		}
	}

	/**
	 * Draws six sparks per type 0 checkpoint passed, up to 12, each drifting up to 51 pixels
	 * vertically across the screen.
	 */
	private static final void drawSparks(Graphics graphics) {
		int direction = particles[0].direction;
		int n = Math.min(12, 12 * checkpointCounts[0] / 2);
		while (--n >= 0) {
			int pos = particles[n].time >> 13;
			if (pos >= 0 && pos < 2000) {
				// Position 1000 lifts a rightward spark 25 pixels; leftward sparks use the
				// mirrored offset -51 - offset.
				int offset = -51 * pos / 2000;
				if (direction == -1)
					offset = -51 - offset;
				particles[n].drawAt(graphics, particles[n].x,
						particles[n].y + offset);
			}
		}
	}

	/**
	 * Advances the car by up to ticks ms and returns the ms left over; standing cars follow their
	 * platform, falling cars rise back, flying cars follow the jump arc and test landings.
	 */
	private static final int moveCar(int ticks) {
		// Pixel y, eight times the car height below the current segment's bottom, past which a
		// flying car counts as fallen.
		int fallY = yOfRow(segmentIndex) + (playerCar.getHeight() << 3);
		int used = ticks;
		// A standing car is placed on its platform's standing point in car units.
		if (playerCar.state == 0) {
			positionActor(segmentIndex);
			toFixed(pointBuffer[0], pointBuffer[1]);
			playerCar.x = pointBuffer[0];
			playerCar.y = pointBuffer[1];
		} else if (playerCar.state == 2) {
			// The rise eases from fallY up to lastY as respawnTime goes 0 to 800, through a
			// quarter sine turn (angle 64 << 8 at 800).
			toFixed(
					0,
					fallY
							- ((fallY - lastY) * interpolatedSin((respawnTime << 14) / 800) >> 10));
			playerCar.y = pointBuffer[1];
		} else {
			// Flight steps are at most 125 ms so the swept boxes below stay bounded.
			used = Math.min(ticks, 125);
			int oldY = playerCar.y;
			int oldX = playerCar.x;
			// Time of the peak: a -3927 launch peaks at 391 ms.
			int apex = physicsState[0] * -1000 / 10030;
			int airTime = physicsState[3];
			int endTime = airTime + ticks;
			// A step crossing the peak stops there, so landing tests start exactly when the car
			// starts falling.
			if (endTime >= apex && airTime < apex)
				used = apex - airTime;
			// Past 1.6 times the apex time the camera heads back to the jump's own segment.
			int scrollTime = (apex << 3) / 5;
			if (endTime >= scrollTime && airTime < scrollTime)
				startScroll(-1, segmentIndex);
			airTime += used;
			physicsState[3] = airTime;
			// y = launch y + v0 * t + 10030 * (t * t / 1000) / 2 with t in ms; a -3927 launch
			// rises about 94 pixels.
			int arcY = (physicsState[0] * airTime + (10030 * (airTime * airTime
					/ 1000) >> 1));
			playerCar.y = arcY + physicsState[1];
			playerCar.x = physicsState[2] + physicsState[4] * airTime;
			// Landings are tested only while falling.
			if (airTime > apex) {
				int x = playerCar.x;
				int y = playerCar.y;
				int dx = x - oldX;
				int dy = y - oldY;
				findVisibleRange();
				// At least three segments ahead of the current one are tested, fewer near the
				// track end and at most two on level 45.
				int span = Math.max(3, lastVisible - segmentIndex + 1);
				int count = Math.min(span, trackSegments.length
						- segmentIndex);
				if (levelIndex == 45)
					count = Math.min(count, 2);
				int ahead = count;
				// The farthest candidate is tested first, so landing across several segments wins.
				while (--ahead >= 0) {
					int segment = segmentIndex + ahead;
					Actor actor = roadActors[segment];
					int[] bounds = platformBoxes[actor.kind][actor.animation][1];
					positionOf(actor);
					toFixed(pointBuffer[0], pointBuffer[1]);
					int platformX = pointBuffer[0];
					int platformY = pointBuffer[1];
					int[] boxes = carBoxes[playerCar.frame];
					int index = boxes.length;
					// Each frame's box list holds x, y, width, height quads, read back to front.
					// Each box is stretched by this step's movement, so a fast fall cannot pass
					// through a platform between calls.
					while (index > 0) {
						pointBuffer[3] = (boxes[--index]
								+ Math.abs(dy));
						pointBuffer[2] = (boxes[--index]
								+ Math.abs(dx));
						pointBuffer[1] = boxes[--index] + y;
						pointBuffer[0] = boxes[--index] + x;
						if (dy > 0)
							pointBuffer[1] -= dy;
						if (dx > 0)
							pointBuffer[0] -= dx;
						if (overlaps(bounds[0] + platformX, bounds[1] + platformY,
								bounds[2], bounds[3], pointBuffer[0],
								pointBuffer[1], pointBuffer[2], pointBuffer[3])) {
							positionActor(segment);
							int landX = pointBuffer[0];
							int landY = pointBuffer[1];
							int halfWidth = bounds[2] >> 1;
							// Horizontal distance of the car from the landing box centre, in car
							// units.
							int offset = x - (bounds[0] + platformX + halfWidth);
							// Landing on the side a hanging platform is swinging away from makes
							// nudgeActor reverse its swing.
							if (actor.kind == 2
									&& ((offset >= 0 && actor.direction < 0) || (offset < 0 && actor.direction >= 0)))
								nudgeActor(segment);
							// 0 is the centre and 100 the box edge.
							int percent = Math.abs(offset) * 100 / halfWidth;
							// Tilt widens the landing zone: with sway limit 32 and angle 16 the
							// limit is 100 and a perfect landing needs under 52.
							int limit = 85 + (Math.abs(playerCar.angle) * 30 / timers[2]);
							int grade = 0;
							int base = 2;
							int swing = sway;
							toFixed(0, landY);
							playerCar.y = Math.min(playerCar.y,
									pointBuffer[1]);
							toPixels();
							physicsState[5] = pointBuffer[0] - landX;
							physicsState[6] = pointBuffer[1] - landY;
							// Blocks a new jump for 100 ms.
							timers[17] = 100;
							// Only landings on a later segment (ahead > 0) are graded. A miss, or
							// a landing back on the current segment, grows the swing by
							// missSway>>13 (7 at start). A good landing adds goodSway>>13 (4),
							// and a perfect one cuts it by 15.
							if (percent < limit && ahead != 0) {
								if (percent < 15 + Math.abs(playerCar.angle) * 75 / timers[2]) {
									if (segment != trackSegments.length - 1) {
										comboTime = 6000;
										comboSprites[2].setAnimation(0, false);
										swing = Math.max(swing - 15, 0);
										if (Progress
												.newHint(1))
											showDialog(null, 52, null, 2);
									}
									if (bonusUnlocked()
											&& levelIndex != 45)
										bumpBonus();
									grade = 2;
									base = 3;
								} else {
									swing = Math.min(swing
											+ (goodSway >> 13),
											timers[2]);
									grade = 1;
									base = 3;
								}
							} else
								swing = Math.min(swing + (missSway >> 13),
										timers[2]);
							gradeSprite.setAnimation(grade, false);
							gradeSprite.x = landX;
							gradeSprite.y = landY;
							gradeSprite.time = 0;
							// The first landing starts the race clock that tick advances.
							timers[24] = Math.max(timers[24], 1);
							// Only landings on a later segment score, update the grade counts and
							// advance segmentIndex.
							if (ahead != 0) {
								gradeCounts[grade]++;
								if (comboTime > 0) {
									comboCount += ahead;
									comboSprites[0].x = landX;
									comboSprites[0].y = landY;
									comboPopupTime = 0;
								}
								int points = base + comboCount;
								int amount = points << 7;
								// timers[8] above 1 means a bonus jump was used in this flight,
								// which raises the points by 2.5 times.
								if (timers[8] > 1 && ahead != 0)
									amount = amount * 250 / 100;
								int gain = amount * timers[1] / 100;
								// Reaching the last segment under par adds 5 percent of the new
								// score: score 10000 plus gain 1000 gets 550 more.
								if (levelIndex != 45
										&& segment == trackSegments.length - 1
										&& timers[24] < timers[25]) {
									gain += (score + gain) * 5 / 100;
									if (levelIndex != 45) {
										showHelp(8);
										timers[4] = 6;
									}
								}
								fillBar(gain);
								score += gain;
								// Each segment passed is checked on its own so no checkpoint is
								// skipped.
								int n = ahead;
								while (--n >= 0) {
									segmentIndex++;
									checkCheckpoints();
								}
								if (segment == trackSegments.length - 1) {
									swing = 0;
									playPhaseSound();
								}
							}
							// The camera moves to the landing segment even for a landing back on
							// the current one.
							startScroll(-1, segment);
							timers[8] = 0;
							if (trackSegments[segment][4] == 1
									&& timers[9] == 0)
								bumpBonus();
							setSway(swing, true);
							playerCar.state = 0;
							snapTime = 400;
							Actor current;
							(current = roadActors[segmentIndex]).state = 1;
							updateActorState(current);
							// A kind 3 platform gets the rotation, among 128 tried, that keeps its
							// x closest to where it was.
							if (ahead != 0 && current.kind == 3) {
								int targetX = current.x;
								int start = 192;
								if (current.direction == -1)
									start = 64;
								int best = Integer.MAX_VALUE;
								int bestAngle = -1;
								// pick the rotation that keeps the platform closest to its old x
								for (int angle = start + 128; --angle >= start;) {
									current.time = angle * 3200;
									moveActor(segmentIndex, 0, 0);
									int distance;
									if ((distance = Math.abs(targetX
											- current.x)) < best) {
										best = distance;
										bestAngle = angle;
									}
								}
								current.time = bestAngle * 3200;
								moveActor(segmentIndex, 0, 0);
							}
							// Returning 1 makes tick call moveCar again with the car now standing,
							// which places it on the platform; any other remaining ms are dropped.
							return 1;
						}
					}
				}
				// Falling past fallY counts a fall; level 45 ends on the first fall by setting the
				// count to 3.
				toFixed(0, fallY);
				if (playerCar.y >= pointBuffer[1]) {
					pauseTimer = 500;
					gradeCounts[3]++;
					if (levelIndex == 45)
						gradeCounts[3] = 3;
					// The respawn point is taken against the unshaken camera. Shake is removed,
					// movePlatforms runs with respawnTime 1 to record lastY and the car's x, and then
					// shake is restored. respawnTime 2 then lets tick count the rise.
					int shake = scrollOffset;
					scrollOffset = 0;
					updateScroll(0);
					respawnTime = 1;
					movePlatforms(0);
					respawnTime = 2;
					scrollOffset = shake;
					updateScroll(0);
					playerCar.state = 2;
					restart();
					startScroll(-1, segmentIndex);
					Resources.vibrate(500);
				}
			}
		}
		return ticks - used;
	}

	/**
	 * The reverse of toFixed: the car's fixed point back to pixels, so 81920 gives 10.
	 */
	private static final void toPixels() {
		pointBuffer[0] = playerCar.x * 17 / 139264;
		pointBuffer[1] = playerCar.y * 17 / 139264;
	}

	/**
	 * Pixels to car units, 8192 per pixel: 3 gives 24576.
	 */
	private static final void toFixed(int x, int y) {
		pointBuffer[0] = x * 139264 / 17;
		pointBuffer[1] = y * 139264 / 17;
	}

	/**
	 * Caps the bonus count at 99 and restarts the gain animation.
	 */
	private static final void bumpBonus() {
		timers[9] = Math.min(timers[9] + 1, 99);
		bonusGainSprite.setAnimation(0, false);
		bonusGainSprite.time = 0;
	}

	/**
	 * Shows help text number text for 3000 ms; paint blinks it while timers[6] is positive.
	 */
	private static final void showHelp(int text) {
		timers[6] = 3000;
		timers[5] = text;
	}

	/**
	 * Applies the checkpoint on the current segment and returns true when it has an effect; type 1
	 * is treated as type 5, which only shows help.
	 */
	private static final boolean checkCheckpoints() {
		int index = checkpoints.length;
		// Searched from the end, so the later entry wins when two share a segment.
		while (--index >= 0) {
			if (segmentIndex == (checkpoints[index][3] & 0xff))
				break;
		}
		if (index != -1) {
			int type;
			if ((type = checkpoints[index][0]) == 1)
				type = 5;
			timers[4] = type;
			byte[] checkpoint;
			showHelp((checkpoint = checkpoints[index])[1]);
			if (type != 5) {
				int amount = checkpoint[4] & 0xff;
				int swayAmount = checkpoint[5] & 0xff;
				if (type == 0)
					spawnSparks(amount);
				else if (type == 2) {
					// Type 2 scales both landing sway gains by the percent parameter and raises
					// the sway limit by 9, up to 32.
					missSway = missSway * amount / 100;
					goodSway = goodSway * amount / 100;
					timers[2] = Math.min(timers[2] + 9, 32);
				} else if (type == 3) {
					int boost = amount;
					// Repeated speed checkpoints add less each time: a 150 percent boost the
					// second time becomes 100 + 50/2 = 125.
					if (checkpointCounts[3] > 0)
						boost = (100 + (Math.max(1, (boost - 100)
								/ (checkpointCounts[3] + 1))));
					maxSpeed = maxSpeed * boost / 100;
					applyBoost(boost);
					boost = swayAmount;
					if (checkpointCounts[3] > 0)
						boost = (100 + (Math.max(1, (boost - 100)
								/ (checkpointCounts[3] + 1))));
					swaySpeed = swaySpeed * boost / 100;
				}
				// Counts drive drawSparks, the type 2 shake and the diminishing type 3 boosts.
				checkpointCounts[type]++;
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes 10000/boost (125 gives 80) to the animations of each platform kind; only the first
	 * actor found of each kind, from the last segment down, is set.
	 */
	private static final void applyBoost(int boost) {
		boolean[] done = new boolean[4];
		int percent = 10000 / Math.max(1, boost);
		for (int n = roadActors.length; --n >= 0;) {
			Actor actor;
			int kind;
			if (!done[kind = (actor = roadActors[n]).kind]) {
				actor.setSpeed(percent, 0);
				if (kind != 2)
					actor.setSpeed(percent, 1);
				if (kind == 3) {
					actor.setSpeed(percent, 2);
					actor.setSpeed(percent, 3);
				}
				done[kind] = true;
			}
		}
	}

	/**
	 * Records the best combo, clears the count and hides the perfect-landing animation.
	 */
	private static final void endCombo() {
		comboTime = 0;
		bestCombo = Math.max(bestCombo, comboCount);
		comboCount = 0;
		comboSprites[2].flag = true;
	}

	/**
	 * Bonus jumps and the bonus counter are available on level 45 or once any upgrade has been
	 * bought.
	 */
	private static final boolean bonusUnlocked() {
		if (Progress.upgradeLevel <= 0 && levelIndex != 45)
			return false;
		return true;
	}

	/**
	 * First jump from a standing car, or a bonus jump while already flying.
	 */
	private static final void jump() {
		int jumps;
		// A bonus jump needs the feature unlocked, at least one bonus, and the fall speed no
		// longer above 90 percent of the launch speed: a -3927 launch must wait about 39 ms.
		if ((jumps = timers[8]) != 0) {
			if (!bonusUnlocked())
				return;
			if (timers[9] == 0)
				return;
			if ((physicsState[0] + 10030 * physicsState[3] / 1000) < (physicsState[0]
					* 90 / 100))
				return;
		}
		// The first jump requires a standing car; the last segment and the 100 ms landing cooldown
		// block any jump.
		if ((jumps == 0 && isCurrent(segmentIndex)) || jumps >= 1) {
			if (segmentIndex != trackSegments.length - 1) {
				if (timers[17] <= 0) {
					int speed = -3927;
					Actor actor;
					int kind;
					if ((kind = (actor = roadActors[segmentIndex]).kind) == 1)
						speed = -4437;
					else if (kind == 2)
						speed = -3655;
					else if (kind == 3) {
						speed = -3740;
						nudgeActor(segmentIndex);
					}
					playerCar.state = 1;
					// A first jump starts from the platform's launch offset; a bonus jump starts
					// where the car is, 10 percent weaker, and spends one bonus.
					if (timers[8] == 0) {
						int[] launch = platformBoxes[actor.kind][actor.animation][0];
						positionOf(actor);
						toFixed(pointBuffer[0], pointBuffer[1]);
						playerCar.x = pointBuffer[0] + launch[0];
						playerCar.y = pointBuffer[1] + launch[1];
					} else {
						speed = speed * 90 / 100;
						timers[9]--;
						bonusJumpSprite.setAnimation(frameForAngle(bonusJumpSprite.getAnimationCount()), false);
					}
					timers[8]++;
					physicsState[2] = playerCar.x;
					physicsState[1] = playerCar.y;
					physicsState[3] = 0;
					physicsState[0] = speed;
					resetActor(actor);
					// Maps the car frame's offset from the middle frame to a sine-table angle: 11
					// frames and frame 8 give (3 * 381300) >> 16 = 17.
					int step = 4194304 / playerCar.getFrameCount();
					int angle = (-(playerCar.getFrameCount() >> 1) + playerCar.frame)
							* step >> 16;
					// Horizontal speed from that angle: 17 gives 395 car units per ms.
					physicsState[4] = angle * 5950 >> 8;
					// While the spark effect is in force, each type 0 checkpoint adds sideways
					// drift in the sparks' direction.
					if (timers[4] == 0) {
						int drift = 9 * checkpointCounts[0] * 5950 >> 8;
						if (particles[0].direction < 0)
							drift = -drift;
						physicsState[4] += drift;
					}
					// The camera starts toward the next segment at takeoff.
					startScroll(-1, segmentIndex + 1);
					helpVisible = true;
				}
			}
		}
	}

	/**
	 * Advances every visible platform by ticks ms, from the highest segment down.
	 */
	private static final void movePlatforms(int ticks) {
		findVisibleRange();
		int segment = lastVisible;
		while (segment >= firstVisible) {
			// During a respawn only the current platform is probed, at its position 1300 ms ahead
			// (500 ms pause plus 800 ms rise), where the car will reappear; max(1, ...) keeps
			// probe mode when the speed is 0.
			if (respawnTime != 1) {
				moveActor(segment, ticks, 0);
				segment--;
			} else {
				if (segment == segmentIndex) {
					positionActor(segment);
					moveActor(segment, 0,
							Math.max(1, 1300 * roadSpeedFor(segment)));
					lastY = pointBuffer[1];
					toFixed(pointBuffer[0], 0);
					playerCar.x = pointBuffer[0];
				}
				segment--;
			}
		}
	}

	/**
	 * Reverses a platform's swing while keeping its position: angle a becomes 127 - a (or 383 -
	 * a), which has the same sine, so 10 becomes 117 and 130 becomes 253.
	 */
	private static final void nudgeActor(int segment) {
		Actor actor;
		int time = (actor = roadActors[segment]).time;
		int angle = angleOf(time) >> 8 & 0xff;
		int offset = angle & 0x3f;
		int steps;
		if ((angle >= 128 && angle < 192) || angle < 64)
			steps = (63 - offset << 1) + 1;
		else
			steps = (-offset << 1) - 1;
		// 3200 time units per sine step.
		actor.time += steps * 3200;
		movePlatforms(0);
	}

	/**
	 * Time to angle with 8 fractional bits: 3200 gives 256, one whole step.
	 */
	private static final int angleOf(int time) {
		return (time << 8) / 3200;
	}

	/**
	 * Stacks platforms from the grid bottom: hanging ones at their segment's top edge, others 6
	 * pixels above its bottom.
	 */
	private static final void layoutRoad() {
		int bottom = gridHeight * 17;
		int segment = 0;
		while (segment < roadActors.length) {
			if (roadActors[segment].kind == 2)
				roadActors[segment].y = bottom - rowPixels(segment);
			else
				roadActors[segment].y = bottom - 6;
			bottom -= rowPixels(segment++);
		}
	}

	/**
	 * Moves a platform along its sine swing by ticks ms; with offset nonzero it probes the
	 * position at time + offset, leaves it in pointBuffer and restores the actor.
	 */
	private static final void moveActor(int segment, int ticks, int offset) {
		Actor actor;
		int kind = (actor = roadActors[segment]).kind;
		boolean last = segment == trackSegments.length - 1;
		// Time wraps at 819200, one full 256 step turn; the final platform does not wrap.
		if (offset == 0) {
			actor.time += ticks * roadSpeedFor(segment);
			if (!last) {
				while (actor.time < 0)
					actor.time += 819200;
				actor.time %= 819200;
			}
		}
		int time = actor.time + offset;
		int oldX = actor.x;
		int oldY = actor.y;
		int oldAngle = actor.angle;
		int oldDirection = actor.direction;
		int oldFrameOffset = actor.frameOffset;
		int oldFrame = actor.frame;
		int oldCounter = actor.counter;
		int oldAnimation = actor.animation;
		int direction = 1;
		// The final platform keeps its start angle and instead drives right by its time.
		if (last)
			time = trackSegments[segment][3] * 3200;
		int radius = 72;
		// Level 45 swings are narrower, and kind 3 platforms ahead narrower still.
		if (levelIndex == 45) {
			radius = 68;
			if (segment > segmentIndex && actor.kind == 3)
				radius = 42;
		}
		int angle = angleOf(time);
		int x = laneX(segment) + (interpolatedSin(angle) * radius >> 10);
		// Time 256000 moves the final platform 34 pixels; once the current final platform is past
		// the right screen edge the run finishes.
		if (last) {
			x += actor.time * 17 / 128000;
			if (segmentIndex == segment
					&& ((actor.x - timers[23]) >= (screenWidth + actor.getOriginX()))) {
				actor.x = x;
				moveCar(0);
				finishRace();
			}
		} else {
			// Swing angles 64 to 191 move left.
			if ((direction = angle & 0xff00) >= 16384 && direction < 49152)
				direction = -1;
		}
		boolean occupied = isCurrent(segment);
		// A hanging platform tilts toward ten times the car's angle by up to ticks per call while
		// occupied, and back toward 0 otherwise.
		if (kind == 2) {
			int target = 0;
			if (occupied)
				target = playerCar.angle * 10;
			if (actor.angle < target)
				actor.angle = Math.min(actor.angle + ticks, target);
			else
				actor.angle = Math.max(actor.angle - ticks, target);
		}
		actor.x = x;
		if (occupied)
			actor.state = 1;
		actor.direction = direction;
		// A changed animation restarts instead of advancing.
		if (!updateActorState(actor))
			actor.update(ticks);
		// In probe mode (offset != 0) the result is left in pointBuffer and every field the update
		// touched is restored.
		if (offset != 0) {
			positionActor(segment);
			actor.x = oldX;
			actor.y = oldY;
			actor.angle = oldAngle;
			actor.direction = oldDirection;
			actor.frameOffset = oldFrameOffset;
			actor.frame = oldFrame;
			actor.counter = oldCounter;
			actor.animation = oldAnimation;
		}
	}

	/**
	 * Returns whole points plus time bonus only during phase 6, and -1 otherwise.
	 */
	public static final int getBonusScore() {
		if (phase == 6)
			return (score >> 7) + remainingBonus();
		return -1;
	}

	/**
	 * Two points per whole second under par, only on the last segment: par 60000 and clock 45000
	 * give 30.
	 */
	private static final int remainingBonus() {
		if (segmentIndex < trackSegments.length - 1)
			return 0;
		return Math.max(0, timers[25] - timers[24]) / 1000 * 256 >> 7;
	}

	/**
	 * Builds the results dialog from score, segments, best combo, grade counts, time and bonus.
	 */
	private static final void showResults() {
		// Phase 6 exists only here so setState and getBonusScore can read the final points.
		phase = 6;
		DCTriangle.setState(5, 0);
		int points = getBonusScore();
		phase = 1;
		// Time is split as minutes, tens of seconds and seconds.
		int seconds = timers[24] / 1000;
		String[] stats = new String[10];
		stats[0] = Integer.toString(points);
		stats[1] = Integer.toString(segmentIndex);
		stats[2] = Integer.toString(bestCombo);
		stats[3] = Integer.toString(gradeCounts[0]);
		stats[4] = Integer.toString(gradeCounts[1]);
		stats[5] = Integer.toString(gradeCounts[2]);
		stats[6] = Integer.toString(seconds / 60);
		stats[7] = Integer.toString(seconds % 60 / 10);
		stats[8] = Integer.toString(seconds % 10);
		stats[9] = Integer.toString(remainingBonus());
		int title = -1;
		// score thresholds paired with the title text id
		int[] thresholds = { 0, 74, 130, 73, 190, 72, 260, 71, 340, 70, 450,
				69, 570, 68, 720, 67, 900, 66, 1110, 65 };
		// Thresholds ascend, so the last pair reached wins: 200 points gives text 72.
		for (int n = 0; n < thresholds.length; n += 2) {
			if (points >= thresholds[n])
				title = thresholds[n | 0x1];
		}
		if (segmentIndex == trackSegments.length - 1)
			showMessage(null, title, 63, stats);
		else
			showMessage(null, title, 64, stats);
		setPhase(1);
	}

	/**
	 * Level 45 opens its end dialog; other levels close the combo, add this run to the totals and
	 * save.
	 */
	private static final void finishRace() {
		if (levelIndex == 45) {
			if (segmentIndex == trackSegments.length - 1)
				showDialog(null, 146, null, 2);
			else
				showDialog(null, 145, null, 1);
			setPhase(7);
		} else {
			endCombo();
			// Moves the final platform just beyond the right edge of the view.
			Actor lastActor;
			(lastActor = roadActors[trackSegments.length - 1]).x = (screenWidth
					+ lastActor.getOriginX() + timers[23]);
			totals[0] += gradeCounts[0];
			totals[1] += gradeCounts[1];
			totals[2] += gradeCounts[2];
			topCombo = Math.max(topCombo, bestCombo);
			totalTime += elapsedTicks;
			saveResults();
		}
	}

	private static final void updateHud(int animation, boolean loop) {
		panelSprites[0].setAnimation(animation, loop);
		panelSprites[2].setAnimation(0, true);
		panelSprites[1].setAnimation(0, true);
	}

	/**
	 * Sets the car's rocking to amplitude; its angle is a triangle wave of period 4 * amplitude
	 * steps, one period every 2900 ms of playerCar.time >> 8.
	 */
	private static final void setSway(int amplitude, boolean smooth) {
		int period;
		// Current phase under the old amplitude.
		int pos = Math.abs((period = Math.max(sway << 2, 1))
				* (playerCar.time >> 8) / 2900)
				% period;
		amplitude = Math.max(Math.min(amplitude, timers[2]), -timers[2]);
		// A smooth change searches the same quarter of the new wave for the phase whose angle is
		// closest to the car's angle, so the car does not snap: old sway 8 and phase 20 give a
		// search of 8 to 11 for new amplitude 4.
		if (smooth && amplitude != sway) {
			int best = Integer.MAX_VALUE;
			int start = pos / Math.max(sway, 1) * amplitude;
			for (int candidate = start; candidate < start + amplitude; candidate++) {
				int distance;
				if ((distance = Math.abs(playerCar.angle
						- swayAngle(amplitude, candidate))) < best) {
					best = distance;
					pos = candidate;
				}
			}
			// The time is rewritten so that phase continues under the new period.
			period = Math.max(amplitude << 2, 1);
			playerCar.time = (pos * 2900 << 8) / period;
		}
		pos = Math.abs(period * (playerCar.time >> 8) / 2900) % period;
		sway = amplitude;
		playerCar.angle = swayAngle(sway, pos);
		playerCar.setFrame(frameForAngle(playerCar.getFrameCount()));
	}

	/**
	 * Triangle wave over 0..4A: rises 0 to A, falls to -A by 3A, rises back. With A 4, phase 6
	 * gives 2 and phase 13 gives -3.
	 */
	private static int swayAngle(int amplitude, int pos) {
		if (pos >= amplitude) {
			if (pos >= amplitude * 3)
				pos = -amplitude + (pos - amplitude * 3);
			else
				pos = amplitude - (pos - amplitude);
		}
		pos = Math.max(-amplitude, Math.min(pos, amplitude));
		return pos;
	}

	/**
	 * Maps angle -32..32 onto frames: 11 frames and angle 0 give frame 5, angle 32 gives 10.
	 */
	private static final int frameForAngle(int count) {
		return (playerCar.angle + 32) * count / 65;
	}

	/**
	 * Animation bit 1 marks state 0 and bit 0 a direction of 0 or more; returns true when it
	 * changed and was restarted.
	 */
	private static final boolean updateActorState(Actor actor) {
		int animation = 0;
		if (actor.state == 0)
			animation = 2;
		if (actor.direction >= 0)
			animation |= 1;
		if (animation != actor.animation) {
			actor.setAnimation(animation, true);
			return true;
		}
		return false;
	}

	/**
	 * Draws two nested frame outlines, fills the interior, adds striped borders on all four sides
	 * and a shadow on the right and bottom.
	 */
	private static void drawPanel(Graphics graphics, int x, int y,
			int width, int height) {
		int padding = padding();
		int border = border();
		graphics.setColor(3609876);
		drawFrames(graphics, x, y, width, height, border);
		graphics.setColor(7627092);
		drawFrames(graphics, x + border + padding, y + border
				+ padding, width - (border + padding << 1), height
				- (border + padding << 1), border);
		graphics.setColor(16777215);
		graphics.fillRect(x + border + padding + border, y + border
				+ padding + border, width - (border + padding + border << 1),
				height - (border + padding + border << 1));
		// Top, bottom, left and right borders in that order.
		drawStripes(graphics, x + border, y + border,
				x + width - (padding << 1) - border, true);
		drawStripes(graphics, x + border, y + height - border
				- padding, x + width - (padding << 1) - border, true);
		drawStripes(graphics, x + border, y + border, y
				+ height - (padding << 1) - border, false);
		drawStripes(graphics, x + width - border - padding, y
				+ border, y + height - (padding << 1) - border, false);
		graphics.setColor(1313804);
		graphics.fillRect(x + border, y + height, width - border,
				border);
		graphics.fillRect(x + width, y + border, border, height);
	}

	public static final void drawOverlay(Graphics graphics) {
		int width;
		int height;
		int x;
		int y;
		if (messageProgress > 1) {
			// The panel grows with messageProgress/500, and the text appears only once it is fully open.
			// After closing, fadeTime 300 shrinks the height back.
			width = messageBounds[0] * messageProgress / 500;
			height = messageBounds[1] * messageProgress / 500;
			x = screenWidth - width >> 1;
			y = screenHeight - height >> 1;
			drawPanel(graphics, x, y, width, height);
			if (messageProgress == 500) {
				int textX = screenWidth - messageBox.width >> 1;
				int textY = screenHeight - messageBox.height >> 1;
				messageBox.drawAt(graphics, textX, textY);
			}
		} else if (fadeTime > 0) {
			width = messageBounds[0];
			height = messageBounds[1] * fadeTime / 300;
			x = screenWidth - width >> 1;
			y = screenHeight - height >> 1;
			drawPanel(graphics, x, y, width, height);
		}
		redrawNeeded = false;
	}

	/**
	 * Draws a striped border strip clipped to its side: an end cap of twice the padding, then
	 * repeats of three tick bars and a stripe of four times the padding, cycling three colours.
	 */
	private static final void drawStripes(Graphics graphics, int x,
			int y, int end, boolean horizontal) {
		int padding = padding();
		int border = border();
		int stripeLength = padding << 2;
		graphics.setColor(3303851);
		if (horizontal) {
			graphics.setClip(x, y, end - x, padding);
			graphics.fillRect(x, y, padding << 1, padding);
			x += padding << 1;
		} else {
			graphics.setClip(x, y, padding, end - y);
			graphics.fillRect(x, y, padding, padding << 1);
			y += padding << 1;
		}
		int color = -1;
		// Each repeat covers 3 border plus 4 padding, the same step snapSize rounds dialog sizes
		// to.
		int tickLength = border * 3;
		for (;;) {
			drawTicks(graphics, x, y, horizontal);
			if (horizontal) {
				if ((x += tickLength) >= end)
					break;
			} else if ((y += tickLength) >= end)
				break;
			if (++color == 0)
				graphics.setColor(13666586);
			else if (color == 1)
				graphics.setColor(1800226);
			else {
				graphics.setColor(8337178);
				color = -1;
			}
			if (horizontal) {
				graphics.fillRect(x, y, stripeLength, padding);
				x += stripeLength;
			} else {
				graphics.fillRect(x, y, padding, stripeLength);
				y += stripeLength;
			}
		}
		// The clip is restored before the far end cap.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(3303851);
		if (horizontal)
			graphics.fillRect(end, y, padding << 1, padding);
		else
			graphics.fillRect(x, end, padding, padding << 1);
	}

	/**
	 * Three border-wide bars, the middle one in a second colour.
	 */
	private static final void drawTicks(Graphics graphics, int x,
			int y, boolean horizontal) {
		int padding = padding();
		int border = border();
		int n = 3;
		while (--n >= 0) {
			graphics.setColor(3421235);
			if (n == 1)
				graphics.setColor(16578523);
			if (horizontal) {
				graphics.fillRect(x, y, border, padding);
				x += border;
			} else {
				graphics.fillRect(x, y, padding, border);
				y += border;
			}
		}
	}

	/**
	 * Draws thickness nested one-pixel rectangles, each inset by one pixel.
	 */
	private static final void drawFrames(Graphics graphics, int x,
			int y, int width, int height, int thickness) {
		while (--thickness >= 0) {
			graphics.drawRect(x++, y++, width - 1, height - 1);
			width -= 2;
			height -= 2;
		}
	}

	/**
	 * Draws the load progress, or the world layers back to front, the HUD, then any dialog.
	 */
	public static final void paint(Graphics graphics) {
		if (loadStage < 100) {
			DCTriangle.clearScreen(graphics, true);
			TextRenderer.drawProgress(graphics, loadStage, false);
		} else {
			// With a dialog open the world is repainted only when a redraw is flagged.
			if (messageProgress == 0 || redrawNeeded) {
				int cameraY = timers[14];
				int cameraX;
				// Camera coordinates become grid coordinates through the rebase origins timers[18]
				// and timers[19].
				int gridX = (cameraX = timers[23]) - timers[18];
				int gridY = cameraY + timers[19];
				if (backBuffer != null)
					drawScrolledBackBuffer(graphics, gridX, gridY);
				else {
					// Without a back buffer, whole tiles are drawn directly, widths rounded up to
					// cover the partly shown tile.
					int startX = -(gridX % 17);
					int width;
					if ((width = screenWidth - startX) % 17 != 0)
						width += 17;
					int startY = -(gridY % 17);
					int height;
					if ((height = screenHeight - startY) % 17 != 0)
						height += 17;
					drawBufferTiles(startX, startY, gridX / 17, gridY / 17,
							width / 17, height / 17, graphics);
				}
				// Level 45 draws backdrop bands left of each lane's edge and stripe images along
				// the lane steps.
				if (levelIndex == 45) {
					int segment = timers[20];
					int targetX = xOfLane(segment) + (170 - screenWidth);
					int margin = screenWidth - 170;
					int bandWidth = margin - (timers[23] - targetX);
					int stripeX = bandWidth - 34;
					int bottom = yOfRow(segment) - timers[14];
					int remaining = rowPixels(segment);
					int bands = 0;
					int y = bottom - 34;
					while (y > -34) {
						drawBackgroundBand(graphics, y, bandWidth, 34,
								screenHeight);
						// Each band is 34 pixels tall and reaches 17 pixels further right than the
						// one below.
						bandWidth += 17;
						bands++;
						if ((remaining -= 34) == 0) {
							segment++;
							if (segment < trackSegments.length) {
								remaining = rowPixels(segment);
								// A new segment starts 3 tiles right of the last, so the band
								// width catches up to that step.
								bandWidth += (3 - bands) * 17;
								bands = 0;
							} else {
								remaining = 34;
								bandWidth = screenWidth;
							}
						}
						y -= 34;
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					segment = timers[20];
					y = bottom - stripeImages[0].getHeight();
					int stripe = targetX / 17 - 2;
					do {
						// The first stripe is skipped where the segment below is 102 pixels tall.
						if (segment == 0 || rowPixels(segment - 1) != 102)
							graphics.drawImage(stripeImages[stripe & 0x1],
									stripeX, y, Graphics.TOP | Graphics.LEFT);
						stripe++;
						stripeX += 17;
						graphics.drawImage(stripeImages[stripe & 0x1],
								stripeX, y, Graphics.TOP | Graphics.LEFT);
						stripe += 2;
						stripeX += 34;
					} while ((y -= rowPixels(segment++)) > -stripeImages[0]
							.getHeight()
							&& segment < trackSegments.length);
				} else {
					// Other levels draw backdrop only above the last segment's top row, when that
					// is on screen.
					int roadTop = (yOfRow(trackSegments.length - 1) - 17);
					int bottom = roadTop - timers[14];
					if (bottom > 0) {
						drawBackgroundBand(graphics, 0, screenWidth, Math.min(
								screenHeight, bottom), bottom);
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
				}
				drawRoad(graphics);
				if (!gradeSprite.flag)
					gradeSprite.drawAt(graphics, gradeSprite.x - cameraX,
							gradeSprite.y - cameraY);
				if (comboTime > 0) {
					int frames;
					// The combo ring advances one frame per share of the 6000 ms: 6 frames at 3000
					// ms left show frame 3.
					comboSprites[1].setFrame(Math.min((frames = comboSprites[1]
							.getFrameCount()) - 1, frames - comboTime * frames
							/ 6000));
					toPixels();
					drawSpriteLines(graphics, comboSprites[1], pointBuffer[0]
							- cameraX, pointBuffer[1] - cameraY,
							playerCar.angle);
					if (!comboSprites[2].flag)
						comboSprites[2].drawAt(graphics, comboSprites[0].x - cameraX,
								comboSprites[0].y - cameraY);
				}
				if (levelIndex != 45)
					drawWalls(graphics);
				if (phase == 0) {
					if (checkpointTypes[0])
						drawSparks(graphics);
					if (comboPopupTime > 0 && comboPopupTime < 800 && comboCount > 1)
						drawCombo(graphics, comboSprites[0].x - cameraX,
								comboSprites[0].y - cameraY);
				}
				if (phase == 0) {
					TextStyle style = titleStyle;
					if (!helpVisible) {
						// Help blinks, shown for the second half of every second.
						if (elapsedTicks % 1000 >= 500)
							drawLines(graphics, helpLines, 0, screenHeight, style);
					} else if (timers[6] > 0 && timers[5] != 20
							&& (timers[6] % 1000 >= 500))
						drawLines(graphics, helpTexts[timers[5]], 0, screenHeight,
								style);
				}
				// pointBuffer now holds the car's pixel position.
				toPixels();
				drawHud(graphics);
			}
			drawOverlay(graphics);
		}
	}

	/**
	 * Centres the lines as a block within height starting at y: three 10 pixel lines in 100 start
	 * at y + 35.
	 */
	public static final void drawLines(Graphics graphics, String[] lines,
			int y, int height, TextStyle style) {
		int count = lines.length;
		int h = style.getHeight();
		y += (height - h * count) >> 1;
		while (--count >= 0)
			style.drawAt(graphics, lines[count], screenWidth >> 1, y + count * h,
					Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws the car in screen pixels, its smoke marks for one or two falls, and the bonus sprites
	 * at its position.
	 */
	private static final void drawPlayer(Graphics graphics) {
		int cameraX = timers[23];
		int cameraY = timers[14];
		toPixels();
		int x = pointBuffer[0] - cameraX;
		int y = pointBuffer[1] - cameraY;
		// The landing offset fades linearly over the 400 ms snapTime.
		if (snapTime > 0) {
			x += physicsState[5] * snapTime / 400;
			y += physicsState[6] * snapTime / 400;
		}
		playerCar.drawAt(graphics, x, y);
		if (gradeCounts[3] > 0 && levelIndex != 45) {
			smokeSprite.setFrame(0);
			drawSpriteLines(graphics, smokeSprite, x, y,
					playerCar.angle);
			if (gradeCounts[3] > 1) {
				smokeSprite.setFrame(1);
				drawSpriteLines(graphics, smokeSprite, x, y,
						playerCar.angle);
			}
		}
		if (!bonusJumpSprite.flag)
			bonusJumpSprite.drawAt(graphics, x, y);
		// The gain sprite rises 17 pixels per 500 ms.
		if (!bonusGainSprite.flag)
			bonusGainSprite.drawAt(graphics, x, y
					- bonusGainSprite.time * 17 / 500);
	}

	/**
	 * Draws a frame's line list rotated by angle around the sprite origin, with sine and cosine
	 * scaled by 1024.
	 */
	private static final void drawSpriteLines(Graphics graphics, Actor actor,
			int x, int y, int angle) {
		int sine = sin(angle);
		int cosine = cos(angle);
		short[] data = actor.getData();
		// Skips five shorts per record to reach the line count, then reads per line two skipped
		// shorts, a colour as high and low halves, and start and end points.
		int offset = actor.frameOffset + data[actor.frameOffset] * 5;
		offset++;
		int lines = data[offset];
		while (--lines >= 0) {
			offset++;
			offset++;
			int color = data[offset] << 16;
			offset++;
			graphics.setColor(color | data[offset] & 0xffff);
			offset++;
			int originX = actor.getOriginX();
			int originY = actor.getOriginY();
			int startX = data[offset] - originX;
			offset++;
			int startY = data[offset] - originY;
			offset++;
			int endX = data[offset] - originX;
			offset++;
			int endY = data[offset] - originY;
			graphics.drawLine((startX * cosine - startY * sine >> 10) + x,
					(startX * sine + startY * cosine >> 10) + y,
					(endX * cosine - endY * sine >> 10) + x,
					(endX * sine + endY * cosine >> 10) + y);
		}
	}

	/**
	 * Centre x of a segment's swing: level 45 steps 51 pixels per segment with a narrower offset
	 * for kind 3 platforms ahead; other levels use the grid centre.
	 */
	private static final int laneX(int segment) {
		if (levelIndex == 45) {
			int x = (gridWidth - 13 - 12) * 17;
			x += segment * 51;
			if (segment > segmentIndex && (roadActors[segment]).kind == 3)
				x += 119 - 42;
			else
				x += 170 - 68;
			return x;
		}
		return (gridWidth * 17) >> 1;
	}

	/**
	 * Draws visible segments from the highest down so nearer ones overlap, placing the standing
	 * car between a platform's layers.
	 */
	private static final void drawRoad(Graphics graphics) {
		findVisibleRange();
		int cameraY = timers[14];
		int cameraX = timers[23];
		boolean standing = playerCar.state == 0;
		int segment = lastVisible;
		while (segment >= firstVisible) {
			Actor actor;
			int kind;
			// A hanging platform's rope and backing go behind the car, its deck in front.
			if ((kind = (actor = roadActors[segment]).kind) == 2)
				drawHangingPlatform(graphics, actor, true);
			// On kind 3 platforms the car is drawn after the platform.
			boolean playerAfter = kind == 3;
			if (standing && segment == segmentIndex && !playerAfter)
				drawPlayer(graphics);
			if (kind == 2)
				drawHangingPlatform(graphics, actor, false);
			else {
				int x = actor.x - cameraX;
				int y = actor.y - cameraY;
				// Occupied kind 0 and 1 platforms get an under-sprite picked by kind and
				// direction, and their frame follows the car's tilt.
				if (actor.state == 1 && (kind == 0 || kind == 1)) {
					int sprite = 1;
					if (kind == 0) {
						if (actor.direction < 0)
							sprite = 0;
					} else {
						sprite = 3;
						if (actor.direction < 0)
							sprite = 2;
					}
					if (roadSprites[sprite].isVisible(graphics, x, y))
						roadSprites[sprite].drawAt(graphics, x, y);
					actor.setFrame(frameForAngle(actor.getFrameCount()));
				}
				if (actor.isVisible(graphics, x, y))
					actor.drawAt(graphics, x, y);
			}
			if (segment == segmentIndex && standing && playerAfter)
				drawPlayer(graphics);
			Actor marker = null;
			// Segment 1 and the last segment show a marker unless occupied; bonus segments not
			// occupied show the bonus icon.
			if (((segment == 1 || segment == trackSegments.length - 1)
					&& segment != segmentIndex))
				marker = roadSprites[8];
			else if ((trackSegments[segment][4] == 1 && !isCurrent(segment)))
				marker = panelSprites[4];
			if (marker != null) {
				// Markers sit 17 pixels above the platform's standing point.
				positionOf(actor);
				int[] box = actor.getBounds(0);
				marker.drawAt(graphics, pointBuffer[0] + box[0] - cameraX,
						pointBuffer[1] + box[1] - cameraY - 17);
			}
			segment--;
		}
		// A flying or falling car is drawn last, above every segment.
		if (!standing)
			drawPlayer(graphics);
	}

	/**
	 * Covers the rectangle with copies of image from its top left; the last row and column may
	 * extend past it.
	 */
	public static final void tileImage(Graphics graphics, Image image,
			int x, int y, int width, int height) {
		int right = x + width;
		int tileWidth = image.getWidth();
		int bottom = y + height;
		while (y < bottom) {
			for (int drawX = x; drawX < right; drawX += tileWidth)
				graphics.drawImage(image, drawX, y, Graphics.TOP | Graphics.LEFT);
			y += image.getHeight();
		}
	}

	/**
	 * Draws the side walls of the 187 pixel (11 tile) road below the top segment, and fills the
	 * space outside them with ground tiles.
	 */
	private static final void drawWalls(Graphics graphics) {
		int roadTop = yOfRow(trackSegments.length - 1);
		int wallHeight = wallSprites[0].getHeight();
		int left = (screenWidth - 187) >> 1;
		int right = left + 187;
		int scroll = timers[14];
		// Past the top segment the walls move twice as fast as the camera: roadTop 500 and scroll
		// 520 give 540.
		if (scroll > roadTop)
			scroll = roadTop + (scroll - roadTop << 1);
		int startY = roadTop - scroll;
		int y = startY;
		// Whole wall heights above the screen are skipped.
		if (startY < 0)
			y += -y / wallHeight * wallHeight;
		for (; y < screenHeight; y += wallHeight) {
			wallSprites[0].drawAt(graphics, left, y);
			wallSprites[1].drawAt(graphics, right, y);
		}
		// Side widths and heights are rounded up to whole tiles.
		if (left > 0 || right < screenWidth - 1) {
			int sideWidth = Math.max(left, screenWidth - 1 - right);
			int width = sideWidth / 17 * 17;
			if (width != sideWidth)
				width += 17;
			int top = startY;
			if (startY < 0)
				top += -top / 17 * 17;
			int sideHeight = screenHeight - top;
			int height = sideHeight / 17 * 17;
			if (height != sideHeight)
				height += 17;
			Image image = tileImages[timers[3]];
			tileImage(graphics, image, left - width, top, width,
					height);
			tileImage(graphics, image, right, top, width, height);
		}
	}

	/**
	 * Level 45 has no bar sprites and the bonus icon exists only when unlocked; the bar starts
	 * empty.
	 */
	private static final void setupHud() {
		barScore = 0;
		boolean regular = levelIndex != 45;
		panelSprites = new Actor[] { createActor(new int[] { 196680, 196714 }),
				regular ? spriteFrom(196685) : null,
				regular ? spriteFrom(196691) : null, spriteFrom(196692),
				bonusUnlocked() ? spriteFrom(262274) : null };
	}

	/**
	 * Lays each used theme's tiles into tileLookup from slot theme * 5, the same base fillGrid
	 * adds to tile bytes.
	 */
	private static final void setupTiles() {
		tileLookup = new Image[46];
		tileLookup[2] = tileImages[timers[3]];
		for (int theme = 0; theme < 9; theme++) {
			if (themesUsed[theme]) {
				int slot = theme * 5;
				int frame = 0;
				while (frame < frameImages[theme].length)
					tileLookup[slot++] = frameImages[theme][frame++];
			}
		}
		themesUsed = null;
	}

	/**
	 * back true draws the ropes, backing and mount; false draws the swinging deck.
	 */
	private static final void drawHangingPlatform(Graphics graphics, Actor actor,
			boolean back) {
		int cameraX = timers[23];
		int cameraY = timers[14];
		placeAt(actor);
		int x = pointBuffer[0] - cameraX;
		int y = pointBuffer[1] - cameraY;
		if (back) {
			int topX = actor.x - cameraX;
			int topY = actor.y - cameraY;
			// The mount sprite depends on the platform being active and its direction.
			Actor mount = roadSprites[6];
			if (actor.state == 1) {
				mount = roadSprites[4];
				if (actor.direction > 0)
					mount = roadSprites[5];
			}
			// Ropes run from mount bound points 2 and 1 to backing bound points 3 and 2.
			int[] point = mount.getBounds(2);
			int secondTopX = topX + point[0];
			int secondTopY = topY + point[1];
			point = mount.getBounds(1);
			int firstTopX = topX + point[0];
			int firstTopY = topY + point[1];
			Actor backing;
			if ((backing = roadSprites[7]).isVisible(graphics, x, y))
				backing.drawAt(graphics, x, y);
			point = backing.getBounds(2);
			int firstBottomX = x + point[0];
			int firstBottomY = y + point[1];
			point = backing.getBounds(3);
			int secondBottomX = x + point[0];
			int secondBottomY = y + point[1];
			drawBeam(firstTopX, firstTopY, firstBottomX, firstBottomY, graphics);
			drawBeam(secondTopX, secondTopY, secondBottomX, secondBottomY, graphics);
			if (mount.isVisible(graphics, topX, topY))
				mount.drawAt(graphics, topX, topY);
		} else if (actor.isVisible(graphics, x, y))
			actor.drawAt(graphics, x, y);
	}

	/**
	 * A black line plus screenWidth/176 parallel lines shifted right; 352 pixels wide gives two
	 * extra lines.
	 */
	private static final void drawBeam(int startX, int startY, int endX,
			int endY, Graphics graphics) {
		int extra = screenWidth / 176;
		startX -= extra >> 1;
		endX -= extra >> 1;
		graphics.setColor(0);
		graphics.drawLine(startX, startY, endX, endY);
		graphics.setColor(4465152);
		while (--extra >= 0) {
			startX++;
			endX++;
			graphics.drawLine(startX, startY, endX, endY);
		}
	}

	public static final void showDialog(Actor actor, int textId,
			String[] strings, int slot) {
		// The music slot is set only for a dialog that opens, not for one that is dropped.
		if (messageProgress == 0) {
			showMessage(actor, -1, textId, strings);
			setMessageSlot(slot);
		}
	}

	/**
	 * Opens a dialog with optional icon, title and formatted text; ignored while another dialog is
	 * open.
	 */
	public static final void showMessage(Actor messageTitle, int titleId,
			int textId, String[] args) {
		if (messageProgress != 0)
			return;
		fadeTime = 0;
		DCTriangle.releaseKeys();
		messageBox = new TextRenderer();
		messageBox.setMargins(2, 3, 3);
		messageBox.setStyle(plainStyle);
		messageArgs = args;
		int line = 0;
		GameScreen.messageTitle = messageTitle;
		// Each present part takes the next line index.
		if (GameScreen.messageTitle != null)
			messageBox.addIconLine(line++, Graphics.HCENTER, "\\n",
					messageTitle, -1);
		messageBounds[2] = titleId;
		if (titleId != -1)
			messageBox.addLine(line++, Graphics.HCENTER, Resources.getString(titleId),
					null, -1);
		messageBounds[3] = textId;
		if (textId != -1) {
			String text = Resources.getString(textId);
			if (args != null)
				text = Resources.format(text, args);
			messageBox.addLine(line, Graphics.HCENTER, text, null, -1);
		}
		int padding = padding();
		int border = border();
		// Width and height are snapped to whole stripe steps; the height leaves room for two font
		// heights or 82 pixels, whichever is more.
		messageBounds[0] = snapSize(screenWidth);
		messageBounds[1] = (snapSize(screenHeight
				- Math.max(Resources.getFontHeight() << 1, 82)));
		int inset = (padding + (border << 1) << 1);
		messageBox.setSize(messageBounds[0] - inset, messageBounds[1]
				- inset);
		// Progress starts at 1 and addMessageTime grows it to 500.
		messageProgress = Math.max(1, messageProgress);
		messageBox.layout();
		redrawNeeded = true;
		// Cleared here; showDialog sets the slot afterwards.
		setMessageSlot(-1);
		Resources.clearKeys();
		DCTriangle.requestRepaint();
	}

	public static final void setMessageSlot(int value) {
		messageBounds[5] = value;
	}

	// snaps a dialog size to a whole number of border stripe steps
	private static final int snapSize(int size) {
		// With padding 2 and border 1 the step is 11, so 176 becomes 154 + 11 + 2 = 167.
		int padding = padding();
		int border = border();
		int step = (padding << 2) + border * 3;
		int snapped = (size - border * 3 - step) / step * step;
		return snapped + step + (border << 1);
	}

	/**
	 * Closes the dialog and starts the 300 ms closing animation.
	 */
	public static final void closeMessage() {
		messageProgress = 0;
		messageBox = null;
		messageArgs = null;
		fadeTime = 300;
		messageTitle = null;
		setMessageSlot(-1);
		redrawNeeded = true;
	}

	/**
	 * One 88th of the smaller screen side, at least 1.
	 */
	private static int padding() {
		return Math.max(Math.min(screenHeight, screenWidth) / 88, 1);
	}

	private static final int border() {
		return Math.max(Math.min(screenHeight, screenWidth) / 176, 1);
	}

	/**
	 * Cuts a theme's sheet into 17 by 17 tiles, from a loaded image normally or from raw pixel
	 * data in debug mode.
	 */
	private static final void loadThemeTiles(int theme) {
		int frame = 0;
		int[] sheets = { 262147, 262149, 196734, 196736, 196738, 196740,
				196742, 196744, 262145, -1, -1, -1, -1, -1, -1, -1 };
		int sheetId = sheets[theme];
		if (frameImages == null)
			frameImages = new Image[9][];
		if (!Actor.debugMode) {
			sheetImages = new Image[9];
			Image sheet = Actor.loadSheet(sheetId);
			sheetImages[theme] = sheet;
			// Tile count is whole tiles across times whole tiles down.
			frameImages[theme] = new Image[sheet.getWidth() / 17
					* (sheet.getHeight() / 17)];
			for (int y = 0; y < sheet.getHeight(); y += 17) {
				for (int x = 0; x < sheet.getWidth(); x += 17) {
					frameImages[theme][frame] = Image.createImage(17, 17);
					Graphics graphics = frameImages[theme][frame]
							.getGraphics();
					graphics.drawImage(sheet, -x, -y, Graphics.TOP | Graphics.LEFT);
					frame++;
				}
			}
		} else {
			// Debug data: bytes 1 to 4 name the pixel resource and byte 5 picks a sprite table;
			// the pixel data stores width and height in its first four bytes and pixels after a 12
			// byte header.
			byte[] raw = Resources.loadData(sheetId);
			int pixelsId = (raw[1] << 24 | raw[2] << 16 | raw[3] << 8 | raw[4] & 0xff);
			int[] table = Actor.spriteTable[raw[5] & 0x7ff];
			byte[] image = Resources.loadData(pixelsId);
			int width = (image[0] << 8 | image[1] & 0xff);
			int height = (image[2] << 8 | image[3] & 0xff);
			frameImages[theme] = new Image[width / 17
					* (height / 17)];
			byte[] tile = new byte[289];
			for (int y = 0; y < height; y += 17) {
				for (int x = 0; x < width; x += 17) {
					// Copies 17 rows of one tile before encoding it as an image.
					for (int row = 17; --row >= 0;) {
						int offset = (12 + (y + row) * width
								+ x);
						System.arraycopy(image, offset, tile, row * 17, 17);
					}
					byte[] encoded = Actor.encodeImage(table, tile, 17, 17, -1, 0, 0,
							1);
					frameImages[theme][frame] = Image.createImage(encoded, 0,
							encoded.length);
					frame++;
				}
			}
		}
	}

	/**
	 * Advances every non-null actor by delta.
	 */
	public static final void updateAll(Actor[] actors, int delta) {
		int index = actors.length;
		while (--index >= 0) {
			if (actors[index] != null)
				actors[index].update(delta);
		}
	}

	/**
	 * Handles keys once loaded: 5 or soft key 0 is a press, soft key 2 cancels.
	 */
	public static final void onKey(int keyCode, int type) {
		if (loadStage >= 100) {
			int action = Resources.keyChar(keyCode);
			boolean press = type == 0 && (action == Canvas.KEY_NUM5);
			boolean cancel = false;
			if (type == 3) {
				int softKey = Resources.softKey(keyCode);
				press |= softKey == 0;
				cancel = softKey == 2;
			}
			if (messageProgress != 0) {
				// A fully open dialog takes keys, and press or cancel closes it and acts by phase;
				// a partly open one jumps to fully open on press.
				if (messageProgress == 500) {
					messageBox.keyEvent(keyCode, type);
					if (press || cancel) {
						Progress.commitHints();
						closeMessage();
						if (phase == 7)
							showResults();
						else if (phase == 1) {
							if (press)
								saveOnExit();
							else
								DCTriangle.switchScreen(3);
						} else if (phase == 3) {
							if (cancel) {
								Progress.nextScreen = 4;
								Progress.flush();
								DCTriangle.pendingAction = 1;
							} else
								saveOnExit();
						} else
							playPhaseSound();
					}
				} else if (press)
					addMessageTime(500);
			} else if (phase == 0) {
				// On the last segment a press drives the final platform 65535 ms forward so it
				// leaves the screen.
				if (press) {
					if (segmentIndex == trackSegments.length - 1)
						movePlatforms(65535);
					else
						jump();
				} else if (cancel)
					DCTriangle.pause();
				else if (DCTriangle.cheatsEnabled && type == 0) {
					if (levelIndex != 45) {
						if (action == Canvas.KEY_STAR)
							barScore = maxScores[levelIndex];
						else if (action == Canvas.KEY_POUND)
							barScore = maxScores[levelIndex] >> 1;
						else
							return;
						score = barScore;
						finishRace();
					} else if (action == Canvas.KEY_STAR) {
						int end = Math.min(trackSegments.length - 1,
								segmentIndex + 10);
						for (int n = segmentIndex; n < end; n++) {
							segmentIndex++;
							checkCheckpoints();
							rebaseGrid();
						}
						timers[20] = segmentIndex;
						redrawNeeded = true;
						startScroll(segmentIndex, segmentIndex);
					} else if (action == Canvas.KEY_POUND)
						score += 12800;
				}
			} else if (phase == 5 && press)
				updateScroll(16777215);
		}
	}

	/**
	 * Draws the combo count shrinking over 800 ms and returns its width; with null graphics it
	 * only measures, which centres the drawn pass.
	 */
	private static final int drawCombo(Graphics graphics, int x,
			int y) {
		int width = 0;
		Actor actor = comboSprites[0];
		int divisor = 10;
		int value;
		// The divisor starts one power above the value, so the first slot's digit is 0 and is
		// drawn as frame 10: combo 7 draws frame 10 then 7.
		if ((value = Math.min(comboCount, 99)) >= 10)
			divisor = 100;
		// Scale 1024 at 0 ms to 0 at 800 ms; sizes multiply by scale >> 8, so the digits start
		// four times size and are twice size at 400 ms.
		int scale = 1024 - comboPopupTime * 1024 / 800;
		if (graphics != null) {
			// Red and green stay 255 while blue falls from 255 to 0 over the 800 ms.
			int green = 255 * (800 - comboPopupTime) + 255 * (comboPopupTime);
			int red = 255 * (800 - comboPopupTime) + 255 * (comboPopupTime);
			int blue = 255 * (800 - comboPopupTime) + 0 * (comboPopupTime);
			graphics
					.setColor((red / 800 << 16 | green / 800 << 8 | blue / 800));
			x -= drawCombo(null, 0, 0) >> 1;
			y -= actor.getHeight() * scale >> 8 >> 1;
		}
		boolean first = true;
		do {
			int digitWidth = 0;
			int digit;
			int frame = digit = value / divisor;
			value -= digit * divisor;
			if (first) {
				frame = 10;
				first = false;
			}
			actor.setFrame(frame);
			short[] data = actor.getData();
			int originY = y - actor.getOriginY();
			int offset = actor.frameOffset + data[actor.frameOffset] * 5;
			offset++;
			int rects = data[offset];
			while (--rects >= 0) {
				offset += 3;
				offset++;
				short rectX = data[offset];
				offset++;
				short rectY = data[offset];
				offset++;
				int right = ((rectX + data[offset]) * scale >> 8);
				offset++;
				int bottom = ((rectY + data[offset]) * scale >> 8);
				int left = rectX * scale >> 8;
				digitWidth = Math.max(digitWidth, right);
				if (graphics != null) {
					int top = rectY * scale >> 8;
					graphics.fillRect(x + left, originY + top,
							right - left, bottom - top);
				}
			}
			// Digits are separated by scale >> 8 pixels.
			width += digitWidth + (scale >> 8);
			x += digitWidth + (scale >> 8);
		} while ((divisor /= 10) > 0);
		return width - (scale >> 13);
	}

	private static final void saveResults() {
		// The score level 0..6 goes into carIndex from bit 4 up. The score is stored as whole
		// points, capped at 32767.
		Progress.carIndex |= scoreLevel() << 4;
		score = Math.min(score >> 7, 32767);
		Progress.lastScore = score;
		Progress.nextScreen = 1;
		Progress.resultPending = true;
		Progress.savedBonus = timers[9];
		Progress.resultState = 0;
		Progress.flush();
		DCTriangle.pendingAction = 1;
	}

	public static final void releaseImages() {
		backBuffer = null;
	}

	/**
	 * Resuming mid-load restarts loading; otherwise buffers are recreated without rebuilding the
	 * grid.
	 */
	public static final void resume() {
		if (loadStage < 100)
			loadStage = 0;
		else {
			DCTriangle.playMusic(65539, -1);
			setupBuffers(false);
			tick(0);
			playPhaseSound();
		}
	}

	/**
	 * Returns a platform to state 0 with a random animation start of up to 2000 ms.
	 */
	private static final void resetActor(Actor actor) {
		actor.state = 0;
		updateActorState(actor);
		actor.update(random(2000));
	}

	// linear congruential generator, result in [0, n)
	public static final int random(int n) {
		// Only the low 16 bits of the seed are used, so n above 65536 is not spread evenly.
		randomSeed = -1644122275 * randomSeed + -1644122275;
		return n * (randomSeed & 0xffff) >>> 16;
	}

	/**
	 * Rectangles are half open, so touching edges do not overlap.
	 */
	private static final boolean overlaps(int x, int y, int width,
			int height, int otherX, int otherY, int otherWidth, int otherHeight) {
		if (y + height <= otherY || y >= otherY + otherHeight
				|| x + width <= otherX || x >= otherX + otherWidth)
			return false;
		return true;
	}

	/**
	 * Grows the dialog; on the first reach of 500 it starts the dialog music and either runs a
	 * pending screen change or plays the phase sound.
	 */
	public static final void addMessageTime(int delta) {
		int previous;
		messageProgress = Math.min((previous = messageProgress) + delta, 500);
		if (messageProgress == 500) {
			messageBox.update(delta);
			if (previous < 500) {
				startMessageMusic();
				if (DCTriangle.pendingAction == 1) {
					Progress.showNextScreen();
					return;
				}
				playPhaseSound();
			}
		}
	}

	/**
	 * Returns whether the dialog has a music slot; the music starts only once fully open.
	 */
	public static final boolean startMessageMusic() {
		if (messageBounds[5] != -1) {
			if (messageProgress == 500) {
				DCTriangle.playMusic(-1, 1);
				DCTriangle.playMusic(messageBounds[5], 1);
			}
			return true;
		}
		return false;
	}

	private static final void restart() {
		// comboPopupTime 800 hides the combo pop-up, which is drawn only below 800.
		comboPopupTime = 800;
		timers[8] = 0;
		endCombo();
		setSway(0, false);
		moveCar(0);
	}

	/**
	 * True only for the current segment while the car stands on it.
	 */
	private static final boolean isCurrent(int index) {
		if (index == segmentIndex && playerCar.state == 0)
			return true;
		return false;
	}

	/**
	 * Parses all tracks' tile data and the parameter block of each, keeping full details only for
	 * level, and nulls tile data the level does not use.
	 */
	public static final void loadTrack(byte[] data, int level) {
		levelIndex = level;
		timers = new int[26];
		int count = data[0];
		tileData = new byte[count][];
		themesUsed = new boolean[9];
		boolean[] used = new boolean[count];
		if (maxScores == null)
			maxScores = new int[count];
		// Skips a block whose length is the big-endian int in bytes 1 to 4, plus the 4 length
		// bytes.
		int pos = 1 + (data[4] & 0xff | (data[3] & 0xff) << 8
				| (data[2] & 0xff) << 16 | (data[1] & 0xff) << 24);
		pos += 4;
		for (int track = 0; track < count; track++) {
			// Two size bytes multiplied give the tile count.
			int size = data[pos++] * data[pos++];
			tileData[track] = new byte[size];
			for (int n = 0; n < size; n++)
				tileData[track][n] = data[pos++];
			boolean current = track == levelIndex;
			// Levels 36..44 give themes 0..8 and level 45 gives 1. themesUsed only has slots 0..8.
			int theme = track - 38 + 2;
			if (track == 45)
				theme = 1;
			// Blocks of type 0 carry level parameters; other blocks are two bytes and skipped.
			int blocks = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
			while (--blocks >= 0) {
				if (data[pos++] == 0) {
					pointBuffer[0] = data[pos++];
					pointBuffer[1] = data[pos++];
					pointBuffer[2] = data[pos++];
					// Three values per difficulty; the one at the current difficulty is kept.
					pointBuffer[0] = pointBuffer[Progress.difficulty];
					int speedPercent = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
					int scorePercent = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
					pointBuffer[1] = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
					if (current) {
						// Converts a 360 based value to sine-table steps: 45 gives 32. Par seconds
						// become ms in timers[25].
						timers[2] = (pointBuffer[0] << 8) / 360;
						timers[0] = speedPercent;
						timers[1] = scorePercent;
						timers[25] = pointBuffer[1] * 1000;
						// Themes 2 and 5 use ground tileset 0, themes 3, 7 and 8 tileset 1, the
						// rest tileset 2.
						timers[3] = 2;
						if (theme != 2 && theme != 5) {
							if (theme == 3 || theme == 7 || theme == 8)
								timers[3] = 1;
						} else
							timers[3] = 0;
					}
					byte segments = data[pos++];
					// 20 segments at 100 percent speed and score give 7680, which is 60 whole
					// points.
					maxScores[track] = segments * 384 * speedPercent / 100 * scorePercent / 100;
					if (current)
						trackSegments = new byte[segments][5];
					for (int s = 0; s < segments; s++) {
						byte tile = data[pos++];
						byte type = data[pos++];
						byte angle = data[pos++];
						boolean mirrored = data[pos++] != 0;
						if (current) {
							int segmentTheme = theme;
							if (levelIndex != 45 && s == segments - 1)
								segmentTheme = 0;
							themesUsed[segmentTheme] = true;
							used[tile] = true;
							trackSegments[s][1] = (byte) segmentTheme;
							trackSegments[s][0] = tile;
							trackSegments[s][2] = type;
							// Start angles fall in 64 to 191; mirroring reflects them the same way
							// nudgeActor does, so 70 becomes 57.
							int start = (angle & 0x7f) + 64;
							if (mirrored) {
								int part = start & 0x3f;
								if (start < 128)
									start -= (part << 1) + 1;
								else
									start += (63 - part << 1) + 1;
							}
							trackSegments[s][3] = (byte) start;
						}
					}
					// Every track stores three checkpoint lists; all are read to keep pos in step,
					// but only the current track's chosen list is kept.
					for (int variant = 0; variant < 3; variant++) {
						byte entries = data[pos++];
						boolean selected = variant == Progress.difficulty;
						if (levelIndex == 45)
							selected = variant == 0;
						if (selected) {
							selected = current;
							if (current)
								checkpoints = new byte[entries][6];
						}
						for (int e = 0; e < entries; e++) {
							int n = 0;
							while (n < 6)
								pointBuffer[n++] = data[pos++];
							if (selected) {
								// Entry bytes: 0 type, 1 help text index, 3 segment, 4 and 5
								// parameters. The type indexes checkpointTypes, so it must be 0..5.
								checkpointTypes[pointBuffer[0]] = true;
								for (int m = 0; m < 6; m++)
									checkpoints[e][m] = (byte) pointBuffer[m];
							}
						}
					}
				} else
					pos += 2;
			}
		}
		// Tracks whose tiles no segment of this level uses are released.
		while (--count >= 0) {
			if (!used[count])
				tileData[count] = null;
		}
		tilesPerRow = levelIndex == 45 ? 13 : 11;
	}

	/**
	 * Makes one platform actor per segment from its kind code: code 4 becomes kind 0, and 10 or
	 * more subtracts 10 and marks a bonus segment.
	 */
	private static final void buildActors() {
		// Kind 2 uses the same shape for both directions of each pair.
		platformShapes[2][1] = platformShapes[2][0];
		platformShapes[2][3] = platformShapes[2][2];
		platformShapes[2][5] = platformShapes[2][4];
		int index;
		roadActors = new Actor[index = trackSegments.length];
		while (--index >= 0) {
			int kind;
			if ((kind = trackSegments[index][2]) == 4)
				kind = 0;
			else if (kind >= 10) {
				kind -= 10;
				trackSegments[index][4] = 1;
			}
			roadActors[index] = createActor(platformShapes[kind]);
			roadActors[index].kind = kind;
			// The last platform keeps time 0 because moveActor drives it by time instead of
			// swinging.
			if (index < trackSegments.length - 1)
				roadActors[index].time = trackSegments[index][3] * 3200;
			resetActor(roadActors[index]);
		}
	}

	/**
	 * On level 45, every fourth finished scroll to a new segment moves the grid origin to the
	 * current segment and refills it, so the finite grid follows the car.
	 */
	private static final void rebaseGrid() {
		if (levelIndex == 45) {
			timers[11]++;
			if (timers[11] % 4 == 0) {
				// Origin x is 51 pixels per segment, origin y the height of all segments below.
				timers[18] = segmentIndex * 3 * 17;
				timers[19] = 0;
				int index = segmentIndex;
				while (--index >= 0)
					timers[19] += rowPixels(index);
				fillGrid();
				redrawNeeded = true;
			}
		}
	}

	/**
	 * 256 steps per turn, 1024 scale; angle wraps.
	 */
	public static final int sin(int angle) {
		return sineTable[angle & 0xff];
	}

	/**
	 * Angle has 8 fractional bits and is blended linearly between table steps: 320 gives the value
	 * a quarter of the way from step 1 to step 2.
	 */
	public static final int interpolatedSin(int angle) {
		int fraction = angle & 0xff;
		int whole = angle >> 8;
		return sin(whole + 1) * fraction + sin(whole) * (256 - fraction) >> 8;
	}

	/**
	 * Cosine is the sine a quarter turn (64 steps) ahead.
	 */
	public static final int cos(int angle) {
		return sineTable[angle + 64 & 0xff];
	}

	/**
	 * Cached loads go through shapeCache and the active list, otherwise a standalone actor is
	 * made.
	 */
	public static final Actor loadActor(int id, boolean cached) {
		if (cached)
			return spriteFrom(id);
		return createSingle(id);
	}

	public static final Actor spriteFrom(int id) {
		return createActor(new int[] { id });
	}

	/**
	 * Builds an actor from shapes, loading each id once through shapeCache; -1 leaves that slot
	 * null. The actor is added to activeSprites.
	 */
	public static final Actor createActor(int[] ids) {
		short[][] shapes = new short[ids.length][];
		for (int n = 0; n < shapes.length; n++) {
			if (ids[n] != -1) {
				Integer key = new Integer(ids[n]);
				shapes[n] = (short[]) shapeCache.get(key);
				if (shapes[n] == null) {
					shapes[n] = Actor.loadShape(ids[n]);
					shapeCache.put(key, shapes[n]);
				}
			}
		}
		Actor actor = new Actor(shapes, true);
		activeSprites.addElement(actor);
		return actor;
	}

	/**
	 * Loads the shape directly, outside the cache and the active list.
	 */
	public static final Actor createSingle(int id) {
		return new Actor(Actor.loadShapes(new int[] { id }), true);
	}

	/**
	 * Writes segments' tiles into the grid from the bottom row upward, offsetting tile bytes by
	 * theme * 5, starting at the segment in timers[11].
	 */
	private static final void fillGrid() {
		// Left margin that centres an 11 tile road; level 45 starts 25 columns from the right
		// edge.
		int margin = gridWidth - 11 >> 1;
		if (levelIndex == 45)
			margin = gridWidth - 13 - 12;
		// Starts on the bottom grid row.
		int pos = gridCells.length - gridWidth + margin;
		int length = trackSegments.length;
		int segment = timers[11];
		segments: while (segment < length) {
			byte[] tiles = tileData[trackSegments[segment][0]];
			int row = tiles.length - tilesPerRow;
			int rowCount = 0;
			int base = trackSegments[segment++][1] * 5;
			while (true) {
				if (row < 0) {
					// After each level 45 segment the next starts 3 columns right, and filling
					// stops when no room is left.
					if (levelIndex == 45) {
						if (pos % gridWidth + 3 >= gridWidth)
							break segments;
						pos += 3;
					}
					continue segments;
				}
				int min;
				// Rows are clipped at the grid's right edge.
				int n = min = Math.min(gridWidth - pos % gridWidth, tilesPerRow);
				while (--n >= 0)
					gridCells[pos + n] = (byte) (base + tiles[row + n]);
				// top row of each segment gets the edge stripe
				if (rowCount == 0 && (levelIndex == 45 || segment < length)) {
					int m = min;
					while (--m >= 0)
						gridCells[pos + m] |= 0x80;
				}
				// The first row written for the final segment clears its side margins to cell
				// value 0.
				if (levelIndex != 45 && segment == length && rowCount == 0) {
					int m = margin;
					while (--m >= 0) {
						gridCells[pos - 1 - m] = 0;
						gridCells[pos + 11 + m] = 0;
					}
				}
				rowCount++;
				if ((pos -= gridWidth) < 0)
					break segments;
				row -= tilesPerRow;
			}
		}
		// Regular levels blank every row from the top down to the first one not filled.
		if (levelIndex != 45 && pos >= 0) {
			int n = (pos / gridWidth + 1) * gridWidth;
			while (--n >= 0)
				gridCells[n] = 1;
		}
	}

	/**
	 * Makes a back buffer one or two tiles larger than the screen each way, and with rebuild also
	 * sizes and refills the grid.
	 */
	public static final void setupBuffers(boolean rebuild) {
		// 176 pixels gives 10 + 1 + 1 = 12 columns, 204 pixels.
		int columns = screenWidth / 17 + 1;
		if (screenWidth % 17 != 0)
			columns++;
		int rows = screenHeight / 17 + 1;
		if (screenHeight % 17 != 0)
			rows++;
		if (backBuffer == null) {
			backBuffer = Image.createImage(columns * 17, rows * 17);
			System.gc();
		}
		redrawNeeded = true;
		if (rebuild) {
			if (levelIndex == 45) {
				columns += 15;
				// Level 45 grid height: twice the screen in 68 pixel units plus 5, rounded up,
				// times 4; 208 pixels high gives 48 rows.
				gridHeight = (screenHeight << 1) / 68 + 5;
				if (screenHeight % 68 != 0)
					gridHeight++;
				gridHeight *= 4;
			} else {
				// Regular grids hold every segment plus a screen of rows above.
				gridHeight = screenHeight / 17 + 1;
				int index = trackSegments.length;
				while (--index >= 0)
					gridHeight += rowPixels(index) / 17;
			}
			gridWidth = Math.max(columns, tilesPerRow);
			// An even difference keeps the 11 tile road exactly centred.
			if (levelIndex != 45 && (gridWidth - tilesPerRow & 1) == 1)
				gridWidth++;
			gridCells = new byte[gridWidth * gridHeight];
			// Level 45 starts blank (1), others start as ground (2).
			int fill = levelIndex == 45 ? 1 : 2;
			int index = gridCells.length;
			while (--index >= 0)
				gridCells[index] = (byte) fill;
			fillGrid();
		}
	}

	/**
	 * Draws a block of grid cells at x,y, clipped to the grid's width and height.
	 */
	private static final void drawBufferTiles(int x, int y, int column,
			int row, int columns, int rows, Graphics graphics) {
		int width = Math.min(columns, gridWidth - column);
		int height = Math.min(rows, gridHeight - row);
		int cell = column + row * gridWidth;
		// Stripes are bottom aligned to their cell and may extend above it.
		int stripeY = y + 17 - stripeImages[0].getHeight();
		while (--height >= 0) {
			int drawX = x;
			int stripe = column;
			int end = cell + width;
			while (cell < end) {
				byte value;
				if ((value = gridCells[cell++]) != 1)
					graphics.drawImage(tileLookup[value & 0x7f], drawX, y,
							Graphics.TOP | Graphics.LEFT);
				if ((value & 0x80) != 0)
					graphics.drawImage(stripeImages[stripe & 1], drawX, stripeY,
							Graphics.TOP | Graphics.LEFT);
				stripe++;
				drawX += 17;
			}
			cell += gridWidth - width;
			y += 17;
			stripeY += 17;
		}
	}

	/**
	 * Draws sky bands, their blended edges and the ground strip into the screen band from top to
	 * top + height, with base as the reference line.
	 */
	private static final void drawBackgroundBand(Graphics graphics, int top,
			int width, int height, int base) {
		// The band is clamped to the screen first.
		if (top < 0) {
			height += top;
			top = 0;
		}
		if (top + height > screenHeight)
			height = screenHeight - top;
		if (width > 0 && height > 0 && top < screenHeight) {
			int min = Math.min(width, screenWidth);
			graphics.setClip(0, top, min, height);
			// Regular levels use a fixed scroll of 139, which places the ground 24 and the sky 112
			// pixels above base; level 45 scrolls with the camera.
			int scroll = 139;
			if (levelIndex == 45)
				scroll = gridHeight * 17 - screenHeight - (timers[14] - scrollOffset);
			int groundY = base - 51 + (scroll * 51 >> 8);
			int skyY = base - 139 + (scroll * 50 >> 8);
			Actor actor;
			short[] data = (actor = backdropSprites[1]).getData();
			// First pass fills 139 pixel bands, the second draws the blended edges over them.
			int pass = 2;
			while (--pass >= 0) {
				int band = 0;
				boolean edge = pass == 0;
				for (int bandY = skyY; bandY > top - 139; bandY -= 139) {
					if (!edge && overlaps(0, bandY, min, 139, 0, top, min, height)
							|| edge && overlaps(0, bandY - 17, min, 34, 0, top, min, height)) {
						// Bands further up take later palette entries, clamped to the last.
						int color = palette[Math.min(band, palette.length - 1)];
						if (edge) {
							int next = palette[Math.min(band + 1, palette.length - 1)];
							// Edge colour is the per-channel average of this band and the next.
							color = (color >> 16) + (next >> 16) >> 1 << 16 | (color >> 8 & 0xff) + (next >> 8 & 0xff) >> 1 << 8
									| (color & 0xff) + (next & 0xff) >> 1;
						}
						graphics.setColor(color);
						if (!edge)
							graphics.fillRect(0, bandY, min, 139);
						else {
							int originX = (screenWidth >> 1) - actor.getOriginX();
							int originY = bandY - actor.getOriginY();
							int offset = actor.frameOffset + data[actor.frameOffset] * 5;
							offset++;
							int rects = data[offset];
							while (--rects >= 0) {
								offset += 3;
								offset++;
								int rectX = originX + data[offset];
								offset++;
								int rectY = originY + data[offset];
								offset++;
								short rectWidth = data[offset];
								offset++;
								graphics.fillRect(rectX, rectY, rectWidth, data[offset]);
							}
							int center = screenWidth >> 1;
							int[] left = actor.getBounds(1);
							graphics.fillRect(0, bandY + left[1], center + left[0], left[3]);
							int[] right = actor.getBounds(0);
							int rightX = center + right[0];
							graphics.fillRect(rightX, bandY + right[1], screenWidth - rightX, right[3]);
						}
					}
					band++;
				}
			}
			// A 51 pixel ground strip sits under the ground sprite.
			if (overlaps(0, groundY, min, 51, 0, top, min, height)) {
				graphics.setColor(15381385);
				graphics.fillRect(0, groundY, min, 51);
			}
			Actor ground;
			if ((ground = backdropSprites[0]).isVisible(graphics, 0, groundY)) {
				int groundWidth = ground.getWidth();
				int groundX;
				// Ground sprites are tiled from a centred one stepped left until it reaches the
				// left edge.
				for (groundX = screenWidth - groundWidth >> 1; groundX > 0; groundX -= groundWidth) {}
				for (; groundX < screenWidth; groundX += groundWidth)
					ground.drawAt(graphics, groundX, groundY);
			}
			return;
		}
	}

	// draws the level from a wrapping back buffer, redrawing only the newly exposed tile rows and columns
	private static final void drawScrolledBackBuffer(Graphics graphics, int x, int y) {
		// Keeps the back buffer as a wrapping window: a flagged redraw refills it, otherwise each
		// 17 pixels of camera movement redraws one column or row at the seam.
		int width = backBuffer.getWidth();
		int height = backBuffer.getHeight();
		if (redrawNeeded) {
			bufferX = x / 17;
			bufferY = y / 17;
			bufferTileX = 0;
			bufferTileY = 0;
			drawBufferTiles(0, 0, bufferX, bufferY, backBuffer.getWidth() / 17,
					backBuffer.getHeight() / 17, backBuffer.getGraphics());
			bufferX *= 17;
			bufferY *= 17;
		} else {
			Graphics bufferGraphics = backBuffer.getGraphics();
			int dx = x - bufferX;
			int dy = y - bufferY;
			// Moving left even one pixel needs a new column: dx -5 gives one step, dx 40 gives
			// two.
			int steps = Math.abs(dx) / 17;
			if (dx < 0)
				steps++;
			while (--steps >= 0) {
				int column;
				int drawX;
				if (dx >= 17) {
					column = bufferX + width;
					drawX = bufferTileX * 17;
					bufferX += 17;
					if (bufferTileX < 0)
						drawX += width;
					bufferTileX++;
				} else {
					drawX = bufferTileX * 17 - 17;
					bufferX -= 17;
					if (bufferTileX <= 0)
						drawX += width;
					bufferTileX--;
					column = bufferX;
				}
				if (Math.abs(bufferTileX * 17) == width)
					bufferTileX = 0;
				int row = bufferY;
				// A column crossing the vertical seam is drawn in two parts, from two grid rows.
				int split;
				if ((split = bufferTileY * 17) < 0) {
					row -= split;
					split += height;
				} else if (split > 0)
					row += height - split;
				else
					split = height;
				drawBufferTiles(drawX, 0, column / 17, row / 17, 1, split / 17, bufferGraphics);
				if (split < height)
					drawBufferTiles(drawX, split, column / 17, bufferY / 17, 1,
							(height - split) / 17, bufferGraphics);
			}
			steps = Math.abs(dy) / 17;
			if (dy < 0)
				steps++;
			while (--steps >= 0) {
				int row;
				int drawY;
				if (dy >= 17) {
					row = bufferY + height;
					drawY = bufferTileY * 17;
					bufferY += 17;
					if (bufferTileY < 0)
						drawY += height;
					bufferTileY++;
				} else {
					drawY = bufferTileY * 17 - 17;
					bufferY -= 17;
					if (bufferTileY <= 0)
						drawY += height;
					bufferTileY--;
					row = bufferY;
				}
				if (Math.abs(bufferTileY * 17) == height)
					bufferTileY = 0;
				int split = bufferTileX * 17;
				int column = bufferX;
				if (split < 0) {
					column -= split;
					split += width;
				} else if (split > 0)
					column += width - split;
				else
					split = width;
				drawBufferTiles(0, drawY, column / 17, row / 17, split / 17, 1, bufferGraphics);
				if (split < width)
					drawBufferTiles(split, drawY, bufferX / 17, row / 17,
							(width - split) / 17, 1, bufferGraphics);
			}
		}
		// The buffer is blitted up to four times around the seam so its wrapped parts line up on
		// screen.
		int offsetY = y - bufferY;
		int offsetX = x - bufferX;
		int drawX = -bufferTileX * 17 - offsetX;
		int drawY = -bufferTileY * 17 - offsetY;
		int secondY;
		if (bufferTileY >= 0)
			secondY = drawY + height;
		else
			secondY = drawY - height;
		graphics.drawImage(backBuffer, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		if (secondY < screenHeight)
			graphics.drawImage(backBuffer, drawX, secondY, Graphics.TOP | Graphics.LEFT);
		int secondX;
		if (bufferTileX >= 0)
			secondX = drawX + width;
		else
			secondX = drawX - width;
		if (secondX < screenWidth) {
			graphics.drawImage(backBuffer, secondX, drawY, Graphics.TOP | Graphics.LEFT);
			if (secondY < screenHeight)
				graphics.drawImage(backBuffer, secondX, secondY, Graphics.TOP | Graphics.LEFT);
		}
		// Asks for one more repaint while a full redraw is flagged.
		if (redrawNeeded)
			DCTriangle.requestRepaint();
	}

	static {
		debugMode = false;
		shapeCache = new Hashtable();
		activeSprites = new Vector();
		// Screen size is read at class load; refreshSize updates it later.
		screenHeight = Resources.getScreenHeight();
		screenWidth = Resources.getScreenWidth();
		messageBounds = new int[6];
		pointBuffer = new int[6];
		// Seeded from the clock so each run's random values differ.
		randomSeed = (int) System.currentTimeMillis();
		physicsState = new int[7];
		carBoxes = new int[][] {
				{ -65536, -24576, 40960, 24576, -16384, 24576, 40960, 24576,
						0, 49152, 40960, 24576, -81920, -49152, 40960, 24576,
						-40960, 0, 40960, 24576 },
				{ -57344, -16384, 40960, 24576, -24576, 8192, 40960, 24576,
						16384, 32768, 40960, 24576, -81920, -40960, 40960,
						24576 },
				{ -8192, 0, 40960, 24576, 32768, 16384, 40960, 24576, -49152,
						-16384, 40960, 24576, -81920, -40960, 40960, 24576 },
				{ -49152, -16384, 40960, 24576, -90112, -24576, 40960, 24576,
						32768, 8192, 40960, 24576, -8192, 0, 40960, 24576 },
				{ 0, 0, 90112, 32768, -90112, -8192, 90112, 32768 },
				{ -90112, 0, 180224, 24576 },
				{ -90112, 0, 90112, 32768, 0, -8192, 90112, 32768 },
				{ 8192, -16384, 40960, 24576, 49152, -24576, 40960, 24576,
						-32768, 0, 40960, 24576, -73728, 8192, 40960, 24576 },
				{ 8192, -16384, 40960, 24576, -32768, 0, 40960, 24576, 49152,
						-32768, 40960, 24576, -73728, 16384, 40960, 24576 },
				{ -8192, 0, 40960, 24576, 24576, -24576, 40960, 24576, 57344,
						-49152, 40960, 24576, -40960, 24576, 40960, 24576,
						-65536, 49152, 40960, 24576 },
				{ -49152, 40960, 40960, 24576, -24576, 16384, 40960, 24576, 0,
						-8192, 40960, 24576, 24576, -32768, 40960, 24576,
						49152, -57344, 40960, 24576 } };
		platformBoxes = new int[][][][] {
				{
						{ { 8192, -114688 },
								{ -98304, -122880, 221184, 65536 } },
						{ { -24576, -114688 },
								{ -131072, -122880, 221184, 65536 } },
						{ { -8192, -204800 },
								{ -106496, -188416, 204800, 81920 } },
						{ { 0, -204800 }, { -98304, -188416, 204800, 81920 } },
						{ { -16384, -221184 },
								{ -90112, -229376, 147456, 24576 } },
						{ { 8192, -221184 },
								{ -57344, -229376, 147456, 24576 } } },
				{
						{ { 0, -163840 }, { -98304, -204800, 188416, 81920 } },
						{ { -16384, -163840 },
								{ -98304, -204800, 196608, 81920 } },
						{ { -8192, -204800 },
								{ -98304, -237568, 196608, 65536 } },
						{ { -8192, -204800 },
								{ -98304, -237568, 196608, 65536 } },
						{ { -8192, -204800 },
								{ -106496, -278528, 196608, 90112 } },
						{ { 0, -204800 }, { -81920, -278528, 180224, 90112 } } },
				{
						{ { -24576, -73728 },
								{ -114688, -114688, 180224, 49152 } },
						{ { 24576, -73728 },
								{ -65536, -106496, 180224, 65536 } },
						{ { -16384, -57344 },
								{ -106496, -114688, 180224, 49152 } },
						{ { 8192, -57344 },
								{ -90112, -114688, 196608, 40960 } },
						{ { -32768, -98304 },
								{ -122880, -139264, 180224, 40960 } },
						{ { 24576, -98304 },
								{ -57344, -131072, 180224, 40960 } } },
				{
						{ { -8192, -155648 },
								{ -90112, -163840, 180224, 98304 } },
						{ { -8192, -155648 },
								{ -90112, -163840, 180224, 98304 } },
						{ { -8192, -155648 },
								{ -90112, -163840, 180224, 81920 } },
						{ { -8192, -155648 },
								{ -90112, -163840, 180224, 81920 } },
						{ { 0, -262144 }, { -106496, -212992, 204800, 98304 } },
						{ { -16384, -237568 },
								{ -106496, -253952, 196608, 90112 } } },
				{
						{ { -237568, -147456 },
								{ -311296, -163840, 163840, 81920 } },
						{ { -253952, -147456 },
								{ -327680, -163840, 163840, 81920 } } } };
		sineTable = new short[256];
		palette = new int[] { 12966911, 11324159, 8828661, 4095428,
				2511768, 1522036, 796244, 70708, 2494515, 3348312,
				4667498, 2699103, 4667498 };
		platformShapes = new int[][] { { 65581, 65568, 131131, 131150, -1, -1 },
				{ 65555, 65582, 131108, 131130, -1, -1 },
				{ 196727, -1, 131190, -1, -1, -1 },
				{ 131194, 131201, 131107, 131100, -1, -1 }, { -1, -1 } };
	}
}
