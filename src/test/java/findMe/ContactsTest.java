/*
 * Drives the contacts screens end to end: a sync server gets users 42 and 7, the phone registers
 * as 42, and contacts 7 and 8 are saved locally, then list, card, profile refresh, removal and
 * synchronize are walked through Phone's select and answer helpers. After each step the app's
 * memory (getStorageFriend), DataStore and the server are checked. The steps depend on their
 * order: contact 7 is refreshed before it is removed, and its removal is stored before synchronize
 * sends it.
 */
package findMe;

import static org.junit.Assert.*;

import org.junit.Test;

import screens.ListScreen;
import syncserver.SyncServer;
import unnamed.DataStore;
import unnamed.FriendCard;

/** The contacts list, a contact's card, refreshing and removing a contact, against the sync server stand-in. */
public class ContactsTest
{
    @Test
    public void listCardRefreshAndRemove() throws Exception
    {
        SyncServer server = Phone.server(null);
        Phone.user(server, 42, "tester");
        // The server's user 7 gets the name "Robert" while the local contact keeps "Bob", so a
        // refresh that copies server data shows as a changed name.
        Phone.user(server, 7, "bobby").name = "Robert";
        final FindMe app = Phone.registered(42, "tester");
        final Friend bob = contact(7, "bob", "Bob", "Builder");
        contact(8, "anna", "Anna", "Zeller");
        // Reloads the app's contacts after the two saves so that the list shown below includes
        // them.
        app.updateStorageFriends();

        Phone.select("contacts");
        ListScreen list = (ListScreen)Phone.screen(ListScreen.class);
        assertEquals("Bob Builder", list.getString(0));
        assertEquals("Anna Zeller", list.getString(1));

        Phone.select("Anna Zeller");
        Phone.screen(FriendCard.class);
        Phone.select("refresh profile");
        Phone.popup();
        Phone.answer(true);
        // The server has no user 8, so the refresh ends in a popup and the local nickname stays as
        // saved.
        assertEquals("the server does not know anna", "anna", app.getStorageFriend(8).nickname);

        app.commandAction(app.backCommand, Phone.current());
        Phone.screen(ListScreen.class);
        Phone.select("Bob Builder");
        final FriendCard card = (FriendCard)Phone.screen(FriendCard.class);
        // The helper below stores the contact id in createdAt, so this shows the card belongs to
        // contact 7.
        assertEquals(7, card.friend.createdAt);
        Phone.select("refresh profile");
        assertEquals("successfully finished synchronization", Phone.popupText());
        assertSame(card, Phone.current());
        // A successful refresh writes the server's nickname and name to the card's friend, the
        // app's list and the stored record alike.
        assertEquals("bobby", card.friend.nickname);
        assertEquals("Robert", app.getStorageFriend(7).name);
        assertEquals("Robert", DataStore.loadFriend(7).name);

        Phone.answer(true);
        Phone.select("remove contact");
        // Declining the confirmation leaves the contact in place.
        Phone.answer(false);
        assertNotNull(app.getStorageFriend(7));
        Phone.select("remove contact");
        Phone.answer(true);
        Phone.waitFor("the main list", new Phone.Condition() { public boolean holds() { return Phone.current() == app.mainList; } });
        assertNull(app.getStorageFriend(7));
        // The removed contact is kept in a separate store, from which synchronize tells the
        // server.
        assertNotNull(DataStore.loadRemovedFriend(7));

        Phone.select("synchronize");
        final SyncServer.User me = server.users.get(42L);
        // Synchronize finishes on its own thread, so the test waits until the server's user 42
        // lists 7 as removed.
        Phone.waitFor("the removal on the server", new Phone.Condition() { public boolean holds() { return me.removed.contains(7L); } });
        server.stop();
    }

    /**
     * Saves a contact whose id is createdAt, with the other text fields set to empty strings
     * rather than left null.
     */
    static Friend contact(long id, String nickname, String name, String surname) throws Exception
    {
        Friend f = new Friend();
        f.createdAt = id;
        f.nickname = nickname;
        f.name = name;
        f.surname = surname;
        f.email = f.gender = f.employment = f.school = f.homepage = f.bluetoothAddress = "";
        DataStore.saveFriend(f);
        return f;
    }
}
