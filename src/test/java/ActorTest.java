/*
 * Tests Actor: frame stepping and looping in update, hit boxes relative to the origin, speed
 * shared through the shape array, drawing and visibility, and the PNG that encodeImage writes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ActorTest {

	// Two frames: 100 ms with origin (5, 10), a red 10x12 rectangle and two boxes; 50 ms, empty.
	private static short[] shape() {
		// The primitive 0, 0xff, 0 is a fill whose colour is 0xff << 16 | 0. The boxes are (5, 0,
		// 1, 1) and (0, 2, 10, 3) before the origin is subtracted.
		return new short[] { 2, 100,
				100, 5, 10, 10, 12, 0, 1, 0, 0xff, 0, 0, 0, 10, 12, 2, 5, 0, 1, 1, 0, 2, 10, 3,
				50, 0, 0, 4, 4, 0, 0, 0 };
	}

	@Test
	public void framesBoxesAndTiming() throws Exception {
		Phone.start();
		Actor actor = new Actor(new short[][] { shape() }, true);
		assertEquals(2, actor.getFrameCount());
		// Box (5, 0) minus origin (5, 10) gives (0, -10); the second box gives (0 - 5, 2 - 10).
		assertArrayEquals(new int[] { 0, -10, 1, 1 }, actor.getBounds(0));
		assertArrayEquals(new int[] { -5, -8, 10, 3 }, actor.getBounds(1));
		assertNull(actor.getBounds(2));
		actor.update(99);
		assertEquals(0, actor.frame);
		actor.update(1);
		assertEquals(1, actor.frame);
		assertEquals(4, actor.getWidth());
		// Frame 1 lasts 50 ms, so 60 ms wraps to frame 0 and leaves 10 in counter.
		actor.update(60);
		assertEquals("a looping animation starts again", 0, actor.frame);
		assertEquals(10, actor.counter);

		actor.setAnimation(0, false);
		// 120 ms passes frame 0 (100 ms) and leaves 20 in frame 1, short of its 50. The 30 added
		// next makes 50, and playback stops.
		actor.update(120);
		assertEquals(1, actor.frame);
		assertFalse(actor.flag);
		actor.update(30);
		assertTrue("a non-looping animation ends on its last frame", actor.flag);
		assertFalse(actor.playing);
		assertEquals(1, actor.frame);
		actor.setAnimation(0, true);
		assertFalse(actor.flag);
	}

	@Test
	public void speedIsSharedByTheShape() throws Exception {
		short[] data = shape();
		Actor first = new Actor(new short[][] { data }, true);
		Actor second = new Actor(new short[][] { data }, true);
		// Both actors share data, so second's frame 0 now lasts 100 * 50 / 100 = 50 ms.
		first.setSpeed(50, 0);
		second.update(50);
		assertEquals(1, second.frame);
		first.setSpeed(50, 0);
		assertEquals("speeds multiply", 25, data[1]);
	}

	@Test
	public void drawsAtItsOrigin() throws Exception {
		Phone.start();
		Actor actor = new Actor(new short[][] { shape() }, true);
		Image image = Image.createImage(40, 40);
		actor.drawAt(image.getGraphics(), 20, 30);
		int[] pixels = new int[2];
		// Drawn at (20, 30) minus origin (5, 10), the rectangle starts at (15, 20), so x 14 keeps
		// the white of a new image.
		image.getRGB(pixels, 0, 2, 14, 20, 2, 1);
		assertEquals(0xffffff, pixels[0] & 0xffffff);
		assertEquals(0xff0000, pixels[1] & 0xffffff);
		assertTrue(actor.isVisible(image.getGraphics(), 20, 30));
		// At x 50 the frame's left edge is 45, past the 40-wide image.
		assertFalse(actor.isVisible(image.getGraphics(), 50, 30));
	}

	@Test
	public void encodesAPalettePng() throws Exception {
		Phone.start();
		// Offset 1 and step 2 read every second byte, indices 0, 1, 1, 2, skipping the 9s; index 2
		// is transparent.
		byte[] png = Actor.encodeImage(new int[] { 0xff0000, 0x00ff00, 0x0000ff },
				new byte[] { 9, 0, 9, 1, 9, 1, 9, 2 }, 2, 2, 2, 1, 0, 2);
		Image image = Image.createImage(png, 0, png.length);
		int[] pixels = new int[4];
		image.getRGB(pixels, 0, 2, 0, 0, 2, 2);
		assertEquals(0xffff0000, pixels[0]);
		assertEquals(0xff00ff00, pixels[1]);
		assertEquals(0xff00ff00, pixels[2]);
		assertEquals("the transparent index", 0, pixels[3] >>> 24);
	}
}
