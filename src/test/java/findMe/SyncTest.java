/*
 * Starts one test sync server, seeded from stubs/syncserver/seed.txt, and one phone registered as
 * user 42 for the whole class, with user 43 a friend of 42 in both directions. "synchronize" and
 * "my status" are then run against it. The tests share the static server and app, so stored
 * contacts, status and the user's password carry from one test to the next. The wrong-password
 * test puts the password back in finally.
 */
package findMe;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import syncserver.SyncServer;
import unnamed.DataStore;
import unnamed.FormScreen;
import unnamed.StoredItem;

/** "synchronize" and "my status" against the sync server stand-in seeded with stubs/syncserver/seed.txt. */
public class SyncTest
{
    /**
     * Shared by every test in the class; JUnit fixes no order among them.
     */
    static SyncServer server;
    static FindMe app;

    @BeforeClass
    public static void registeredPhone() throws Exception
    {
        server = Phone.server("stubs/syncserver/seed.txt");
        app = registeredPhone(server);
    }

    /** Users 42 ("tester", the phone's) and 43 ("bob", a contact of 42) on the server; the phone started as 42. */
    static FindMe registeredPhone(SyncServer server) throws Exception
    {
        user(server, 42, "tester");
        user(server, 43, "bob");
        // Friendship is added on both users, so each lists the other.
        server.users.get(new Long(42)).friends.add(new Long(43));
        server.users.get(new Long(43)).friends.add(new Long(42));
        // Phone.registered stores the sync password 42 * 101 = 4242, which matches the pass set by
        // Phone.user.
        return Phone.registered(42, "tester");
    }

    static SyncServer.User user(SyncServer server, long id, String nickname)
    {
        SyncServer.User u = Phone.user(server, id, nickname);
        // The upper-case name lets the test see that the server's profile reached the phone
        // ("TESTER").
        u.name = nickname.toUpperCase();
        u.version = 3;
        return u;
    }

    /** Runs "synchronize" from the main list and returns the popup it ends with. */
    static String synchronize() throws Exception
    {
        Phone.select("synchronize");
        return Phone.popupText();
    }

    @Test
    public void synchronizeStoresContactsMyProfileGroupsAndPlaces() throws Exception
    {
        // The first sync reports what it stored: one contact, two groups and three places from the
        // seed.
        assertEquals("1 contacts added, status succesfully updated, 2 groups added, 3 places added", synchronize());
        Phone.answer(true);
        assertEquals("bob", app.getStorageFriend(43).nickname);
        assertEquals("TESTER", new String(DataStore.readProfileValue("name")));
        assertEquals(2, DataStore.loadGroups().length);
        assertEquals(3, DataStore.loadPlaces().size());
        assertEquals("market hall", ((StoredItem)DataStore.loadPlaces().elementAt(1)).title);

        // A second sync reports only the status, and the unchanged counts show nothing was stored
        // twice.
        assertEquals("status succesfully updated", synchronize());
        Phone.answer(true);
        assertEquals(1, app.getStorageFriends().size());
        assertEquals(2, DataStore.loadGroups().length);
        assertEquals(3, DataStore.loadPlaces().size());
    }

    @Test
    public void mySetStatusIsWhatTheServerHolds() throws Exception
    {
        Phone.select("my status");
        Phone.waitFor("the status form", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof FormScreen; } });
        Phone.fill("status", "at the market");
        // A new Command with this label is sent straight to the app's listener rather than picked
        // from the form.
        app.commandAction(new Command("set status", Command.SCREEN, 1), Phone.current());
        assertEquals("status succesfully updated", Phone.popupText());
        // The popup shows over the status form, which stays current until it is answered.
        assertTrue(Phone.current() instanceof FormScreen);
        assertEquals("at the market", server.users.get(new Long(42)).status);
        assertEquals("at the market", app.status);
        Phone.answer(true);
        app.commandAction(app.backCommand, Phone.current());
        Phone.waitFor("the main list", new Phone.Condition() { public boolean holds() { return Phone.current() == app.mainList; } });
    }

    @Test
    public void aWrongSyncPasswordShowsUnableToConnect() throws Exception
    {
        // Any value other than 4242 fails the phone's login; 1 is used here.
        server.users.get(new Long(42)).pass = 1;
        try
        {
            assertEquals("unable to connect to wayfind server, please check your internet configuration.", synchronize());
            Phone.answer(true);
        }
        finally
        {
            // Restores 42 * 101 so later tests in the class can still connect.
            server.users.get(new Long(42)).pass = 4242;
        }
    }
}
