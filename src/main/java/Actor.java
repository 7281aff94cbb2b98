import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
* Sprite: animations of shapes, each a short[] loaded by resource id
*/

public final class Actor {

	public static boolean debugMode;
	public static Hashtable sharedData; // sheets loaded while a level loads
	public static int[][] spriteTable; // palettes of the raw sprite data
	public int x;
	public int y;
	public int time;
	public int state;
	public int kind;
	public int angle;
	public int direction;
	public int animation;
	public int frame;
	/**
	 * Index of the current frame's image part count; the frame's duration, origin and size are the
	 * five shorts before it.
	 */
	public int frameOffset;
	public int counter; // ticks spent in the current frame
	public boolean flag;
	public boolean playing;
	private short[][] animations;
	private Hashtable sheets; // the sheets that the image parts name, by id
	private boolean loop;

	/**
	 * A shape is its frame count, its speed percent, then the frames: duration, origin x and y,
	 * width, height, image parts, primitives and boxes, each list led by its length.
	 */
	public Actor(short[][] animations, boolean loop) {
		this.animations = animations;
		sheets = new Hashtable();
		for (int n = 0; n < animations.length; n++) {
			short[] data = animations[n];
			// A null shape has no frames, so loadShapes can leave -1 entries empty. Every sheet
			// named by an image part is loaded here, before the first draw.
			for (int pos = 2, f = data == null ? 0 : data[0]; --f >= 0; pos = skipFrame(data, pos))
				for (int part = 0; part < data[pos + 5]; part++) {
					int id = sheetId(data, pos + 6 + part * 5);
					sheets.put(new Integer(id), loadSheet(id));
				}
		}
		setAnimation(0, loop);
	}

	private static int skipFrame(short[] data, int pos) {
		// The frame header is five shorts plus the part count, then five shorts per part. Next
		// come the primitive count and seven shorts per primitive, then the box count and four per
		// box. In the test shape, frame 0 at 2 goes to 8, then 16, then 25.
		pos += 6 + data[pos + 5] * 5;
		pos += 1 + data[pos] * 7;
		return pos + 1 + data[pos] * 4;
	}

	// the sheet an image part at pos names, its high and low halves
	private static int sheetId(short[] data, int pos) {
		// The low half is masked so that a negative short does not fill the high bits with ones.
		return data[pos] << 16 | data[pos + 1] & 0xffff;
	}

	public void setAnimation(int n, boolean loop) {
		animation = n;
		this.loop = loop;
		flag = false;
		playing = true;
		setFrame(0);
	}

	public void setFrame(int n) {
		short[] data = animations[animation];
		int pos = 2;
		for (int i = 0; i < n; i++)
			pos = skipFrame(data, pos);
		frame = n;
		frameOffset = pos + 5;
		counter = 0;
	}

	public void update(int ms) {
		short[] data = animations[animation];
		if (playing)
			counter += ms;
		int duration;
		// A duration scales by the speed percent, so 100 ms at 50 percent lasts 50 ms. The minimum
		// of 1 keeps a zero duration from looping without end.
		while (playing && counter >= (duration = Math.max(1, data[frameOffset - 5] * data[1] / 100))) {
			// Time past the frame's end carries into the next frame. At 60 ms into a 50 ms frame,
			// the next frame starts at 10.
			int rest = counter - duration;
			if (frame + 1 < data[0])
				setFrame(frame + 1);
			else if (loop)
				setFrame(0);
			else {
				// A non-looping animation stops on its last frame.
				playing = false;
				// flag stays set until setAnimation clears it.
				flag = true;
				return;
			}
			counter = rest;
		}
	}

	public int getFrameCount() {
		return animations[animation][0];
	}

	public int getAnimationCount() {
		return animations.length;
	}

	public short[] getData() {
		return animations[animation];
	}

	public int getWidth() {
		return animations[animation][frameOffset - 2];
	}

	public int getHeight() {
		return animations[animation][frameOffset - 1];
	}

	public int getOriginX() {
		return animations[animation][frameOffset - 4];
	}

	public int getOriginY() {
		return animations[animation][frameOffset - 3];
	}

