package unnamed;

import findMe.FindMe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Picks a folder on the phone's file system; "upload here" copies the files ticked in the
 * FileBrowser into it and goes back to the browser.
 */
public final class FolderPicker extends FileBrowser
{
  private FileBrowser browser;

  public FolderPicker()
  {
    removeCommand(uploadSelectedCommand);
  }

  public final void setCallback(FileCommands fu)
  {
    browser = (FileBrowser) fu;
  }

  public final void setPath(String path)
  {
    currentPath = path;
  }

  public final void commandAction(Command c, Displayable d)
  {
    if (c == uploadHereCommand)
    {
      try
      {
        // nothing is copied onto itself, nor onto the list of roots, which is no folder
        for (int i = 0; i < browser.selected.size() && !currentPath.equals("/") && !currentPath.equals(browser.currentPath); i++)
        {
          String name = (String) browser.selected.elementAt(i);
          FileConnection from = (FileConnection) Connector.open("file://localhost/" + browser.currentPath + name, Connector.READ);
          FileConnection to = (FileConnection) Connector.open("file://localhost/" + currentPath + name);
          if (to.exists()) to.truncate(0); else to.create();
          InputStream in = from.openInputStream();
          OutputStream out = to.openOutputStream();
          byte[] buffer = new byte[1024];
          for (int n = in.read(buffer); n > 0; n = in.read(buffer)) out.write(buffer, 0, n);
          out.close();
          in.close();
          to.close();
          from.close();
        }
      }
      catch (IOException e)
      {
        FindMe.getInstance().log("udrive upload: " + e);
      }
      c = backCommand;
    }
    super.commandAction(c, d);
  }
}
