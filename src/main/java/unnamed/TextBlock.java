/*
 * Text item that wraps its text to the available width for both layout and painting.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * displays a block of text
 */
public final class TextBlock extends Drawable
{
	public String text;
	
	public final void paint(Graphics g)
	{
		int cx = g.getClipX();
		// Drawing starts clippedTop pixels above the clip, so a block partly scrolled off the top
		// shows its lower lines; the offset is cleared after each paint.
		int cy = g.getClipY() - super.clippedTop;
		int cw = g.getClipWidth();
		int ch = g.getClipHeight() + super.clippedTop;
		
		if (ch == 0)
		{
			return;
		}
		
		try
		{
			Vector lines = Utils.wrapText(this.text, cw, g.getFont());

			for (int i = 0; i < lines.size(); i++)
			{
				g.drawString((String) lines.elementAt(i), cx, cy, Graphics.LEFT
						| Graphics.TOP);
				cy += g.getFont().getHeight();
			}
		}
		catch (Exception e)
		{
			
		}
		this.clippedTop = 0;
	}


	public final void layout(Font font, int width)
	{
		Vector lines = Utils.wrapText(this.text, width, font);
		this.height = lines.size() * font.getHeight();
	}
}
