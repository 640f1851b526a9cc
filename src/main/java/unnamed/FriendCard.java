/*
 * Paints one friend's card: an optional header with logo, right-hand image and orange rule, then
 * the avatar beside the wrapped full name, a green dot when the friend is hidden, and below that
 * the list items. Paint reads and updates the selection and scroll fields it shares with
 * SelectableCanvas, moving the view by at most one item per repaint. The friend field must be set
 * before the first paint, since paint reads it without a null check.
 */
package unnamed;

import findMe.FindMe;
import findMe.Friend;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List screen showing a friend's photo and name above a selectable list of items.
 */
public final class FriendCard extends SelectableCanvas {
    /**
     * Field: Friend this object represents
     * @see Friend
     */
    public Friend friend;

    /**
     * Leaves listStyle, bullet and headerImage as the superclass sets them; paint draws items only
     * when listStyle is 3.
     */
    public FriendCard() {
        super.items = new Vector();

        super.actionCommand = new Command("select", Command.OK, 1);
        addCommand(super.actionCommand);

        super.itemSpacing = 1;
    }

    /**
     * @param headerImage Image drawn at the right of the header
     * @param style List style
     * @param bullet Icon for selected items
     */
    public FriendCard(Image headerImage, int style, Image bullet) {
        super.listStyle = style;
        super.bullet = bullet;
        super.items = new Vector();

        super.actionCommand = new Command("select", Command.OK, 1);
        addCommand(super.actionCommand);

        super.headerImage = headerImage;
        super.itemSpacing = 1;
    }

    /**
     * Draws the header, the friend's picture and name, and the visible list items.
     * @see {@link FriendCard}
     */
    public final void paint(Graphics g) {

        // With nothing selected and at least one item, the first item becomes selected before
        // scrolling is worked out.
        if ((super.selectedIndex < 0) && (super.items.size() > 0))
            super.selectedIndex = 0;

        if (super.popup != null)
            g.setColor(220, 220, 220);
        else
            g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());


        int yposition = 0;
        final int h = getHeight();
        final int w = getWidth();
        // Without the small logo no header is drawn and yposition stays 0, so the avatar starts at
        // the top edge.
        if (FindMe.getInstance().logoSmall != null) {
            g.setClip(0, 0, w, h);
            paintHeaderBackground(g);

            // draw header icon
            if (super.logo != null)
                g.drawImage(super.logo, 1, 1, Graphics.LEFT | Graphics.TOP);
            else
                g.drawImage(FindMe.getInstance().logoSmall, 1, 1, Graphics.LEFT | Graphics.TOP);

            if (super.headerImage != null) {
                g.drawImage(super.headerImage, w - 1, 1, Graphics.TOP | Graphics.RIGHT);
            }

            // draw separator line
            g.setColor(242, 101, 34);
            g.drawLine(0, FindMe.getInstance().logoSmall.getHeight() + 2,
                    w, FindMe.getInstance().logoSmall.getHeight() + 2);

            // get vertical placement of title
            if (super.headerImage != null) {
                // The name area starts 7 pixels below the taller of the header image and the logo;
                // e.g. logo 20 and header image 24 give yposition 31. The rule above still sits at
                // the logo's height plus 2.
                yposition = Math.max(super.headerImage.getHeight(), FindMe.getInstance().logoSmall.getHeight());
            } else {
                yposition = FindMe.getInstance().logoSmall.getHeight();
            }

            yposition += 7;
        }

        // draw image avatar
        g.setColor(80, 80, 80);

        final Image avatar;
        if (friend.photo != null) {
            g.drawImage(friend.photo, 3, yposition, Graphics.LEFT | Graphics.TOP);
            avatar = friend.photo;
        } else {
            g.drawImage(FindMe.getInstance().defaultProfileImage, 3, yposition, Graphics.LEFT | Graphics.TOP);
            avatar = FindMe.getInstance().defaultProfileImage;
        }
        // E.g. a 48-pixel-wide avatar puts the name at x 53.
        final int descriptionXOffset = 3 + avatar.getWidth() + 2;

        // draw friend title
        g.setFont(selectedFont);
        String title = friend.name + " " + friend.surname;
        int yOffset = 60;

