/*
 * Base for form entries owned by a FormScreen that handle keys and commands, cache their height,
 * and wrap text into lines by measured width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ScreenItem implements CommandListener, ListElement
{
    public String title;
    public String text;
    public FormScreen owner;
    public int height;
    public boolean selected;
    public boolean needsLayout;

    public abstract void commandAction(Command c, Displayable d);

    public abstract void handleKey(int k);

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String name)
    {
        title = name;
    }

    final public int measure(Font f, int w, boolean whenHighlighted)
    {
        // Layout reruns when the height is not positive or needsLayout is set, and the flag is
        // cleared afterwards; the highlighted argument is ignored.
        if (height <= 0 || needsLayout)
        {
            layout(f, w);
            needsLayout = false;
        }
        return height;
    }

    public static Vector wrapText(String text, Font font, int width)
    {
        Vector data = new Vector();
        // A width of 5 or less, or null text, gives an empty vector.
        if (width > 5 && text != null)
        {
            int ind = 0;
            while (ind < text.length())
            {
                StringBuffer line = new StringBuffer();
                // Characters are appended until the line's width reaches width, so every line but
                // the last ends at or just past it; with width 20 and 6-pixel characters, each
                // line holds 4 characters (24 pixels).
                while (font.stringWidth(line.toString()) < width)
                {
                    line.append(text.charAt(ind));
                    ind++;
                    if (ind == text.length())
                    {
                        break;
                    }
                }
                data.addElement(line.toString());
            }
        }
        return data;
    }

    abstract public void layout(Font f, int w);

    abstract public void paint(Graphics g);
}
