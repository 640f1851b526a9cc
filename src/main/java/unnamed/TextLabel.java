/*
 * A list header label that paints a grey band with a black top line and the wrapped title, and
 * sizes itself from the number of lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final public class TextLabel extends ListItem
{
    public int itemIndex;

    public TextLabel(String title)
    {
        super(title);
    }

    public void paint(Graphics g)
    {
        g.setFont(SelectableCanvas.normalFont);
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = measure(g.getFont(), w, highlighted);
        // List style 1 draws nothing at all.
        if (parent.listStyle == 1)
        {
            return;
        }
        g.setColor(220, 220, 220);
        g.fillRect(x, y, w, h);
        g.setColor(0, 0, 0);
        g.drawLine(x, y, x + w, y);
        g.setColor(80, 80, 80);
        y += 2;
        Vector lineChunks = Utils.wrapText(title, w, g.getFont());

        for (int c = 0; c < lineChunks.size(); c++)
        {
            // Lines are bottom-anchored so the block is centred: with 10-pixel lines, two lines
            // and h 24, they end 12 and 22 below the shifted y; the first line is grey and later
            // ones are black.
            g.drawString((String)lineChunks.elementAt(c), 3, y + (h + g.getFont().getHeight() * lineChunks.size()) / 2 - g.getFont().getHeight() * (lineChunks.size() - c - 1), Graphics.BOTTOM | Graphics.LEFT);

            g.setColor(0, 0, 0);
        }
    }

    public void layout(Font f, int w)
    {
        Vector lineChunks = Utils.wrapText(title, w, SelectableCanvas.normalFont);
        normalHeight = SelectableCanvas.normalFont.getHeight() * lineChunks.size();
        // Two pixels of padding above and below; the highlighted height is the same.
        normalHeight = normalHeight + 2 * 2;
        highlightedHeight = normalHeight;
    }
}
