/*
 * Splits text into lines that fit a width in a given font. It then paints either a window of
 * visibleLines lines from scrollOffset (mode 0) or lines centred on the screen inside a clip box
 * (mode 1). Callers scroll by changing the public scrollOffset, keeping it within 0 to
 * lines.length - visibleLines. Rows are a fixed 20 pixels apart.
 */
package actionengine;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
	private int originX;
	private int originY;
	private int width;
	private int height;
	private int textColor;
	private int anchor;
	public String[] lines;
	public int scrollOffset;
	public int visibleLines;
	private int mode;
	private static int lineHeight = 20;

	public TextPager(int x, int y, int w, int h, int textColor,
					 int shadowColor, Font font, String text, boolean prepareNow, int align) {
		originX = x;
		originY = y;
		width = w;
		height = h;
		this.textColor = textColor;
		mode = 0;
		scrollOffset = 0;
		anchor = 0;
		lines = wrapText(text, font, w);
		// visibleLines = h / 20, capped at the line count so mode 0 never reads past the array.
		visibleLines = h / lineHeight;
		if (visibleLines > lines.length) {
			visibleLines = lines.length;
		}
	}

	public final void paint(Graphics g) {
		// With no lines, nothing is drawn, not even the colour change.
		if (lines.length == 0) {
			return ;
		}
		g.setColor(textColor);
		switch (mode) {
			case 0:
				for (int i = visibleLines - 1; i >= 0; i -= 1) {
					// Row i shows lines[scrollOffset + i]; with scrollOffset 2, the top row shows
					// lines[2] at originY.
					g.drawString(lines[scrollOffset + i], originX, originY + i * lineHeight, 0);
				}
				break;

			case 1:
				// Line i is placed at originY + height + i * 20. It is drawn only when it is
				// within one line height above the box top and not below the box bottom.
				g.setClip(originX, originY, width, height);
					int startY = originY + height;
					for (int i = lines.length - 1; i >= 0; i -= 1) {
						int lineY = startY + i * lineHeight;
						if (lineY >= originY - lineHeight && lineY <= originY + height) {
							g.drawString(lines[i], GameInput.screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
						}
					}
				break;
		}
	}

	/**
	 * Returns an empty array when the text yields no lines.
	 */
	public static String[] wrapText(String text, Font font, int width) {
		// A newline always ends a line, so "\n\n" yields empty lines.
		Vector lineArray = new Vector(10, 3);
		StringBuffer sb = new StringBuffer();
		int i = 0, len = text.length();
		for (; i < len; i += 1) {
			char c = text.charAt(i);
			if (c == '\n') {
				lineArray.addElement(sb.toString());
				sb.delete(0, sb.length());
			} else {
				// A break happens before a character whose width is at least the remaining width.
				// With width 100, an 88-wide line and a 12-wide character, the character starts a
				// new line. A character wider than the whole width first pushes an empty line.
				int availableWidth = width - font.stringWidth(sb.toString());
				if (font.charWidth(c) >= availableWidth) {
					lineArray.addElement(sb.toString());
					sb.delete(0, sb.length());
				}
				sb.append(c);
			}
		}

		// Only a non-empty remainder is added, so "a\n" gives just ["a"].
		if ((i == len) && (sb.length() > 0)) {
			lineArray.addElement(sb.toString());
		}

		int n = 0;
		if ((n = lineArray.size()) > 0) {
			String[] lineTextArray = new String[n];
			for (int k = 0; k < n; k += 1) {
				lineTextArray[k] = (String)lineArray.elementAt(k);
			}
			return lineTextArray;
		} else {
			return new String[0];
		}
	}
}
