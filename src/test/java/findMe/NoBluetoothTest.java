/*
 * Drives FindMe headless through "people nearby" on a JVM without a Bluetooth stack and checks the
 * two popups, that getServerUrl stays null, that no BluetoothServer thread is alive and that no
 * log row starts with "SERVER". It then logs 40 more lines, reopens the log as a new ListScreen
 * and presses DOWN twenty times, repainting into an off-screen image after each press and sampling
 * the pixel where the highlighted row should begin. Last, it returns to the main list and expects
 * the same first question again.
 */
package findMe;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import screens.ListScreen;
import unnamed.BaseItem;
import unnamed.BluetoothServer;
import unnamed.SelectableCanvas;

/**
 * A phone without Bluetooth (this JVM has no BlueCove stack): turning on people nearby says so and starts no server;
 * its log list scrolls under the header.
 */
public class NoBluetoothTest
{
    @Test
    public void withoutBluetoothThePopupSaysSoAndNoServerRuns() throws Exception
    {
        final FindMe app = PeerPhone.start("alice", 1001);
        Phone.select("people nearby");
        assertEquals("turn on Bluetooth to see the people nearby?", Phone.popupText());
        Phone.answer(true);
        assertEquals("Bluetooth is not available on this phone, people nearby are not shown.", Phone.popupText());
        Phone.answer(true);
        assertNull(app.getServerUrl());
        // Gives a server thread time to start, if one was going to, before the thread scan runs.
        Thread.sleep(500);
        for(Thread t : Thread.getAllStackTraces().keySet())
            assertFalse("a Bluetooth server runs", t instanceof BluetoothServer);
        app.showLog();
        // showLog may switch screens later, so this waits until something other than the main list
        // is current.
        Phone.waitFor("the log", new Phone.Condition() { public boolean holds() { return Phone.current() != app.mainList; } });
        SelectableCanvas log = (SelectableCanvas)Phone.current();
        for(int i = 0; i < log.size(); i++)
            assertFalse(log.getString(i), log.getString(i).startsWith("SERVER"));

        // A log taller than the screen: down moves the highlight over rows drawn from right under the header.
        for(int i = 0; i < 40; i++) app.log("line " + i);
        app.showLog();
        // Copied to a final local so the anonymous Condition can wait for a ListScreen other than
        // the short log.
        final Object shortLog = log;
        Phone.waitFor("the long log", new Phone.Condition() { public boolean holds() { return Phone.current() != shortLog && Phone.current() instanceof ListScreen; } });
        ListScreen longLog = (ListScreen)Phone.current();
        Image image = Image.createImage(longLog.getWidth(), longLog.getHeight());
        int[] rgb = new int[1];
        for(int press = 1; press <= 20; press++)
        {
            longLog.keyPressed(longLog.getKeyCode(Canvas.DOWN));
            longLog.paint(image.getGraphics());
            // The highlight's top is topOffset plus each row above it from firstVisibleIndex,
            // measured unselected plus itemSpacing: topOffset 20, rows of 14, spacing 2, first 3,
            // selected 5 gives 20 + 16 + 16 = 52.
            int top = longLog.topOffset;
            for(int i = longLog.firstVisibleIndex; i < longLog.selectedIndex; i++)
                top += ((BaseItem)longLog.items.elementAt(i)).measure(SelectableCanvas.normalFont, 0, false) + longLog.itemSpacing;
            image.getRGB(rgb, 0, 1, 1, top, 1, 1);
            // The alpha byte is masked off so only the highlight colour 0x141414 is compared.
            assertEquals("the highlight's top after " + press + " presses", 0x141414, rgb[0] & 0xFFFFFF);
            // The selected row is measured with the selected font and flag, and must end within
            // the screen height.
            assertTrue(top + ((BaseItem)longLog.items.elementAt(longLog.selectedIndex)).measure(SelectableCanvas.selectedFont, 0, true) <= longLog.getHeight());
        }
        assertTrue("the list scrolled", longLog.firstVisibleIndex > 0);
        app.getDisplay().setCurrent(app.mainList);
        Phone.waitFor("the main list", new Phone.Condition() { public boolean holds() { return Phone.current() == app.mainList; } });
        // Refusing Bluetooth is not remembered: a second visit asks the same question.
        Phone.select("people nearby");
        assertEquals("turn on Bluetooth to see the people nearby?", Phone.popupText());
    }
}
