/*
 * A form field that shows its title above a boxed, word-wrapped value. The value is edited in a
 * full-screen TextBox: handleKey opens the box, and commandAction copies the text back on "set"
 * and returns to the owning screen. getValue fills in a default for an empty value based on the
 * input constraint.
 */
package unnamed;

import findMe.FindMe;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputElement extends ScreenItem {

    private int inputType;
    private TextBox textBox;
    private Command okCommand;
    private Command cancelCommand;
    private String value;

    public TextInputElement(int inputType) {
        this.value = "";
        this.inputType = inputType;
    }

    public final void paint(Graphics g) {
        int x = g.getClipX();
        int y = g.getClipY();
        int width = g.getClipWidth();
        g.setColor(0, 0, 0);
        // The title wraps at width - 10 and the value at width - 20, so the value fits inside the
        // box drawn at x + 9.
        Vector textLines = ScreenItem.wrapText(super.title, g.getFont(), width - 10);
        Vector vector = ScreenItem.wrapText(this.value, g.getFont(), width - 20);
        for (int i = 0; i < textLines.size(); i++) {
            g.drawString((String)textLines.elementAt(i), x + 3, y, Graphics.TOP | Graphics.LEFT);
            y += g.getFont().getHeight() + 2;
        }
        g.setStrokeStyle(Graphics.SOLID);
        // An empty value still gets a box one line high.
        int h = vector.size() == 0 ? g.getFont().getHeight() : vector.size() * g.getFont().getHeight();
        if (super.selected) {
            // The orange outline marks selection; the colour is set back to black before the value
            // text is drawn.
            g.setColor(242, 101, 34);
        }
        g.drawRect(x + 9, y - 1, width - 10, h + 2);
        g.setColor(0, 0, 0);
        for (int j = 0; j < vector.size(); j++) {
            g.drawString((String)vector.elementAt(j), x + 10, y, Graphics.TOP | Graphics.LEFT);
            y += g.getFont().getHeight() + 2;
        }
    }

    public final void handleKey(int keyCode) {
        if (this.textBox == null) {
            // The TextBox is built once, with the current screen's width as its maximum size and
            // inputType as its constraints; later calls only reload the stored value into it.
            this.textBox = new TextBox(super.title, this.value, FindMe.getInstance().getDisplay().getCurrent().getWidth(), this.inputType);
            this.textBox.setCommandListener(this);
            this.textBox.addCommand(getOkCommand());
            this.textBox.addCommand(getCancelCommand());
        } else {
            this.textBox.setString(this.value);
        }
        FindMe.getInstance().getDisplay().setCurrent(this.textBox);
    }

    private Command getOkCommand() {
        if (this.okCommand == null) {
            // The lower priority number puts "set" first.
            this.okCommand = new Command("set", Command.OK, 1);
        }
        return this.okCommand;
    }

    private Command getCancelCommand() {
        if (this.cancelCommand == null) {
            this.cancelCommand = new Command("cancel", Command.CANCEL, 2);
        }
        return this.cancelCommand;
    }

    public final void layout(Font font, int width) {
        int w = width - 10;
        Vector textLines = ScreenItem.wrapText(super.title, font, w);
        Vector vector = ScreenItem.wrapText(this.value, font, w - 10);
        // At least two lines are always reserved. For example, with one title line, an empty value
        // and a 14-pixel font, the height is max(1, 2) × (14 + 2) = 32.
        super.height = Math.max(textLines.size() + vector.size(), 2) * (font.getHeight() + 2);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == getOkCommand()) {
            this.value = this.textBox.getString();
            // A new value can change the number of wrapped lines and so the height that layout
            // computes.
            super.needsLayout = true;
        }
        // "cancel" also returns here, leaving the value unchanged.
        FindMe.getInstance().getDisplay().setCurrent(super.owner);
    }

    public final void setValue(Object value) {
        try {
            // A non-String argument is ignored and the old value kept.
            this.value = (String)value;
        } catch (ClassCastException e) {
        }
    }

    public final Object getValue() {
        if (this.value != null && this.value.length() > 0) {
            return this.value;
        }
        if (this.inputType == TextField.ANY) {
            return "";
        }
        // NUMERIC and PHONENUMBER fields read "0" when empty; all others read "".
        if (this.inputType == TextField.NUMERIC) {
            return "0";
        }
        if (this.inputType == TextField.PHONENUMBER) {
            return "0";
        }
        return "";
    }
}
