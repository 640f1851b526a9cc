package findMe;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import syncserver.SyncServer;
import unnamed.PageScreen;

/** "today's events" against the sync server stand-in seeded with stubs/syncserver/seed.txt. */
public class TodayEventsTest
{
    @Test
    public void todaysEventsShowAndASecondOpenShowsThemWithoutARequest() throws Exception
    {
        SyncServer server = Phone.seededServer();
        FindMe app = Phone.registered(42, "tester");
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

    /** Waits for the events page and returns its texts as "|title|details|...|". */
    static String page() throws Exception
    {
        Phone.waitFor("the events page", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof PageScreen; } });
        Vector items = (Vector)Phone.field(Phone.current(), "items");
        String page = "|";
        for(int i = 0; i < items.size(); i++)
            page += Phone.field(items.elementAt(i), "text") + "|";
        return page;
    }
}
