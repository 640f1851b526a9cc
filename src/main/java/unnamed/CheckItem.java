/*
 * A selectable list row that flips a checked flag and paints itself at the clip origin: a grey
 * band when highlighted, then a square tick box sized from the row height with an X when checked,
 * then the title to its right.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A file row with a tick box. Directory names end in '/' and get no box.
 */
public final class CheckItem extends BaseItem
{
	public boolean checked;

	public CheckItem(String title)
	{
		this.title = title;
	}

	public final void toggleChecked()
	{
		checked = !checked;
	}

	public final void layout(Font f, int w)
	{
		// The height is the normal font height plus 4, whatever font and width are passed in, and
		// is the same whether highlighted or not.
		normalHeight = highlightedHeight = SelectableCanvas.normalFont.getHeight() + 4;
	}

	public final void paint(Graphics g)
	{
		int x = g.getClipX();
		int y = g.getClipY();
		int h = measure(g.getFont(), g.getClipWidth(), highlighted);
		if (highlighted)
		{
			g.setColor(220, 220, 220);
			g.fillRect(x + 1, y, g.getClipWidth() - 3, h);
		}
		g.setColor(0, 0, 0);
		if (!title.endsWith("/"))
		{
			// The box is inset 3 px and h-6 square, so for h = 20 it spans 3 to 17 and the X runs
			// corner to corner of it.
			g.drawRect(x + 3, y + 3, h - 6, h - 6);
			if (checked)
			{
				g.drawLine(x + 3, y + 3, x + h - 3, y + h - 3);
				g.drawLine(x + 3, y + h - 3, x + h - 3, y + 3);
			}
		}
		g.setFont(SelectableCanvas.normalFont);
		// The text starts at h+2 even for folders, so names line up whether or not a box is drawn.
		g.drawString(title, x + h + 2, y + 2, Graphics.TOP | Graphics.LEFT);
	}
}
