import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TextTest {

	@Test
	public void wrapsAtWordsAndLineBreaks() throws Exception {
		Phone.start();
		TextStyle style = new TextStyle(Font.getDefaultFont(), 0, 0, false);
		int width = style.font.stringWidth("one two");
		assertArrayEquals(new String[] { "one two", "three", "four" },
				TextRenderer.wrapText("one two three\\nfour", style, width));
	}
}
