/*
 * Contract for list rows that can be measured for a font and width, laid out and painted.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public interface ListElement {

	public int measure(Font font, int row_width, boolean selected);

	public void paint(Graphics g);

    public void layout(Font font,int width);

}
