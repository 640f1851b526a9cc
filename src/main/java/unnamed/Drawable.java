/*
 * Base for list elements that paint themselves and size themselves lazily: measure calls layout
 * only while height is zero or negative, so layout must set a positive height for the cache to
 * hold.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Drawable implements ListElement {

    public int clippedTop;
    public int height;

    public abstract void paint(Graphics graphics);

    // lays out once and caches the resulting height
    public final int measure(Font font, int maxWidth, boolean whenHighlighted) {
        if (this.height <= 0) {
            layout(font, maxWidth);
        }
        return this.height;
    }

    public abstract void layout(Font font, int maxWidth);
}
