package findMe;

import static org.junit.Assert.*;

import findMe.task.TaskScreen;

import org.junit.Test;

import syncserver.SyncServer;

public class TodayEventsErrorTest
{
    @Test
    public void aRefusedRequestEndsOnTheMainListWithThePopup() throws Exception
    {
        SyncServer server = Phone.server("stubs/syncserver/seed.txt");
        final FindMe app = Phone.registered(42, "tester");
        final TaskScreen busy;
        // The stand-in answers under its own lock: holding it keeps the busy screen up to be looked at.
        synchronized(server)
        {
            Phone.select("today's events");
            Phone.waitFor("the busy screen", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof TaskScreen; } });
            busy = (TaskScreen)Phone.current();
        }
        assertEquals("unable to connect to citylink server, please check your internet configuration.",
            Phone.field(Phone.popup(), "message"));
        // MicroEmulator ignores setCurrent(null), which on a phone sends the app to the background.
        Phone.waitFor("the task to end on the main list", new Phone.Condition() { public boolean holds() { return busy.successScreen == app.mainList; } });
        assertSame(app.mainList, Phone.current());
        assertEquals(0, app.todaysEvents.size());
    }
}
