/*
 * Lays out and draws a scrolling text box of lines, each with optional images or an animated Actor
 * above wrapped text, and also draws the loading bar. Lines are added with addLine or addIconLine.
 * layout then wraps each line to the box width minus both margins and sums the height. drawAt
 * clips to the box and draws from the current scroll offset, keyEvent moves that offset, and
 * update advances each line's Actor. A line's style index picks from the static styles that
 * setStyles fills, and -1 takes the instance style.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
* Text wrapping, the message box and the loading bar
*/

public final class TextRenderer {

	private static TextStyle[] styles = new TextStyle[2]; // a line's style 0 and 1; -1 is the box's
	public int width;
	public int height;
	private int spacing;
	private int marginX;
	private int marginY;
	private TextStyle style;
	private int boxWidth;
	private int boxHeight;
	private int contentHeight;
	private int scroll;
	private Vector lines = new Vector();

	public static void setStyles(TextStyle highlight, TextStyle title) {
		styles[0] = highlight;
		styles[1] = title;
	}

	/**
	 * Breaks the text at each two-character \n and between words so that each line fits width.
	 */
	public static String[] wrapText(String text, TextStyle style, int width) {
		Vector rows = new Vector();
		Font font = style.font;
		int start = 0;
		do {
			int end = text.indexOf("\\n", start);
			if (end == -1)
				end = text.length();
			String row = null;
			int pos = start;
			// Because pos may equal end, doubled or trailing spaces yield empty words. A word
			// wider than width still gets a row of its own, unbroken.
			while (pos <= end) {
				int space = text.indexOf(' ', pos);
				if (space == -1 || space > end)
					space = end;
				String word = text.substring(pos, space);
				if (row == null)
					row = word;
				else if (font.stringWidth(row + " " + word) <= width)
					row = row + " " + word;
				else {
					rows.addElement(row);
					row = word;
				}
				pos = space + 1;
			}
			rows.addElement(row);
			// Skips both characters of the break. A text ending in a break gives no empty row
			// after it, while an empty text gives one empty row.
			start = end + 2;
		} while (start < text.length());
		String[] result = new String[rows.size()];
		rows.copyInto(result);
		return result;
	}

	public static void drawProgress(Graphics graphics, int percent, boolean flag) {
		// Centres a bar three quarters of the screen wide and 8 high, with the fill set 2 pixels
		// in. For example, on a 240-wide screen at 50 percent the fill is (180 - 4) * 50 / 100 =
		// 88 wide.
		int barWidth = Resources.getScreenWidth() * 3 / 4;
		int x = Resources.getScreenWidth() - barWidth >> 1;
		int y = Resources.getScreenHeight() - 8 >> 1;
		graphics.setColor(16777215);
		graphics.drawRect(x, y, barWidth - 1, 7);
		graphics.fillRect(x + 2, y + 2, (barWidth - 4) * percent / 100, 4);
	}

	public void setMargins(int spacing, int marginX, int marginY) {
		this.spacing = spacing;
		this.marginX = marginX;
		this.marginY = marginY;
	}

	public void setStyle(TextStyle style) {
		this.style = style;
	}

	public void addLine(int index, int align, String text, Image[] icons, int style) {
		// index is a position in the current list, 0 up to its size, and later lines move down.
		// layout must run again before drawAt, since only it fills the rows that drawAt reads.
		lines.insertElementAt(new Line(align, text, icons, null, style), index);
	}

	public void addIconLine(int index, int align, String text, Actor icon, int style) {
		lines.insertElementAt(new Line(align, text, null, icon, style), index);
	}

	public void setSize(int width, int height) {
		boxWidth = width;
		boxHeight = height;
	}

