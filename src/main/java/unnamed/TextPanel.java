/*
 * Panel that shows its title as wrapped text and ignores commands and keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * represents a panel holding text
 */
public final class TextPanel extends ScreenItem
{
	public final void layout(Font font, int width)
	{
		// Ten pixels are held back for margins, matching the wrap width used in paint.
		int rest = width - 10;
		
		int total = 0;
		
		Vector lines = Utils.wrapText(super.title, rest, font);
		
		for (int i = 0; i < lines.size(); i++)
		{
			
			// Each line adds its font height plus two pixels of spacing, so four lines of a
			// 14-pixel font give 64.
			total += font.getHeight() + 2;
		}
		
		this.height = total;
	}

	public final void commandAction(Command c, Displayable d)
	{
		// text view does not respond to commands
	}

	public final void handleKey(int key)
	{
		// text view does not respond to key events
	}

	public final void paint(Graphics g)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		
		int space = 2;
		
		g.setColor(0, 0, 0);
		
		Vector lines = Utils.wrapText(super.title, cw - 10, g.getFont());
		
		for (int i = 0; i < lines.size(); i++)
		{
			String text = (String) lines.elementAt(i);
			
			// Lines are indented three pixels from the clip's left edge.
			g.drawString(text, cx + 3, cy, Graphics.LEFT | Graphics.TOP);
			
			cy += g.getFont().getHeight() + space;
		}
	}
}
