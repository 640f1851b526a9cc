package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List row that draws an optional icon and a one-line title. What it draws depends on the parent's
 * listStyle: nothing for 1, the full row only for 2.
 */
public final class IconLabelItem extends BaseItem {

    public IconLabelItem(String title, Image icon) {
        this.title = title;
        this.icon = icon;
    }

    public final void paint(Graphics graphics) {
        int x = graphics.getClipX();
        int y = graphics.getClipY();
        int width = graphics.getClipWidth();
        int height = measure(graphics.getFont(), width, highlighted);
        if (parent.listStyle == 1) {
            return;
        }
        if (parent.listStyle == 2) {
            if (highlighted) {
                graphics.setColor(220, 220, 220);
                graphics.fillRect(x + 1, y, width - 3, height - 1);
                graphics.setColor(20, 20, 20);
                graphics.drawRect(x + 1, y, width - 3, height - 1);
            }
            int inc = 0;
            // The item's own icon wins over parent.bullet. inc moves the title right by the
            // icon's width plus a 2-pixel gap.
            if (this.icon != null) {
                graphics.drawImage(this.icon, x + 2, y, Graphics.TOP | Graphics.LEFT);
                inc += icon.getWidth() + 2;
            } else if (parent.bullet != null) {
                graphics.drawImage(parent.bullet, x + 2, y, Graphics.TOP | Graphics.LEFT);
                inc += parent.bullet.getWidth() + 2;
            }
            graphics.setColor(80, 80, 80);
            graphics.setFont(SelectableCanvas.normalFont);
            if (highlighted) {
                graphics.setFont(SelectableCanvas.selectedFont);
            }
            // Places the bottom of the text half a font height below the row's middle, so BOTTOM
            // anchoring centres it; e.g. height 20 and font 12 give y + 16.
            y += height / 2 + graphics.getFont().getHeight() / 2;
            graphics.drawString(title, x + 2 + inc, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
    
    public final void layout(Font font, int width) {
        // parent.bullet is used here without a null check, so it must be set before layout
        // runs. Both sizes take the taller of icon and font, plus 2 pixels.
        this.normalHeight = Math.max(this.parent.bullet.getHeight(), SelectableCanvas.normalFont.getHeight());
        this.highlightedHeight = Math.max(this.parent.bullet.getHeight(), SelectableCanvas.selectedFont.getHeight());
        this.normalHeight += 2;
        this.highlightedHeight += 2;
        // in this mode the highlighted item shows every line of its title
        if (parent.listStyle == 4) {
        	// e.g. a three-line title with a 14-pixel font gives 3 * 14 + 2 = 44.
        	highlightedHeight = Utils.split(title, "\n").size() * SelectableCanvas.selectedFont.getHeight() + 2;
        }
    }
}