	/**
	 * Wraps the lines to the box; height is the text's, up to the box's, and a taller text scrolls.
	 */
	public void layout() {
		// Starts from both vertical margins; spacing is added only between lines.
		contentHeight = marginY << 1;
		for (int n = 0; n < lines.size(); n++) {
			Line line = (Line) lines.elementAt(n);
			// For example, a 120-wide box with marginX 4 wraps its text to 112.
			line.rows = wrapText(line.text, styleOf(line), boxWidth - (marginX << 1));
			contentHeight += line.iconHeight() + line.rows.length * styleOf(line).getHeight();
			if (n > 0)
				contentHeight += spacing;
		}
		width = boxWidth;
		// height never exceeds the box. Resetting scroll keeps it within the new limit of
		// contentHeight - height.
		height = Math.min(boxHeight, contentHeight);
		scroll = 0;
	}

	public void drawAt(Graphics graphics, int x, int y) {
		// The caller's clip is saved here because clipRect narrows it to the box; it is restored
		// at the end.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(x, y, width, height);
		int rowY = y + marginY - scroll;
		for (int n = 0; n < lines.size(); n++) {
			Line line = (Line) lines.elementAt(n);
			int rowX = x + marginX;
			// rowX is the text anchor: the left margin, the box centre or the right margin,
			// matched by line.align in the anchor passed to drawString.
			if (line.align == Graphics.HCENTER)
				rowX = x + (width >> 1);
			else if (line.align == Graphics.RIGHT)
				rowX = x + width - marginX;
			int iconX = rowX;
			// Icons form one block aligned like the text: centred lines shift back by half the
			// icon width, right-aligned ones by all of it.
			if (line.align == Graphics.HCENTER)
				iconX -= line.iconWidth() >> 1;
			else if (line.align == Graphics.RIGHT)
				iconX -= line.iconWidth();
			if (line.icons != null)
				for (int i = 0; i < line.icons.length; i++) {
					graphics.drawImage(line.icons[i], iconX, rowY, Graphics.TOP | Graphics.LEFT);
					iconX += line.icons[i].getWidth();
				}
			if (line.icon != null)
				line.icon.drawAt(graphics, iconX + line.icon.getOriginX(),
						rowY + line.icon.getOriginY());
			// Text starts below the icons, either the tallest image or the Actor's current frame
			// height.
			rowY += line.iconHeight();
			TextStyle rowStyle = styleOf(line);
			for (int i = 0; i < line.rows.length; i++) {
				rowStyle.drawAt(graphics, line.rows[i], rowX, rowY, line.align | Graphics.TOP);
				rowY += rowStyle.getHeight();
			}
			rowY += spacing;
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Up and down scroll a text taller than the box by a line.
	 */
	public void keyEvent(int keyCode, int type) {
		// Only presses, type 0, scroll the box.
		if (type != 0)
			return;
		int action = Resources.canvas.getGameAction(keyCode);
		if (action == Canvas.UP)
			scroll -= style.getHeight();
		else if (action == Canvas.DOWN)
			scroll += style.getHeight();
		// Clamps scroll to 0..contentHeight - height; for example, 150 of content in a 100-high
		// box allows up to 50. The step is the instance style's height even when lines use another
		// style.
		scroll = Math.max(0, Math.min(scroll, contentHeight - height));
	}

	public void update(int ms) {
		for (int n = 0; n < lines.size(); n++) {
			Line line = (Line) lines.elementAt(n);
			if (line.icon != null)
				line.icon.update(ms);
		}
	}

	private TextStyle styleOf(Line line) {
		return line.style == -1 ? style : styles[line.style];
	}

	private static final class Line {

		int align;
		String text;
		Image[] icons;
		Actor icon;
		int style;
		String[] rows;

		Line(int align, String text, Image[] icons, Actor icon, int style) {
			this.align = align;
			this.text = text;
			this.icons = icons;
			this.icon = icon;
			this.style = style;
		}

		int iconWidth() {
			// An Actor takes precedence over images; images sit side by side, so their widths add
			// while the height is the tallest one.
			if (icon != null)
				return icon.getWidth();
			int width = 0;
			for (int n = 0; icons != null && n < icons.length; n++)
				width += icons[n].getWidth();
			return width;
		}

		int iconHeight() {
			if (icon != null)
				return icon.getHeight();
			int height = 0;
			for (int n = 0; icons != null && n < icons.length; n++)
				height = Math.max(height, icons[n].getHeight());
			return height;
		}
	}
}