	public int[] getBounds(int i) {
		short[] data = animations[animation];
		// This skips the image parts to reach the primitive count.
		int pos = frameOffset + 1 + data[frameOffset] * 5;
		pos += 1 + data[pos] * 7;
		if (i >= data[pos])
			return null;
		pos += 1 + i * 4;
		// Boxes are returned relative to the origin, so box (5, 0) under origin (5, 10) gives (0,
		// -10).
		return new int[] { data[pos] - getOriginX(), data[pos + 1] - getOriginY(),
				data[pos + 2], data[pos + 3] };
	}

	public void drawAt(Graphics graphics, int x, int y) {
		short[] data = animations[animation];
		x -= getOriginX();
		y -= getOriginY();
		int pos = frameOffset;
		int parts = data[pos++];
		while (--parts >= 0) {
			Image image = (Image) sheets.get(new Integer(sheetId(data, pos)));
			graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), data[pos + 4],
					x + data[pos + 2], y + data[pos + 3], Graphics.TOP | Graphics.LEFT);
			pos += 5;
		}
		int primitives = data[pos++];
		while (--primitives >= 0) {
			// The colour is split over two shorts, like a sheet id.
			graphics.setColor(data[pos + 1] << 16 | data[pos + 2] & 0xffff);
			// Type 0 fills a width and height; any other type draws a line to an end point.
			if (data[pos] == 0)
				graphics.fillRect(x + data[pos + 3], y + data[pos + 4], data[pos + 5], data[pos + 6]);
			else
				graphics.drawLine(x + data[pos + 3], y + data[pos + 4], x + data[pos + 5],
						y + data[pos + 6]);
			pos += 7;
		}
	}

	public boolean isVisible(Graphics graphics, int x, int y) {
		x -= getOriginX();
		y -= getOriginY();
		// The comparisons are strict, so a frame that only touches the clip's edge is not visible.
		return x < graphics.getClipX() + graphics.getClipWidth() && x + getWidth() > graphics.getClipX()
				&& y < graphics.getClipY() + graphics.getClipHeight()
				&& y + getHeight() > graphics.getClipY();
	}

	/**
	 * Scales the frame durations of animation n's shape. The shape is shared by every actor made
	 * from it, so all of them change.
	 */
	public void setSpeed(int percent, int n) {
		// Each call multiplies and truncates, so 50 percent twice turns 100 into 25.
		animations[n][1] = (short) (animations[n][1] * percent / 100);
	}

	public void flush() {
		animations = null;
		sheets = null;
	}

	public static short[] loadShape(int id) {
		byte[] bytes = Resources.loadData(id);
		// Shorts are big-endian; an odd trailing byte is dropped.
		short[] data = new short[bytes.length >> 1];
		for (int n = 0; n < data.length; n++)
			data[n] = (short) (bytes[n << 1] << 8 | bytes[(n << 1) + 1] & 0xff);
		return data;
	}

	public static short[][] loadShapes(int[] ids) {
		short[][] shapes = new short[ids.length][];
		for (int n = 0; n < ids.length; n++)
			if (ids[n] != -1)
				shapes[n] = loadShape(ids[n]);
		return shapes;
	}

	public static Image loadSheet(int id) {
		// The cache is shared by every actor and loads each sheet once.
		if (sharedData == null)
			sharedData = new Hashtable();
		Integer key = new Integer(id);
		Image image = (Image) sharedData.get(key);
		if (image == null) {
			byte[] data = Resources.loadData(id);
			image = Image.createImage(data, 0, data.length);
			sharedData.put(key, image);
		}
		return image;
	}

	/**
	 * A palette PNG of w x h pixels, one palette index a byte from offset on, with gap bytes after
	 * each row and step bytes between pixels. Index transparent (-1 for none) is see-through. The
	 * image data is stored in uncompressed deflate blocks.
	 */
	public static byte[] encodeImage(int[] palette, byte[] pixels, int w, int h,
			int transparent, int offset, int gap, int step) {
		// Each row starts with filter byte 0, meaning none, followed by w indexes.
		byte[] raw = new byte[(w + 1) * h];
		int pos = 0;
		for (int row = 0; row < h; row++) {
			raw[pos++] = 0;
			for (int col = 0; col < w; col++) {
				raw[pos++] = pixels[offset];
				offset += step;
			}
			offset += gap;
		}
		// A stored deflate block holds at most 65535 bytes; this rounds up, so 6 raw bytes need
		// one block.
		int blocks = (raw.length + 65534) / 65535;
		// The sizes are the 8-byte signature, IHDR as 12 plus 13, PLTE as 12 plus 3 per entry, and
		// tRNS as 12 plus one byte per entry up to transparent. IDAT is 12 plus the 2-byte zlib
		// header, the raw bytes, 5 per block and the 4-byte Adler-32. IEND is 12.
		byte[] png = new byte[8 + 25 + 12 + palette.length * 3 + (transparent >= 0 ? 12 + transparent + 1 : 0)
				+ 12 + 2 + raw.length + blocks * 5 + 4 + 12];
		pos = putInt(png, 0, 0x89504e47);
		pos = putInt(png, pos, 0x0d0a1a0a);
		// The chunk's length field stays blank until endChunk fills it.
		int start = pos;
		pos = putInt(png, pos + 4, 0x49484452); // IHDR
		pos = putInt(png, pos, w);
		pos = putInt(png, pos, h);
		// Bit depth 8 and colour type 3, indexed. The skipped compression, filter and interlace
		// bytes stay zero.
		png[pos++] = 8;
		png[pos++] = 3;
		pos += 3;
		pos = endChunk(png, start, pos);
		start = pos;
		pos = putInt(png, pos + 4, 0x504c5445); // PLTE
		for (int n = 0; n < palette.length; n++) {
			png[pos++] = (byte) (palette[n] >> 16);
			png[pos++] = (byte) (palette[n] >> 8);
			png[pos++] = (byte) palette[n];
		}
		pos = endChunk(png, start, pos);
		if (transparent >= 0) {
			start = pos;
			pos = putInt(png, pos + 4, 0x74524e53); // tRNS
			// Entries before transparent are opaque and entry transparent is clear. Later entries
			// are left out, which PNG reads as opaque.
			for (int n = 0; n < transparent; n++)
				png[pos++] = (byte) 0xff;
			png[pos++] = 0;
			pos = endChunk(png, start, pos);
		}
		start = pos;
		pos = putInt(png, pos + 4, 0x49444154); // IDAT
		// The zlib header is deflate with a 32K window; 0x7801 is 31 times 991, as the check bits
		// require.
		png[pos++] = 0x78;
		png[pos++] = 1;
		int a = 1;
		int b = 0;
		for (int n = 0; n < raw.length; n += 65535) {
			int length = Math.min(65535, raw.length - n);
			// This is BFINAL on the last block with type 00, stored. LEN is written little-endian,
			// then its ones' complement NLEN.
			png[pos++] = (byte) (n + length == raw.length ? 1 : 0);
			png[pos++] = (byte) length;
			png[pos++] = (byte) (length >> 8);
			png[pos++] = (byte) ~length;
			png[pos++] = (byte) (~length >> 8);
			System.arraycopy(raw, n, png, pos, length);
			pos += length;
		}
		for (int n = 0; n < raw.length; n++) {
			// The Adler-32 of the uncompressed bytes ends the zlib stream, written big-endian.
			a = (a + (raw[n] & 0xff)) % 65521;
			b = (b + a) % 65521;
		}
		pos = putInt(png, pos, b << 16 | a);
		pos = endChunk(png, start, pos);
		start = pos;
		pos = putInt(png, pos + 4, 0x49454e44); // IEND
		endChunk(png, start, pos);
		return png;
	}

	private static int putInt(byte[] data, int pos, int value) {
		data[pos++] = (byte) (value >> 24);
		data[pos++] = (byte) (value >> 16);
		data[pos++] = (byte) (value >> 8);
		data[pos++] = (byte) value;
		return pos;
	}

	// writes the length of the chunk that starts at start and its CRC after it
	private static int endChunk(byte[] data, int start, int end) {
		// The length counts only the data. The CRC covers the type and the data, hence start + 4.
		putInt(data, start, end - start - 8);
		int crc = -1;
		for (int n = start + 4; n < end; n++) {
			crc ^= data[n] & 0xff;
			for (int bit = 8; --bit >= 0;)
				crc = crc >>> 1 ^ (crc & 1) * 0xedb88320;
		}
		return putInt(data, end, ~crc);
	}
}
