/*
 * Background task that fetches today's events from the sync server and turns them into a page
 * screen. send() POSTs an identity header plus the registered event sync's data and lets
 * EventSync.load parse the reply. It stores the resulting vector as the shared todaysEvents and
 * builds the page from it. An IOException or StorageException instead returns the display to the
 * main list with a popup. Either way, it ends by pointing the task screen's successScreen at the
 * page if one was built, and at the main list otherwise.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;
import findMe.task.TaskScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final public class TodayEventsTask implements BackgroundTask {

  public PageScreen eventsScreen;
  public TaskScreen taskScreen;

  public TodayEventsTask(TaskScreen taskScreen) {
    this.taskScreen = taskScreen;
  }

  public void send() {
    EventSync eventSync = (EventSync)DataSourceRegistry.forName("today's events");
    HttpConnection hc = null;
    OutputStream os = null;
    InputStream is = null;
    try {
      eventSync.reset();
      byte[] data = eventSync.data;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      // Request layout: the own profile's createdAt as a long, the stored sync password parsed
      // from text into a long, the language as an int, then the raw event sync bytes.
      dos.writeLong(FindMe.getInstance().getMe().createdAt);
      dos.writeLong(Long.parseLong(new String(DataStore.readProfileValue("syncPass"))));
      dos.writeInt(FindMe.getInstance().LANGUAGE);
      dos.write(data);

      dos.close();
      baos.close();

      byte[] allData = baos.toByteArray();

      if(allData != null) {
        hc = (HttpConnection) Connector.open("http://www.citylink.example/SyncServer/sync");

        hc.setRequestMethod(HttpConnection.POST);
        os = hc.openOutputStream();
        os.write(allData);
        os.flush();
        os.close();

        is = hc.openInputStream();
        eventSync.load(is);
        is.close();
        hc.close();
      }

      Vector events = eventSync.events;
      // load leaves events null when the reply is not one of kind 18.
      if(events == null) throw new IOException("no events in the reply");

      synchronized(FindMe.getInstance().todaysEvents) {
        FindMe.getInstance().todaysEvents = events;
      }

      eventsScreen = new PageScreen();
      eventsScreen.setCommandListener(FindMe.getInstance());
      eventsScreen.addCommand(FindMe.getInstance().backCommand);
      this.eventsScreen.backDisplayable = FindMe.getInstance().mainList;
      this.eventsScreen.customLogo = FindMe.getInstance().logoHistory;

      Vector splitVec = null;
      // Each event is a ';'-separated string; only events with exactly six fields are shown, with
      // field 0 as a heading and fields 1 to 5 as text blocks. For example,
      // "09:00;Concert;Hall;10;12;Note" gives the heading "09:00" and the blocks "Concert",
      // "Hall", "10 - 12" and "Note".
      for (int i = 0; i < events.size(); i++) {
        splitVec = Utils.split((String)events.elementAt(i), ";");
        if (splitVec.size() == 6) {
          // Start
          HeadingBlock label = new HeadingBlock();
          label.text = (String) splitVec.elementAt(0);
          eventsScreen.addItem(label);
          // Labels
          for (int j=1; j < 6; j++)
          {
            TextBlock block = new TextBlock();
            block.text = ((String) splitVec.elementAt(j));
            // field 3 is shown together with field 4
            if(j == 3) {
              block.text += " - " + ((String) splitVec.elementAt(j + 1));
            }
            // skip field 4 and empty fields
            if((j != 4) && ((String) splitVec.elementAt(j) != null) &&
              (((String) splitVec.elementAt(j)).length() > 1)) {
              eventsScreen.addItem(block);
            }
          }
        }
      }
      // A nonempty vector whose events all lack six fields leaves the page empty, with no
      // placeholder.
      if(events.size() == 0) {
        TextBlock noEventsBlock = new TextBlock();
        noEventsBlock.text = "no events today";
        eventsScreen.addItem(noEventsBlock);
      }
    } catch (final IOException ex) {
      FindMe.getInstance().getDisplay().setCurrent(FindMe.getInstance().mainList);
      FindMe.getInstance().eventOccured(new PopupElement("unable to connect to citylink server, " +
        "please check your internet configuration.", true));
    } catch(StorageException ex) {
      FindMe.getInstance().getDisplay().setCurrent(FindMe.getInstance().mainList);
      FindMe.getInstance().eventOccured(new PopupElement("unable to connect to citylink server, " +
        "please check your internet configuration.", true));
    } finally {
      try {
        if(os != null) os.close();
        if(is != null) is.close();
        if(hc != null) hc.close();
      } catch (IOException ex) {
      }
    }

    // eventsScreen is assigned only after the events are stored, so an earlier failure falls back
    // to the main list here.
    if(this.eventsScreen != null) {
      this.taskScreen.successScreen = this.eventsScreen;
    }
    else {
      this.taskScreen.successScreen = FindMe.getInstance().mainList;
    }
  }

  public boolean isReady() {
    return true;
  }
}