        final Vector lines = Utils.wrapText(title,
                (w - descriptionXOffset),
                g.getFont());
        // The name lines are anchored by their bottoms, starting at half of the text height plus
        // 60; e.g. two lines of a 14-pixel font end at 44 and 58 below yposition.
        int height = ((lines.size() * g.getFont().getHeight()) + yOffset) / 2;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), descriptionXOffset, yposition + height, Graphics.LEFT | Graphics.BOTTOM);
            height += g.getFont().getHeight();
        }

        // draw status indicator
        if (friend.hidden) {
            g.setColor(2, 91, 46);
            g.fillArc(0 + w - 12, yposition + yOffset - 8, 8, 8, 0, 360);

            g.setColor(80, 80, 80);
        }

        // The list always starts 63 pixels below the avatar's top, whatever the avatar's size;
        // topOffset passes that start to the superclass.
        yposition += 63;

        super.topOffset = yposition;
        int checkIndex;
        super.scrollStartIndex = 0;
        final int scrollBarPadding = w - (scrollBarWidth - 1);

        // work out the first visible item
        int y = yposition;
        // Moving down: heights from the first visible item through the selection are summed, the
        // selected one in selectedFont; if the sum passes the screen bottom the view scrolls one
        // item.
        if (super.previousIndex < super.selectedIndex) {
            for (int i = super.firstVisibleIndex; i <= super.selectedIndex; i++) {
                BaseItem item = (BaseItem) super.items.elementAt(i);
                y += item.measure(((i == super.selectedIndex) ? selectedFont : normalFont),
                        scrollBarPadding,
                        (i == super.selectedIndex)) + super.itemSpacing;
            }
            super.scrollStartIndex = (y > h) ? super.firstVisibleIndex + 1 : super.firstVisibleIndex;
        } else if ((super.previousIndex > super.selectedIndex) &&
                (super.selectedIndex < super.firstVisibleIndex)) {
            // Moving up above the first visible item scrolls back one item, never below 0.
            super.scrollStartIndex =
                    Math.max(0, super.firstVisibleIndex - 1);
        } else {
            super.scrollStartIndex = super.firstVisibleIndex;
        }
        super.firstVisibleIndex = super.scrollStartIndex;

        // If the view has moved past the selection, the selection and previousIndex both jump to
        // the first shown item.
        if (super.scrollStartIndex > super.selectedIndex)
            super.selectedIndex =
                    super.previousIndex = super.scrollStartIndex;

        if (super.listStyle == 1) {

        } else if (super.listStyle == 2) {

        } else if (super.listStyle == 3) {

            checkIndex = super.scrollStartIndex;
            // Painting stops when the items run out or the next one would start below the screen.
            while ((checkIndex < super.items.size()) &&
                    (yposition <= h)) {
                g.setClip(0, yposition, scrollBarPadding, h - yposition);
                // The highlighted flag is set only for this paint call, and the item is measured
                // as selected so the step matches its drawn height.
                if (super.selectedIndex == checkIndex) {

                    ((ListItem) super.items.elementAt(checkIndex)).highlighted = true;
                    ((ListItem) super.items.elementAt(checkIndex)).paint(g);
                    ((ListItem) super.items.elementAt(checkIndex)).highlighted = false;

                    yposition +=
                            ((ListItem) super.items.elementAt(checkIndex)).measure(g.getFont(), scrollBarPadding, true) +
                                    super.itemSpacing;
                } else {
                    ((ListItem) super.items.elementAt(checkIndex)).paint(g);
                    yposition += ((ListItem) super.items.elementAt(checkIndex)).measure(g.getFont(), scrollBarPadding, false) +
                            super.itemSpacing;
                }
                checkIndex++;
            }
        }


        // The popup covers the items but not the scroll bar, which is painted last with the full
        // clip.
        if (super.popup != null) {
            g.setClip(0, 0, scrollBarPadding, getHeight());
            super.popup.paint(g);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        paintScrollBar(g);
    }

    public final int append(String item, Image icon) {
        ListItem itemEl;
        // The returned index is the new item's position, found by indexOf after the lock is
        // released.
        synchronized (super.items) {
            itemEl =
                    new ListItem(item);
            itemEl.owner = this;
            super.items.addElement(itemEl);
        }
        return super.items.indexOf(itemEl);
    }


}
