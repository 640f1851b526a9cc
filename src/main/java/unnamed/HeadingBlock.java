/*
 * Draws a heading as wrapped text on a grey bar with a black line on top.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A heading on a PageScreen: wrapped text on a grey bar under a dark rule.
 */
public final class HeadingBlock extends Drawable
{
	public String text;

	public final void paint(Graphics g)
	{
		int x = g.getClipX();
		// Shifting up by clippedTop draws a heading partly scrolled off the top; it is reset after
		// painting.
		int y = g.getClipY() - clippedTop;
		int w = g.getClipWidth();
		g.setColor(220, 220, 220);
		g.fillRect(x, y, w, height);
		g.setColor(0, 0, 0);
		g.drawLine(x, y, x + w, y);
		Vector lines = Utils.wrapText(text, w - 3, g.getFont());
		for (int i = 0; i < lines.size(); i++)
		{
			g.drawString((String) lines.elementAt(i), x + 3, y + 2 + i * g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
		}
		clippedTop = 0;
	}

	public final void layout(Font font, int width)
	{
		// Two pixels of padding above and below; e.g. two 12-pixel lines give 28.
		height = Utils.wrapText(text, width - 3, font).size() * font.getHeight() + 4;
	}
}
