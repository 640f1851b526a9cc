/*
 * Draws one row of a choice list: an optional highlight band, a box one font-height wide with an X
 * across it when marked, and the label wrapped into the width left after an indent of two
 * font-heights. getHeight caches the wrapped height until setLabel marks it stale. paint uses that
 * cached value for the highlight band, so getHeight has to run before the first paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChoiceOption {

	public boolean checked;

	public boolean marked;

	private boolean dirty;

	public String label;

	/**
	 * Zero means not yet measured, so getHeight recomputes it then, and also after setLabel sets
	 * dirty.
	 */
	private int cachedHeight;

	public void paint(Graphics g) {
		int x = g.getClipX();
		int y = g.getClipY();
		int width = g.getClipWidth();

		int height = cachedHeight;
		if (checked) {
			g.setColor(255, 191, 111);
			g.fillRect(x + 1, y, width - 4, height - 1);
		}
		g.setColor(0, 0, 0);
		g.drawRect(x, y, g.getFont().getHeight(), g.getFont().getHeight() - 1);
		if (marked) {
			g.drawLine(x, y, x + g.getFont().getHeight(), y + g.getFont().getHeight());
			g.drawLine(x, y + g.getFont().getHeight(), x + g.getFont().getHeight(), y);
		}

		if (label != null) {
			Vector lines = ScreenItem.wrapText(label, g.getFont(), width - (g.getFont().getHeight() * 2));
			for (int i = 0; i < lines.size(); i++) {
				g.drawString((String) lines.elementAt(i), x + (g.getFont().getHeight() * 2), y, Graphics.LEFT | Graphics.TOP);
				y += g.getFont().getHeight();
			}
		}
	}

	public int getHeight(Font font, int row_width) {
		if (cachedHeight == 0 || dirty) {
			Vector wrappedText = ScreenItem.wrapText(label, font, row_width - (font.getHeight() * 2));
			cachedHeight = wrappedText.size() * font.getHeight();
			dirty = false;
		}
		return cachedHeight;
	}

	public void setLabel(String label) {
		this.label = label;
		dirty = true;
	}
}
