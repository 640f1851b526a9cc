package findMe;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.BluetoothServer;
import unnamed.SelectableCanvas;

/**
 * A phone without Bluetooth (this JVM has no BlueCove stack): turning on people nearby says so and starts no server.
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
        Thread.sleep(500);
        for(Thread t : Thread.getAllStackTraces().keySet())
            assertFalse("a Bluetooth server runs", t instanceof BluetoothServer);
        app.showLog();
        Phone.waitFor("the log", new Phone.Condition() { public boolean holds() { return Phone.current() != app.mainList; } });
        SelectableCanvas log = (SelectableCanvas)Phone.current();
        for(int i = 0; i < log.size(); i++)
            assertFalse(log.getString(i), log.getString(i).startsWith("SERVER"));
        app.getDisplay().setCurrent(app.mainList);
        Phone.waitFor("the main list", new Phone.Condition() { public boolean holds() { return Phone.current() == app.mainList; } });
        Phone.select("people nearby");
        assertEquals("turn on Bluetooth to see the people nearby?", Phone.popupText());
    }
}
