/*
 * Shows a checkable list of file-system entries and lets the user walk folders, tick files and
 * hand the ticked names to a FolderPicker. loadEntries rebuilds the items from currentPath: at "/"
 * it lists the registry roots, otherwise the listing of a FileConnection opened for that path,
 * which stays open until the next load or until the fallback command path. commandAction maps
 * select to ticking a file or entering a folder, and up to trimming currentPath to its parent. The
 * upload command collects the checked titles into selected and shows a picker that uses this
 * browser as its callback. paint draws a header, the visible slice of items and the scroll bar.
 */
package unnamed;

import findMe.FindMe;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FileBrowser extends SelectableCanvas implements
        FileCommands
{
  /**
   * Connection of the folder last listed; it is closed before the next one opens and on the
   * fallback command path.
   */
  private FileConnection connection = null;

  /**
   * A currentPath equal to this is listed from FileSystemRegistry roots instead of through a file
   * connection.
   */
  private String rootPath = "/";

  public String currentPath = "/";

  private FolderPicker picker;

  /** 2 draws the browser as a framed box inside the screen */
  public int mode;

  /**
   * Titles of checked items in list order, replaced by a new Vector on each upload command.
   */
  public Vector selected;

  public FileBrowser()
  {
    rootPath = "/";
    items = new Vector();
    actionCommand = new Command("select", Command.OK, 1);
    addCommand(actionCommand);
    addCommand(upCommand);
    addCommand(backCommand);
    addCommand(uploadSelectedCommand);
    itemSpacing = 3;
    // Lists the roots right away, since currentPath starts at "/".
    loadEntries();
  }

  public final void paint(Graphics g)
  {
    try
    {
      int x = 0;
      int currentY = 0;
      int width = getWidth();
      int height = getHeight();

      // Mode 2 insets the box 10 pixels on each side, starts it 30 pixels down and takes 50 off
      // the height: on a 240x320 screen the box is 220x270 at (10,30).
      if (mode == 2)
      {
        x = 10;
        currentY = 30;
        width = getWidth() - 20;
        height = getHeight() - 50;
      }

      // Selects the first item when nothing is selected, as happens after loadEntries sets -1.
      if (selectedIndex < 0 && items.size() > 0)
      {
        selectedIndex = 0;
      }

      // The background is grey instead of white while a popup is showing.
      if (popup != null)
      {
        g.setColor(220, 220, 220);
      }
      else
      {
        g.setColor(255, 255, 255);
      }

      g.fillRect(x, currentY, width, height);
      g.setColor(0, 0, 0);

      if (mode == 2)
      {
        g.drawRect(x - 1, currentY - 1, width + 2, height + 2);
      }

      currentY += 2;

      if (mode == 2)
      {
        g.setClip(x, currentY, width, height);

        paintHeaderBackground(g);

        currentY += 2;
        g.setColor(0, 0, 0);
        g.drawString("my phone drive", x, currentY, Graphics.TOP | Graphics.LEFT);
      }
      else if (FindMe.getInstance().logoSmall != null)
      {
        g.setClip(x, currentY, width, height);

        paintHeaderBackground(g);

        g.drawImage(logo != null ? logo
                : FindMe.getInstance().logoSmall, 1, 1,
                Graphics.TOP | Graphics.LEFT);

        if (headerImage != null)
        {
          g.drawImage(headerImage, width - 1, 1, Graphics.TOP | Graphics.RIGHT);
        }

        g.setColor(0, 0, 0);
        g.drawLine(0, FindMe.getInstance().logoSmall.getHeight() + 2, width,
                FindMe.getInstance().logoSmall.getHeight() + 2);

        // Moves below the header by the taller of the header image and the small logo, plus 5; a
        // 20-pixel logo with no image adds 25.
        currentY +=
                (headerImage != null ? Math.max(headerImage.getHeight(),
                        FindMe.getInstance().logoSmall.getHeight())
                        : FindMe.getInstance().logoSmall.getHeight()) + 5;
      }

      if (mode == 2)
      {
        currentY += 23;
        // Mode 2 fixes topOffset at 25, while its items start at y 57 (30 + 2 + 2 + 23).
        topOffset = 25;
      }
      else
      {
        topOffset = currentY;
      }

      int itemWidth = width - (scrollBarWidth + 2);

      scrollStartIndex = 0;

      // Moving down: sums item heights from the first visible item through the selected one, and
      // if the bottom passes height the window scrolls by one; a bottom at 330 on a 320 height
      // moves firstVisibleIndex from 0 to 1.
      if (previousIndex < selectedIndex)
      {
        int bottomY = currentY;

        for (int i = firstVisibleIndex; i <= selectedIndex; i++)
        {
          BaseItem item = (BaseItem) items.elementAt(i);

          bottomY += item
                  .measure(
                          i == selectedIndex ? selectedFont
                                  : normalFont,
                          itemWidth, i == selectedIndex);

          bottomY += itemSpacing;
        }

        scrollStartIndex =
                bottomY > height ? firstVisibleIndex + 1
                        : firstVisibleIndex;
      }
      else
      {
        // Moving up above the first visible item scrolls back by one, not below 0; otherwise the
        // window stays where it is.
        scrollStartIndex =
                previousIndex > selectedIndex
                        && selectedIndex < firstVisibleIndex ? Math.max(0,
                firstVisibleIndex - 1) : firstVisibleIndex;
      }

      firstVisibleIndex = scrollStartIndex;

      // Keeps the selection inside the window by moving it down to the first visible item.
      if (scrollStartIndex > selectedIndex)
      {
        previousIndex = selectedIndex = scrollStartIndex;
      }

      // Items are drawn unless listStyle is 1; both branches paint the same way.
      if (listStyle != 1)
      {
        if (listStyle == 2)
        {
          for (int i2 = scrollStartIndex; i2 < items.size(); i2++)
          {
            // The highlighted flag is set only around the selected item's paint and measure calls
            // and is reset right after.
            if (selectedIndex == i2)
            {
              ((BaseItem) items.elementAt(i2)).highlighted = true;
              // The clip limits each item to the item width and the remaining height; heights are
              // measured with the graphics' current font.
              g.setClip(x, currentY, itemWidth, height - currentY);
              ((BaseItem) items.elementAt(i2)).paint(g);
              currentY +=
                      (((BaseItem) items.elementAt(i2)).measure(g.getFont(),
                              itemWidth, true) + itemSpacing);
              ((BaseItem) items.elementAt(i2)).highlighted = false;
            }
            else
            {
              g.setClip(x, currentY, itemWidth, height - currentY);
              ((BaseItem) items.elementAt(i2)).paint(g);
              currentY +=
                      (((BaseItem) items.elementAt(i2)).measure(g.getFont(),
                              itemWidth, false) + itemSpacing);
            }

            // Stops after the first item whose bottom passes the screen height.
            if (currentY > getHeight())
            {
              break;
            }
          }
        }
        else
        {
          for (int i1 = scrollStartIndex; i1 < items.size(); i1++)
          {
            if (selectedIndex == i1)
            {
              ((BaseItem) items.elementAt(i1)).highlighted = true;
              g.setClip(x, currentY, itemWidth, height - currentY);
              ((BaseItem) items.elementAt(i1)).paint(g);
              currentY +=
                      (((BaseItem) items.elementAt(i1)).measure(g.getFont(),
                              itemWidth, true) + itemSpacing);
              ((BaseItem) items.elementAt(i1)).highlighted = false;
            }
            else
            {
              g.setClip(x, currentY, itemWidth, height - currentY);
              ((BaseItem) items.elementAt(i1)).paint(g);
              currentY +=
                      (((BaseItem) items.elementAt(i1)).measure(g.getFont(),
                              itemWidth, false) + itemSpacing);
            }

            if (currentY > getHeight())
            {
              break;
            }
          }
        }
      }

      if (popup != null)
      {
        g.setClip(x, 30, itemWidth + scrollBarWidth + 2, getHeight());

        popup.paint(g);
      }

      if (mode == 2)
      {
        g.setClip(x, 30, itemWidth + scrollBarWidth + 2, height);
      }
      else
      {
        g.setClip(0, 0, getWidth(), getHeight());
      }

      // The scroll bar is painted last, after the clip is reset, so it sits over the items.
      paintScrollBar(g);
    }
    catch (Exception e1)
    {
      // painting errors are ignored
    }
  }

  /**
   * Returns -1 without adding anything; entries come only from loadEntries.
   */
  public final int append(String text, Image image)
  {
    return -1;

  }

  public void commandAction(Command c, Displayable d)
  {
    // While a popup is open, every command goes to the superclass handler.
    if (popup != null)
    {
      super.commandAction(c, d);
      return;
    }
    if (c == actionCommand)
    {
      if (items.size() == 0)
      {
        return;
      }
      // Titles ending in '/' are folders and are entered; any other title only toggles its tick.
      if (((CheckItem) items.elementAt(selectedIndex)).title
              .charAt(((CheckItem) items.elementAt(selectedIndex)).title
                      .length() - 1) != '/')
      {
        ((CheckItem) items.elementAt(selectedIndex))
                .toggleChecked();
      }
      else
      {
        // At the root the title replaces the path; deeper down it is appended, so "root1/" plus
        // "photos/" gives "root1/photos/".
        currentPath =
                currentPath.equals(rootPath) ? ((CheckItem) items
                        .elementAt(selectedIndex)).title
                        : currentPath
                        + ((CheckItem) items.elementAt(selectedIndex)).title;
        loadEntries();
      }

      repaint();

      return;
    }

    if (c == upCommand)
    {
      // Searching from length - 2 skips the trailing '/', so "root1/photos/" cuts back to
      // "root1/", while "root1/" has no earlier '/' and returns to rootPath.
      if (currentPath.lastIndexOf('/', currentPath.length() - 2) == -1)
      {
        currentPath = rootPath;
      }
      else if (!currentPath.equals(rootPath))
      {
        currentPath =
                currentPath.substring(0, currentPath.lastIndexOf('/',
                        currentPath.length() - 2) + 1);
      }

      if (currentPath.lastIndexOf('/') == -1)
      {
        currentPath = rootPath;
      }

      loadEntries();
      repaint();

      return;
    }

    if (c == uploadSelectedCommand)
    {
      // Titles are bare names relative to currentPath, collected before the picker opens.
      selected = new Vector();

      for (int i = 0; i < items.size(); i++)
      {
        if (((CheckItem) items.elementAt(i)).checked)
        {
          selected.addElement(((CheckItem) items.elementAt(i)).title);
        }
      }

      // A new picker is built for each upload, in mode 2; it handles its own commands and calls
      // back into this browser.
      picker = new FolderPicker();
      picker.mode = 2;
      picker.setCommandListener(picker);
      picker.addCommand(uploadHereCommand);
      picker.setCallback(this);
      picker.addCommand(backCommand);
      picker.parentScreen = this;

      FindMe.getInstance().getDisplay().setCurrent(picker);

      return;
    }

    if (c == downloadHereCommand)
    {
      // Hands the folder being shown to the picker, then reloads the list.
      picker.setPath(currentPath);
      loadEntries();
      repaint();

      return;
    }

    // Any other command, such as back, closes the open folder connection and passes FindMe's back
    // command on.
    try
    {
      if (connection != null)
      {
        connection.close();
      }
    }
    catch (IOException ex2)
    {
      ex2.printStackTrace();
    }

    FindMe.getInstance().commandAction(FindMe.getInstance().backCommand, d);
  }

  /**
   * Clears the list, the selection and the scrolling. Only paths ending in '/' are listed, and on an
   * IOException the list stays empty.
   */
  private void loadEntries()
  {
    items.removeAllElements();
    selectedIndex = -1;
    previousIndex = firstVisibleIndex = 0;

    // A path not ending in '/' leaves the list empty.
    if (currentPath.charAt(currentPath.length() - 1) == '/')
    {
      Enumeration contents = null;

      if (currentPath.equals(rootPath))
      {
        contents = FileSystemRegistry.listRoots();
      }
      else
      {
        try
        {
          // Closes the previous folder's connection before opening the next one.
          if (connection != null)
          {
            connection.close();
          }

          connection =
                  (FileConnection) Connector.open("file://localhost/" +
                          currentPath);
          contents = connection.list();
        }
        catch (IOException e1)
        {
          FindMe.getInstance().log("udrive cd: " + e1);
        }
      }

      if (contents != null)
      {
        while (contents.hasMoreElements())
        {
          CheckItem item =
                  new CheckItem((String) contents.nextElement());

          item.parent = this;

          items.addElement(item);
        }
      }
    }
  }

  public void setCallback(FileCommands fu)
  {
    // Replaces the picker that downloadHereCommand updates; the cast throws ClassCastException for
    // a FileCommands that is not a FolderPicker.
    picker = (FolderPicker) fu;
  }
}
