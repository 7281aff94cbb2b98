/*
 * Draws a string in one font and colour, optionally outlined by first drawing it in the outline
 * colour at all eight neighbouring one-pixel offsets.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
* Font and colours of a text, outlined or plain
*/

public final class TextStyle {

	public Font font;
	private int colour;
	private int outlineColour;
	private boolean outlined;

	public TextStyle(Font font, int colour, int outlineColour, boolean outlined) {
		this.font = font;
		this.colour = colour;
		this.outlineColour = outlineColour;
		this.outlined = outlined;
	}

	/**
	 * An outline adds a pixel above and below.
	 */
	public int getHeight() {
		return font.getHeight() + (outlined ? 2 : 0);
	}

	public void drawAt(Graphics graphics, String text, int x, int y, int anchor) {
		graphics.setFont(font);
		if (outlined) {
			// Moves the text down a pixel so the upper outline stays inside the height that
			// getHeight reports.
			y++;
			graphics.setColor(outlineColour);
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					if (dx != 0 || dy != 0)
						graphics.drawString(text, x + dx, y + dy, anchor);
		}
		graphics.setColor(colour);
		graphics.drawString(text, x, y, anchor);
	}
}
