/*
 * Scrollable read-only page with a logo header, a vertical stack of Drawable items 3 pixels apart,
 * a scroll bar, and an optional popup that takes over the soft keys. addItem recomputes
 * totalHeight by measuring every item. paint uses scrollOffset to find the first visible item and
 * clips each item to its own slot. Key and pointer input change scrollOffset, keeping it between 0
 * and totalHeight minus the visible area. show switches the displayed command set between the
 * page's own commands and the popup's, and routes commands either to this class or to the external
 * listener.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageScreen extends Canvas implements CommandListener, PopupListener {

    public static final Font FONT;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private Vector items;
    /**
     * Pixels scrolled past the top of the item area.
     */
    private int scrollOffset;
    /**
     * Sum of all item heights, each plus a 3-pixel gap, as computed by addItem.
     */
    private int totalHeight;
    private int firstVisible;
    /**
     * Set by paint and read by the input handlers, so it is 0 until the first paint.
     */
    private int headerHeight;
    public CommandListener listener;
    public Image customLogo;
    public Displayable backDisplayable;
    public PopupElement popup = null;
    /**
     * The page's own commands, recorded by addCommand so show can restore them after a popup.
     */
    public Vector commands;
    public Object tag;

    /**
     * Re-measures every item on each add, at the same width paint uses, so the total follows the
     * current getWidth.
     */
    public final void addItem(Drawable item) {
        if (this.items == null) {
            this.items = new Vector();
        }
        items.addElement(item);
        int height = 0;
        for (int i = 0; i < items.size(); ++i) {
            int width = getWidth() - SelectableCanvas.scrollBarWidth - 2;
            height += ((Drawable) items.elementAt(i)).measure(FONT, width, false) + 3;
        }
        totalHeight = height;
    }

    public final void paint(Graphics graphics) {
        int y = 0;
        int width = getWidth();
        int height = getHeight();
        boolean errorOccured = false;
        graphics.setFont(FONT);
        if (popup != null) {
            graphics.setColor(220, 220, 220);
        } else {
            graphics.setColor(255, 255, 255);
        }
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // The header is drawn only when the application has a small logo. customLogo replaces the
        // drawn image, but the header height always comes from logoSmall.
        if (FindMe.getInstance().logoSmall != null) {
            graphics.setClip(1, 0, width, height);
            SelectableCanvas.paintHeaderBackground(graphics);
            final Image logo = customLogo != null ? customLogo : FindMe.getInstance().logoSmall;
            graphics.drawImage(logo, 1, 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(242, 101, 34);
            graphics.drawLine(0, FindMe.getInstance().logoSmall.getHeight() + 2, width, FindMe.getInstance().logoSmall.getHeight() + 2);
            y += FindMe.getInstance().logoSmall.getHeight() + 7;
        }
        graphics.setColor(0, 0, 0);
        headerHeight = y;
        int currentWidth = width - (SelectableCanvas.scrollBarWidth + 2);
        firstVisible = 0;
        int height2 = 0;
        // items is used without a null check, so addItem must be called before the first paint.
        // The loop sums heights until it reaches scrollOffset, which leaves firstVisible one past
        // the item that crosses the top edge.
        while ((firstVisible < items.size()) 
                && (height2 < scrollOffset)) {
            height2 += ((Drawable) items.elementAt(firstVisible)).measure(graphics.getFont(), currentWidth, false) + 3;
            firstVisible++;
        }
        int loss = 0;
        // Steps back to the item crossing the top edge. E.g. heights 20 and 30 with offset 30:
        // height2 ends at 56, and loss = 30 + 3 - (56 - 30) = 7.
        if (firstVisible > 0) {
            firstVisible--;
            loss = height2 - scrollOffset;
            loss = ((Drawable) items.elementAt(firstVisible)).measure(graphics.getFont(), currentWidth, false) + 3 - loss;
            ((Drawable) items.elementAt(firstVisible)).clippedTop = loss;
        }
        for (int i = firstVisible; 
                (i < items.size()) && (y <= height); ++i) {
            try {
                // The first item's slot is shortened by loss, and y advances by less. The item's
                // clippedTop tells it how far to shift its own drawing.
                if (i == firstVisible) {
                    graphics.setClip(1, y, currentWidth, 
                        ((Drawable) items.elementAt(i)).measure(graphics.getFont(), currentWidth, false) - loss);
                    y += ((Drawable) items.elementAt(i)).measure(graphics.getFont(), currentWidth, false) + 3 - loss;
                } else {
                    graphics.setClip(1, y, currentWidth, 
                        ((Drawable) items.elementAt(i)).measure(graphics.getFont(), currentWidth, false));
                    y += ((Drawable) items.elementAt(i)).measure(graphics.getFont(), currentWidth, false) + 3;
                }
                ((Drawable) items.elementAt(i)).paint(graphics);
            } catch (Exception e) {
                // A failing item is logged and skipped, and the flag makes paint scroll on
                // afterwards.
                FindMe.getInstance().log("ex (scrs): " + e);
                errorOccured = true;
            }
        }
        graphics.setClip(0, 0, currentWidth, getHeight());
        if (popup != null) {
            popup.paint(graphics);
        }
        if ((items != null) && (items.size() > 0)) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            int x = getWidth() - SelectableCanvas.scrollBarWidth;
            int y2 = headerHeight;
            int h = getHeight() - headerHeight - 1;
            graphics.setColor(190, 190, 190);
            int capacity = h - (2 * SelectableCanvas.scrollBarWidth);
            // Ratios use ten-thousandths. For example, with h 200, capacity 160 and totalHeight
            // 800: 10000*200/800 = 2500, so the thumb is 160*2500/10000 = 40 pixels. Content
            // shorter than the view is capped at 10000, which gives a full-length thumb.
            int size = capacity * Math.min(10000, 10000 * h / totalHeight) / 10000;
            // With scrollOffset 200 and totalHeight 800: 10000*200/800 = 2500, so the thumb starts
            // 40 pixels into the track.
            int ind = capacity * (10000 * scrollOffset / totalHeight) / 10000;
            graphics.fillRect(x + 1, y2 + SelectableCanvas.scrollBarWidth + 1 + ind, SelectableCanvas.scrollBarWidth - 2, size);
            graphics.setColor(242, 101, 34);
            graphics.fillRect(x + 1, y2 + 1, SelectableCanvas.scrollBarWidth - 2, SelectableCanvas.scrollBarWidth);
            graphics.fillRect(x + 1, h + y2 - (SelectableCanvas.scrollBarWidth), SelectableCanvas.scrollBarWidth - 2, SelectableCanvas.scrollBarWidth);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(x, y2, SelectableCanvas.scrollBarWidth - 1, h);
        }
        if (errorOccured) {
            // After any item error, scrolls 2 pixels further, with the same clamp as keyPressed,
            // and schedules another paint.
            scrollOffset = Math.max(0, Math.min(scrollOffset + 2,
                    totalHeight - (getHeight() - headerHeight)));
            this.repaint();
        }
    }

    public final void keyPressed(int parameter) {
        // Each press scrolls 8 pixels, clamped as in paint.
        if (getGameAction(parameter) == DOWN) {
            // The upper bound is totalHeight minus the visible area below the header. The outer
            // max keeps it at 0 when all content fits.
            scrollOffset = Math.max(0, Math.min(scrollOffset + 8, totalHeight - (getHeight() - headerHeight)));
        } else if (getGameAction(parameter) == UP) {
            scrollOffset = Math.max(scrollOffset - 8, 0);
        }
        this.repaint();
    }

    /**
     * Held keys scroll in the same 8-pixel steps as single presses.
     */
    public final void keyRepeated(int parameter) {
        this.keyPressed(parameter);
    }

    /**
     * First removes the set on display: the popup's commands if a popup is showing, otherwise the
     * page's own. With no popup, commands must already be non-null, so addCommand must have run at
     * least once.
     */
    public final void show(PopupElement popup) {
        if (this.popup != null) {
            Command[] local = this.popup.getCommands();
            for (int i = 0; i < local.length; ++i) {
                super.removeCommand(local[i]);
            }
        } else {
            for (int i = 0; i < commands.size(); ++i) {
                super.removeCommand((Command) commands.elementAt(i));
            }
        }
        this.popup = popup;
        CommandListener parameter = this;
        // While a popup is showing, this class is the listener and forwards commands to the popup.
        // Passing null restores the page's commands and the external listener.
        if (this.popup != null) {
            Command[] commands = this.popup.getCommands();
            for (int i = 0; i < commands.length; ++i) {
                super.addCommand(commands[i]);
            }
        } else {
            for (int i = 0; i < this.commands.size(); ++i) {
                super.addCommand((Command) this.commands.elementAt(i));
            }
            parameter = this.listener;
        }
        // Calls super directly, so the stored listener field is not overwritten by this class.
        super.setCommandListener(parameter);
        this.repaint();
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
        if (this.commands == null) {
            this.commands = new Vector();
        }
        this.commands.addElement(command);
    }

    public final void removeCommand(Command command) {
        super.removeCommand(command);
        if (this.commands != null) {
            this.commands.removeElement(command);
        }
    }

    /**
     * Remembered so that show(null) can reinstate it after a popup closes.
     */
    public final void setCommandListener(CommandListener commandListener) {
        super.setCommandListener(commandListener);
        this.listener = commandListener;
    }

    /**
     * Receives commands while a popup is showing, because show makes this class the listener then.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (popup != null) {
            popup.handleCommand(command);
        }
        this.repaint();
    }

    public final void pointerPressed(int x, int y) {
        // Taps in the scroll-bar strip scroll 5 pixels: up in the upper half of the content area,
        // down in the lower half, using the same clamp as keyPressed.
        if (x >= getWidth() - SelectableCanvas.scrollBarWidth - 2) {
            scrollOffset = y < headerHeight + (getHeight() - headerHeight) / 2 
                ? Math.max(scrollOffset - 5, 0) 
                : Math.max(0, Math.min(scrollOffset + 5, totalHeight - (getHeight() - headerHeight)));
        }
        this.repaint();
    }

}
