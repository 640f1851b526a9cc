/*
 * Draws a vertical list of icon-and-label items under an optional logo header, scrolling one item
 * at a time so the selection stays visible, then overlays any popup and the scroll bar. paint
 * reads and updates the selection and scroll fields shared with SelectableCanvas (selectedIndex,
 * previousIndex, firstVisibleIndex), while append adds items under a lock on the same vector that
 * paint walks.
 */
package screens;

import findMe.FindMe;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BaseItem;
import unnamed.IconLabelItem;
import unnamed.SelectableCanvas;

public class MainListScreen extends SelectableCanvas {

	public MainListScreen() {
		// Style 1 makes paint skip the items entirely; this constructor uses style 2 and sets no
		// logo, so the list starts at the top.
		listStyle = 2;
		items = new Vector();
		actionCommand = new Command("select", Command.OK, 1);
		addCommand(actionCommand);
		itemSpacing = 0;
	}

	public MainListScreen(Image logo, int style, Image bullet) {
		this.listStyle = style;
		this.bullet = bullet;
		items = new Vector();
		actionCommand = new Command("select", Command.OK, 1);
		this.logo = logo;
		addCommand(actionCommand);
		itemSpacing = 0;
	}

	public void paint(Graphics g) {
		if ((super.popup != null))
			g.setColor(220, 220, 220);
		else
			g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		if ((selectedIndex < 0) && (items.size() > 0)) {
			selectedIndex = 0;
		}
		// first item offset
		int y = 0;
		int width = getWidth();
		int height = getHeight();
		// header
		if (logo != null) {
			// The header is the taller of the two logos plus 7 pixels; logos 20 and 24 high put
			// the first item at y = 31.
			y = Math.max(logo.getHeight(), FindMe.getInstance().logoSmall.getHeight()) + 5 + 2;

			g.setClip(0, 0, width, height);
			paintHeaderBackground(g);
			g.drawImage((logo != null ? logo : FindMe.getInstance().logoSmall),
					1, 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(242, 101, 34);
			g.drawLine(0, FindMe.getInstance().logoSmall.getHeight() + 2, width, FindMe.getInstance().logoSmall.getHeight() + 2);
			}

		topOffset = y;
		scrollStartIndex = 0;
		width = width - scrollBarWidth - 1;
		// Moving down: add up item heights from the first visible item through the selection, and
		// if they overrun the screen scroll by exactly one item. With a 30-pixel header, five
		// 40-pixel items and height 200, 30 + 200 = 230 > 200, so drawing starts one item later.
		if (previousIndex < selectedIndex) {
			int clipY = y;
			for (int i = firstVisibleIndex; i <= selectedIndex; i++) {
				BaseItem item = (BaseItem) items.elementAt(i);
				clipY += item.measure((i == selectedIndex ? selectedFont : normalFont), width,
						(i == selectedIndex));
			}
			if (clipY > height) {
				scrollStartIndex = firstVisibleIndex + 1;
			} else {
				scrollStartIndex = firstVisibleIndex;
			}
		} else if ((previousIndex > selectedIndex) && (selectedIndex < firstVisibleIndex)) {
			// Moving up past the top visible item scrolls back one item, never below index 0.
			scrollStartIndex = Math.max(0, firstVisibleIndex - 1);
		} else {
			scrollStartIndex = firstVisibleIndex;
		}
		firstVisibleIndex = scrollStartIndex;
		if (scrollStartIndex > selectedIndex) {
			previousIndex = selectedIndex = scrollStartIndex;
		}
		if (!(listStyle == 1)) {
			for (int i = scrollStartIndex; (i < items.size()) && (y <= height); i++) {
				g.setClip(0, y, width, height - y);
				// The highlight flag is set only for this paint call and cleared right after, so
				// no item keeps a selected state between paints.
				if (selectedIndex == i) {
					((IconLabelItem) items.elementAt(i)).highlighted = true;
					((IconLabelItem) items.elementAt(i)).paint(g);
					((IconLabelItem) items.elementAt(i)).highlighted = false;
					BaseItem item = (BaseItem) items.elementAt(i);
					y = (y + item.measure(g.getFont(), width, true));
				} else {
					((IconLabelItem) items.elementAt(i)).paint(g);
					BaseItem item = (BaseItem) items.elementAt(i);
					y = (y + item.measure(g.getFont(), width, false));
				}
			}
		}
		if ((popup != null)) {
			g.setClip(0, 0, getWidth(), getHeight());
			popup.paint(g);
			}
		g.setClip(0, 0, getWidth(), getHeight());
		paintScrollBar(g);
	}

	public int append(String label, Image image) {
		IconLabelItem item;
		synchronized (items) {
			item = new IconLabelItem(label, image);
			item.setParent(this);
			items.addElement(item);
		}
		return items.indexOf(item);
	}
}
