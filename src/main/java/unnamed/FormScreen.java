/*
 * Draws a scrolling form of ScreenItem rows under a logo header. paint first clamps selectedIndex
 * into the item list. It then picks the first visible row from the direction of the move between
 * previousIndex and selectedIndex, draws rows downward until it passes the screen height, and
 * overlays any popup and the scroll bar. keyPressed lets a selected SelectionList take a key
 * first. Otherwise it moves the selection, forwards FIRE, or forwards digits to a text input, then
 * repaints.
 */
package unnamed;

import findMe.FindMe;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormScreen extends SelectableCanvas {

	public FormScreen() {
		items = new Vector();
		actionCommand = new Command("select", Command.OK, 1);
		addCommand(actionCommand);
		itemSpacing = 2;
	}

	public int append(String text, Image image) {
		return 0;
	}

	public void paint(Graphics g) {
		g.setFont(normalFont);

		// A negative index becomes 0 when items exist, an index past the end becomes the last
		// item, and an empty list ends at -1.
		if (selectedIndex < 0 && items.size() > 0) {
			selectedIndex = 0;
		} else if (selectedIndex < items.size()) {
			if (items.size() == 0) {
				selectedIndex = -1;
			} else if (selectedIndex > items.size() - 1) {
				selectedIndex = items.size() - 1;
			}
		} else {
			selectedIndex = items.size() - 1;
		}

		int max_width = getWidth();
		int max_height = getHeight();
		int lcursor = 0;
		if (popup != null) {
			g.setColor(220, 220, 220);
		} else {
			g.setColor(255, 255, 255);
		}
		g.fillRect(0, 0, max_width, max_height);
		if (FindMe.getInstance().logoSmall != null) {
			g.setClip(0, 0, max_width, max_height);
			paintHeaderBackground(g);
			g.drawImage(logo == null ? FindMe.getInstance().logoSmall : logo, 1, 1, Graphics.LEFT | Graphics.TOP);
			if (headerImage != null) {
				g.drawImage(headerImage, max_width - 1, 1, Graphics.RIGHT | Graphics.TOP);
			}
			g.setColor(242, 101, 34);
			g.drawLine(0, FindMe.getInstance().logoSmall.getHeight() + 2, max_width,
					FindMe.getInstance().logoSmall.getHeight() + 2);
			// Header height is 7 plus the taller of the two icons. For example, a 20 px logo and a
			// 24 px headerImage give 31.
			lcursor += 7 + (headerImage != null ? Math.max(headerImage.getHeight(), FindMe.getInstance().logoSmall.getHeight()) : FindMe.getInstance().logoSmall.getHeight());
			g.setColor(0, 0, 0);
		}
		topOffset = lcursor;
		int list_width = max_width - (scrollBarWidth + 2);

		g.setFont(normalFont);

		scrollStartIndex = 0;
		// On a downward move, this sums the heights from the current first row through the
		// selected one, and scrolls by one row if they exceed the screen. For example, a 31 px
		// header plus four 20 px rows with spacing 2 gives 119, which on a 100 px screen advances
		// firstVisibleIndex by one.
		if (previousIndex < selectedIndex) {
			int total_height = lcursor;
			for (int k = firstVisibleIndex; k <= selectedIndex; k++) {
				ListElement elem = (ListElement) items.elementAt(k);
				total_height += elem.measure(k == selectedIndex ? selectedFont : normalFont, list_width, k == selectedIndex);
				total_height += itemSpacing;
			}
			scrollStartIndex = Math.min(total_height > max_height ? firstVisibleIndex + 1 : firstVisibleIndex, items.size() - 1);
		} else if (previousIndex > selectedIndex) {
			// Moving up past the first visible row scrolls back one row, but never below 0.
			scrollStartIndex = selectedIndex >= firstVisibleIndex ? firstVisibleIndex : Math.max(0, firstVisibleIndex - 1);
		} else {
			scrollStartIndex = Math.min(firstVisibleIndex, items.size() - 1);
		}

		firstVisibleIndex = scrollStartIndex;

		// If the chosen first row lies below the selection, the selection jumps to it so that it
		// stays on screen.
		if (scrollStartIndex > selectedIndex) {
			selectedIndex = previousIndex = scrollStartIndex;
		}

		for (int i = scrollStartIndex; i < items.size(); i++) {
			ScreenItem item = (ScreenItem) items.elementAt(i);

			g.setClip(0, lcursor, list_width, max_height - lcursor);

			item.selected = i == selectedIndex;

			item.paint(g);

			// Advances by the unselected height, measured with normalFont and false even for the
			// selected row.
			lcursor += (item.measure(normalFont, list_width, false) + itemSpacing);

			if (lcursor > max_height) {
				break;
			}

		}

		if (popup != null) {
			g.setClip(0, 0, list_width, getHeight());
			popup.paint(g);
		}

		g.setClip(0, 0, getWidth(), getHeight());
		paintScrollBar(g);

	}

	public void addItem(ScreenItem item) {
		item.owner = this;
		items.addElement(item);
	}

	public void keyPressed(int keyCode) {
		if (items.size() == 0)
			return;
		// A selection list that can still move within itself consumes the key before form
		// navigation sees it.
		if (items.elementAt(selectedIndex) instanceof SelectionList) {
			SelectionList itemList = (SelectionList) items.elementAt(selectedIndex);
			if (itemList.canMove(keyCode)) {
				itemList.handleKey(keyCode);
				return;
			}
		}
		if (getGameAction(keyCode) == Canvas.UP) {
			previousIndex = selectedIndex;
			selectedIndex = Math.max(selectedIndex - 1, 0);
		} else if (getGameAction(keyCode) == Canvas.DOWN) {
			previousIndex = selectedIndex;
			selectedIndex = Math.min(selectedIndex + 1, items.size() - 1);
		} else if (getGameAction(keyCode) == Canvas.FIRE) {
			ScreenItem item = (ScreenItem) items.elementAt(selectedIndex);
			item.handleKey(keyCode);
		} else if (items.elementAt(selectedIndex) instanceof TextInputElement && (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)) {
			TextInputElement item = (TextInputElement) items.elementAt(selectedIndex);
			item.handleKey(keyCode);
		}
		repaint();
	}

	public void selectItem(int number) {
		if (number > -1 && number < items.size()) {
			// Setting previousIndex one below makes the next paint treat this as a downward move.
			// The view restarts at the top.
			previousIndex = (number - 1);
			selectedIndex = number;
		} else {
			previousIndex = -1;
			selectedIndex = 0;
		}
		firstVisibleIndex = 0;
	}
}
