/*
 * Canvas list that draws ListItems under a logo header, with optional TextLabel headers placed
 * before given items, an optional popup overlay and a scroll bar. paint first works out which item
 * starts the visible window, using the inherited previousIndex, selectedIndex and
 * firstVisibleIndex. It then draws rows down from topOffset until they pass the bottom. The add
 * methods lock on items, so appends from other threads don't interleave. A header records the item
 * count at the moment it is added and is drawn above the next item appended.
 */
package screens;

import findMe.FindMe;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BaseItem;
import unnamed.ListItem;
import unnamed.SelectableCanvas;
import unnamed.TextLabel;

/**
 * List screen
 */
public class ListScreen extends SelectableCanvas
{
    /**
     * Static and shared by every list. It is copied into each item when the item is created, so it
     * must be set before items are added for them to use it.
     */
    private static Image defaultImage;//view specific image

    public int listKind;
    
    /**
     * Creates new list screen and adds command with <b>select</b> label
     */
    public ListScreen()
    {
        items = new Vector();
        actionCommand = new Command("select", Command.OK, 1);
        addCommand(actionCommand);
        selectMode = 2;
        itemSpacing = 3;
    }
    /**
     * Creates new list screen with the given select mode
     * @param selectMode
     */
    public ListScreen(int selectMode)
    {
        items = new Vector();
        actionCommand = new Command("select", Command.OK, 1);
        addCommand(actionCommand);
        this.selectMode = selectMode;
        itemSpacing = 3;
    }

