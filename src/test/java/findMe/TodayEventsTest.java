package findMe;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

import syncserver.SyncServer;
import unnamed.DataStore;
import unnamed.ListScreen2;

/** "today's events" against the sync server stand-in seeded with stubs/syncserver/seed.txt. */
public class TodayEventsTest
{
    @Test
    public void todaysEventsShowAndASecondOpenShowsThemWithoutARequest() throws Exception
    {
        SyncServer server = server(true);
        FindMe app = registeredPhone();
        Phone.select("today's events");
        assertShowsTodaysEvents();

        app.commandAction(app.backCommand, Phone.current());
        server.stop();
        Phone.select("today's events");
        assertShowsTodaysEvents();
    }

    /** The seed's events for every date ("*"), the public one and the one for all users, not that of 2001-01-01. */
    static void assertShowsTodaysEvents() throws Exception
    {
        String page = page();
        assertTrue(page, page.indexOf("|open air concert|jazz in the park|park cafe|18:00 - 21:00|") >= 0);
        assertTrue(page, page.indexOf("|walkers meet-up|bring good shoes|the old gate|10:00 - 12:00| Anna |") >= 0);
        assertTrue(page, page.indexOf("new year walk") < 0);
    }

    /** A sync server stand-in with the example seed, as the phone's HTTP proxy; knows the phone's user if asked. */
    static SyncServer server(boolean knowsUser) throws Exception
    {
        SyncServer server = SyncServer.start(0, "stubs/syncserver/seed.txt");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port);
        if(knowsUser)
        {
            SyncServer.User u = new SyncServer.User();
            u.id = 42;
            u.pass = 4242;
            u.nickname = "tester";
            server.users.put(u.id, u);
        }
        return server;
    }

    /** Starts the phone, stores user 42 with sync password 4242, declines the welcome popup and starts again. */
    static FindMe registeredPhone() throws Exception
    {
        final FindMe first = Phone.start();
        Phone.popup();
        DataStore.writeProfileValue("id", "42".getBytes());
        DataStore.writeProfileValue("syncPass", "4242".getBytes());
        DataStore.writeProfileValue("nickname", "tester".getBytes());
        Phone.answer(false);
        Phone.waitFor("the app to close", new Phone.Condition() { public boolean holds() { return MIDletBridge.getMIDletContext(first) == null; } });
        return Phone.start();
    }

    /** Waits for the events page and returns its texts as "|title|details|...|". */
    static String page() throws Exception
    {
        Phone.waitFor("the events page", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof ListScreen2; } });
        Vector items = (Vector)field(Phone.current(), "items");
        String page = "|";
        for(int i = 0; i < items.size(); i++)
            page += field(items.elementAt(i), "text") + "|";
        return page;
    }

    static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
