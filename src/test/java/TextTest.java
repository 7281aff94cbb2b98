/*
 * Checks text handling on the emulator's default font. It covers wrapping at spaces and at a
 * written line break, filling numbered placeholders, and laying out a message box whose height
 * grows with its lines and is then cut to a smaller size. Scrolling is detected by drawing the box
 * before and after a key event and comparing the pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest {

	@Test
	public void wrapsAtWordsAndLineBreaks() throws Exception {
		Phone.start();
		TextStyle style = new TextStyle(Font.getDefaultFont(), 0, 0, false);
		// A width that fits exactly "one two" makes "three" wrap; the two characters backslash and
		// n in the source text then force "four" onto its own line.
		int width = style.font.stringWidth("one two");
		assertArrayEquals(new String[] { "one two", "three", "four" },
				TextRenderer.wrapText("one two three\\nfour", style, width));
		// Each placeholder takes its argument by index, so {1} is "Ann" and {0} is "5".
		assertEquals("Hello Ann, 5", Resources.format("Hello {1}, {0}", new String[] { "5", "Ann" }));
	}

	@Test
	public void messageBoxLayoutAndScroll() throws Exception {
		Phone.start();
		TextStyle style = GameScreen.plainStyle;
		int h = style.getHeight();
		TextRenderer box = new TextRenderer();
		box.setMargins(2, 3, 3);
		box.setStyle(style);
		box.addLine(0, 1, "Title", null, 1);
		box.addLine(1, 1, "a\\nb", null, -1);
		box.setSize(100, 200);
		box.layout();
		assertEquals(100, box.width);
		// The expected height is 3 above, the title's height, 2 between, two body lines and 3
		// below.
		assertEquals(3 + GameScreen.titleStyle.getHeight() + 2 + 2 * h + 3, box.height);

		box.setSize(100, 3 * h);
		box.layout();
		assertEquals("a taller text is cut to the box", 3 * h, box.height);
		int[] before = draw(box);
		// -2 is taken as down, and scrolling changes the drawn pixels.
		box.keyEvent(-2, 0);
		assertFalse("down scrolls", Arrays.equals(before, draw(box)));
	}

	/**
	 * Renders the box into an image the size of its layout and returns its pixels for comparison.
	 */
	private static int[] draw(TextRenderer box) {
		Image image = Image.createImage(box.width, box.height);
		box.drawAt(image.getGraphics(), 0, 0);
		int[] pixels = new int[box.width * box.height];
		image.getRGB(pixels, 0, box.width, 0, 0, box.width, box.height);
		return pixels;
	}
}