    public void paint(Graphics g)
    {
        try
        {
        int x = 0, y = 0;
        int width =  getWidth();
        int height = getHeight();
        // A non-empty list always gets a selection before the scroll maths, which needs
        // selectedIndex to be 0 or more.
        if(selectedIndex < 0 && items.size() > 0) selectedIndex = 0;

        int color = 255;
        // Gray 220 instead of white dims the list behind a shown popup.
        if(popup != null) color = 220;

        g.setColor(color, color, color);
        g.fillRect(0, 0, getWidth(), getHeight());

        //paint header logo
        if(FindMe.getInstance().logoSmall != null)
        {
                g.setClip(0, 0, width, height);
                paintHeaderBackground(g);
                //paint logo
                g.drawImage(this.logo != null ? this.logo : FindMe.getInstance().logoSmall,
                        x + 1, y + 1,  Graphics.TOP | Graphics.LEFT);
                if(headerImage != null)
                    g.drawImage(headerImage, width - 1, 1, Graphics.TOP | Graphics.RIGHT);

                g.setColor(242, 101, 34);
                // An orange separator is drawn 2 px below the small logo.
                g.drawLine(0, FindMe.getInstance().logoSmall.getHeight() + 2, width, FindMe.getInstance().logoSmall.getHeight() + 2);
                // The header height is the taller of headerImage and the logo, plus a 7 px gap: a
                // 20 px logo and a 24 px header image give 24 + 7 = 31.
                y = (headerImage != null ? Math.max(headerImage.getHeight(), FindMe.getInstance().logoSmall.getHeight()) : FindMe.getInstance().logoSmall.getHeight());
                y += 7; //gap
        }
        topOffset = y;

        // Items are narrowed by the scroll bar width plus 2 px, so rows never reach into the bar.
        width -= SelectableCanvas.scrollBarWidth + 2;

        scrollStartIndex = 0;
        // When moving down, this sums the heights from the first visible item through the
        // selection, with the selection at its highlighted size. If the sum passes the bottom, the
        // list scrolls by exactly one item per paint. The rows are then drawn from topOffset.
        if(previousIndex < selectedIndex)
        {
            //estimate needed y
            y = topOffset;
            
            for(int i=firstVisibleIndex; i<=selectedIndex; i++)
            {
                TextLabel subItem = getSubItem(i);
                // The null check guards only the next line; the item measurement below runs for
                // every index.
                if(subItem != null)
                    y += subItem.measure(normalFont, width, false);

                    BaseItem item2 = (BaseItem)items.elementAt(i);
                    y += i == selectedIndex ?
                        item2.measure(selectedFont, width, true) :
                        item2.measure(normalFont, width, false);
                    y += itemSpacing;
            }
            // Example: topOffset 31, height 200, first visible 0, selection 3, plain rows 40 px
            // and the selected row 50 px, spacing 3: 31 + 3×43 + 53 = 213 > 200, so the window
            // starts at item 1.
            if(y > height)
                scrollStartIndex = firstVisibleIndex + 1;
            else
                scrollStartIndex = firstVisibleIndex;
        }

        else if(previousIndex > selectedIndex && selectedIndex < firstVisibleIndex)
        {
            // Moving up above the first visible item scrolls back one row, clamped at 0.
            scrollStartIndex = Math.max(0, firstVisibleIndex - 1);
        }
        else
        {
                scrollStartIndex = firstVisibleIndex;
        }
        firstVisibleIndex = scrollStartIndex;
        y = topOffset;
        
        // If the window start has moved past the selection, both indices snap to the first visible
        // item, so the highlight stays on screen.
        if(scrollStartIndex > selectedIndex)
            selectedIndex = previousIndex = scrollStartIndex;

        
        // listStyle 1 paints no items. Mode 2 also stops when a header alone runs past the bottom.
        if(listStyle == 1) ;
        else if(listStyle == 2)
        {
            for(int i=scrollStartIndex; i<items.size(); i++)
            {
                ListItem item = (ListItem)items.elementAt(i);
                TextLabel subItem = getSubItem(i);
                if(subItem != null)
                {
                    // The clip spans from the current row to the bottom, so a row too tall for the
                    // space left is cut off rather than drawn over the scroll bar or below the
                    // screen.
                    g.setClip(x, y, width, height - y);
                    subItem.paint(g);
                    y += subItem.measure(g.getFont(), width, false);
                    y += itemSpacing;
                }
                if(y > height) break;

                if(selectedIndex == i)
                {
                    // The highlight flag is set only for this paint and measure and cleared right
                    // after, so items keep no highlight state between paints.
                    item.highlighted = true; 
                    g.setClip(x, y, width, height - y);
                    item.paint(g);
                    y += item.measure(g.getFont(), width,  true);
                    y += itemSpacing;
                    item.highlighted = false; 
                }
                else
                {
                    g.setClip(x, y, width, height - y);
                    item.paint(g);
                    y += item.measure(g.getFont(), width,  false);
                    y += itemSpacing;
                }
                // The row that crossed the bottom is still drawn, clipped; the loop then stops.
                if(y > this.getHeight()) break;
                    
            }
        }
        else if(listStyle == 4)
        {
            // Unlike style 2, this style doesn't stop when a header alone passes the bottom.
            for(int i=scrollStartIndex; i<items.size(); i++)
            {
                TextLabel subItem = getSubItem(i);
                if(subItem != null)
                {
                    g.setClip(x, y, width, height - y);
                    subItem.paint(g);
                    y += subItem.measure(g.getFont(), width, false);
                    y += itemSpacing;
                }
                    g.setClip(x, y, width, height - y);
                    if(selectedIndex == i)
                    {
                        ((ListItem)items.elementAt(i)).highlighted = true;
                        ((ListItem)items.elementAt(i)).paint(g);
                        y += ((ListItem)items.elementAt(i)).measure(g.getFont(), width,  true);
                        y += itemSpacing;
                        ((ListItem)items.elementAt(i)).highlighted = false;
                    }
                    else
                    {
                        ((ListItem)items.elementAt(i)).paint(g);
                        y += ((ListItem)items.elementAt(i)).measure(g.getFont(), width, false);
                        y += itemSpacing;
                    }

                if(y > this.getHeight()) break;
            }
           
        }
        else
        {
            for(int i = scrollStartIndex; i < items.size(); i++)
            {
                TextLabel subItem = getSubItem(i);
                if(subItem != null)
                {
                    g.setClip(x, y, width, height - y);
                    subItem.paint(g);
                    y += subItem.measure(g.getFont(), width, false);
                    y += itemSpacing;
                }

                if(selectedIndex == i)
                {
                    ((ListItem)items.elementAt(i)).highlighted = true;
                    g.setClip(x, y, width, height - y);
                    ((ListItem)items.elementAt(i)).paint(g);
                    y += ((ListItem)items.elementAt(i)).measure(g.getFont(), width,  true);
                    y += itemSpacing;
                    ((ListItem)items.elementAt(i)).highlighted = false;
                }
                else
                {
                    g.setClip(x, y, width, height - y);
                    ((ListItem)items.elementAt(i)).paint(g);
                    y += ((ListItem)items.elementAt(i)).measure(g.getFont(), width,  false);
                    y += itemSpacing;
                }
                if(y > this.getHeight()) break;
            }
            
        }

        if(popup != null)
        {
            // The clip leaves out the scroll bar column. PopupElement.paint wraps its text to the
            // clip width, so the popup spans the list area only.
            g.setClip(0, 0, width, getHeight());
            popup.paint(g);
        }

        // The full clip is restored so the scroll bar at the right edge can be painted.
        g.setClip(0, 0, getWidth(), getHeight());
        paintScrollBar(g);
    }
    catch(Exception ex)
    {
    }
    }

