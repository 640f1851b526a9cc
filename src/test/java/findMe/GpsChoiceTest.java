/*
 * Checks how "where am I" obtains a position depending on the stored profile value "gpsMethod":
 * the URL of a receiver sending NMEA over TCP, a receiver that never accepts the connection, or
 * "off". One server and one registered phone are shared by all tests through static fields, and
 * WhereAmITest's helpers are pointed at the same app. JUnit fixes no test order, so each test sets
 * gpsMethod itself, the first through the profile form and the others directly in DataStore.
 */
package findMe;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import gpsreceiver.GpsReceiver;
import syncserver.SyncServer;
import unnamed.DataStore;
import unnamed.FormScreen;
import unnamed.GpsLocation;

/** "where am I" with the GPS the user chose ("gpsMethod"): a receiver sending NMEA, or none ("off"). */
public class GpsChoiceTest
{
    static SyncServer server;
    static FindMe app;

    @BeforeClass
    public static void registeredPhone() throws Exception
    {
        server = Phone.seededServer();
        app = Phone.registered(42, "tester");
        // WhereAmITest's static helpers work on its own app field, so it must name this phone
        // before they are called.
        WhereAmITest.app = app;
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    @Test
    public void aReceiverSendingNmeaGivesThePositionAndTimeAndThePlacePage() throws Exception
    {
        // the receiver stand-in on TCP: the park cafe of the seed on 2009-03-23 12:35:19 UTC
        ServerSocket free = new ServerSocket(0);
        // Port 0 yields a free port; the socket is closed again so the receiver thread can bind
        // that port itself.
        final int port = free.getLocalPort();
        free.close();
        Thread receiver = new Thread()
        {
            public void run()
            {
                try
                {
                    GpsReceiver.main(new String[]{"stubs/gpsreceiver/park-cafe.nmea", "" + port});
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        // As a daemon the receiver thread does not keep the JVM running after the tests end.
        receiver.setDaemon(true);
        receiver.start();
        // chosen on the profile form
        WhereAmITest.show(app.mainList);
        Phone.select("my profile");
        Phone.waitFor("the profile form", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof FormScreen; } });
        Phone.fill("gpsMethod", "socket://127.0.0.1:" + port);
        // The array holds name and value pairs, so the loop steps by two; the whole form is filled
        // before register is sent.
        String[] fields = {"name", "Tess", "surname", "Tester", "phoneNumber", "+4930123456", "email", "tess@example.org", "password", "secret"};
        for(int i = 0; i < fields.length; i += 2)
            Phone.fill(fields[i], fields[i + 1]);
        app.commandAction(app.get_register(), Phone.current());
        // Confirms the popup that follows register.
        Phone.answer(true);
        // The profile keeps the value as bytes, read back here as a string.
        assertEquals("socket://127.0.0.1:" + port, new String(DataStore.readProfileValue("gpsMethod")));

        // a JSR-179 fix elsewhere must not be used
        WhereAmITest.whereAmI("48.1173 11.5167");
        assertEquals("|park cafe|[place image]|terrace with a view of the pond|", WhereAmITest.text(WhereAmITest.page()));
        GpsLocation fix = (GpsLocation)app.curLocation;
        assertEquals(52.53, fix.position.latitude, 1e-5);
        assertEquals(13.39, fix.position.longitude, 1e-5);
        // The fix time is in milliseconds since the epoch, taken from the NMEA sentence rather
        // than the clock.
        assertEquals(1237811719000L, fix.timestamp);

        // the lookup closed the receiver, and its watchdog ended with it
        Phone.waitFor("the GPS watchdog to end", new Phone.Condition() { public boolean holds() {
            // Ten spare slots allow for threads started between activeCount and enumerate;
            // enumerate returns how many it copied, and the loop walks those from the last.
            Thread[] threads = new Thread[Thread.activeCount() + 10];
            for(int i = Thread.enumerate(threads) - 1; i >= 0; i--)
                if(threads[i] instanceof unnamed.WatchdogThread) return false;
            return true;
        } });
    }

    @Test
    public void aReceiverThatDoesNotAnswerShowsUnknownLocationAfterTheConnectionTimeOut() throws Exception
    {
        // a listener whose queue is full: a further connection attempt gets no answer
        ServerSocket silent = new ServerSocket(0, 1);
        // Both connections stay open until the end, keeping the backlog of one full while the app
        // tries to connect.
        Socket[] queued = {new Socket("127.0.0.1", silent.getLocalPort()), new Socket("127.0.0.1", silent.getLocalPort())};
        DataStore.writeProfileValue("gpsMethod", ("socket://127.0.0.1:" + silent.getLocalPort()).getBytes());
        long start = System.currentTimeMillis();
        WhereAmITest.whereAmI("52.530000 13.390000");
        assertEquals("|unknown location|Unable to determin position. Make sure your GPS settings are correct and this application is allowed to connect to the GPS device.|",
            WhereAmITest.text(WhereAmITest.page()));
        // The page must appear within 20 seconds, so the app's attempt has to give up on a timeout
        // instead of waiting forever.
        assertTrue(System.currentTimeMillis() - start < 20000);
        queued[0].close();
        queued[1].close();
        silent.close();
    }

    @Test
    public void offUsesNoGps() throws Exception
    {
        DataStore.writeProfileValue("gpsMethod", "off".getBytes());
        WhereAmITest.whereAmI("52.530000 13.390000");
        assertEquals("|unknown location|Unable to determin position. Make sure your GPS settings are correct and this application is allowed to connect to the GPS device.|",
            WhereAmITest.text(WhereAmITest.page()));
        // With "off" no location is set at all, not even an empty one.
        assertNull(app.curLocation);
    }
}
