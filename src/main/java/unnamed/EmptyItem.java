/*
 * Occupies a place among items without drawing, taking space or reacting to keys and commands;
 * layout sets its height to 0, and payload lets callers attach any object.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class EmptyItem extends ScreenItem {
    public Object payload = null;

    public final void paint(Graphics g) {
    }

    public final void layout(Font measureFont, int maxWidth) {
        super.height = 0;
    }

    public final void handleKey(int keyCode) {
    }

    public final void commandAction(Command c, Displayable d) {
    }
}