    public final int addSubItem(String text)
    {
        // Created on first use; until then getSubItem finds no headers.
        if(extraItems == null)
            extraItems = new Vector();
        synchronized(items)
        {

            // Example: with two items already added, the header gets index 2 and is drawn above
            // the third item appended.
            TextLabel label = new TextLabel(text);
            label.parent = this;
            label.itemIndex = items.size(); //index of the item this header precedes

            extraItems.addElement(label);
            return label.itemIndex;
        }
    }

    public int append(String name, Image image)
    {
        synchronized(items)
        {
            ListItem item = new ListItem(name);
            // A null image falls back to the shared default image.
            item.picture = image != null ? image : defaultImage;
            item.owner = this;
            
            items.addElement(item);
            // Returns the new item's position, found under the same lock as the add.
            return items.indexOf(item);
        }
    }

    public final int addItem(String name, Image image, boolean checked)
    {
        synchronized(items)
        {
            ListItem item = new ListItem(name);
            item.picture = image != null ? image : defaultImage;
            item.owner = this;
            item.checked = checked;

            items.addElement(item);
            return items.indexOf(item);
        }
    }

    public final int addItemWithOptions(String name, Image image, boolean checked, boolean online)
    {
        synchronized(items)
        {
            ListItem item = new ListItem(name);
            item.picture = image != null ? image : defaultImage;
            item.owner = this;
            item.checked = checked;
            item.useOnlineBullet = online;

            items.addElement(item);
            return items.indexOf(item);
        }
    }

    public static void setDefaultImage(Image image)
    {defaultImage = image;
    }

    /**
     * Updates list item checked state
     * @param index
     * @param checked
     */
    public final void setItemFlags(int index, boolean checked, boolean online)
    {
        try
        {
            // An out-of-range index, or an element that is not a ListItem, throws; the exception
            // is swallowed and the list is left unchanged.
            ListItem item = (ListItem)items.elementAt(index);
            item.checked = checked;
            item.useOnlineBullet = online;
        }
        catch(Exception ex)
        {
        }
    }

    private TextLabel getSubItem(int index)
    {
        if(extraItems == null) return null;
        // Linear scan where the first match wins, so a second header added for the same index is
        // never drawn.
        for(int i=0; i<extraItems.size(); i++)
        {
            TextLabel subItem = (TextLabel)extraItems.elementAt(i);
            if(subItem.itemIndex == index)
                return subItem;
        }
        return null;
    }


}
