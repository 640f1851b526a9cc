/*
 * Registers a fresh phone against a test sync server started without a seed, which holds one user
 * beforehand. The first attempt has too short a name and email and leaves the server's user count
 * at 1. The second reuses the existing user's email and returns to the same form. The third
 * succeeds, adds a second user and stores its id on the phone, which also becomes
 * getMe().createdAt. Editing the surname from "my profile" then updates that user without adding
 * one or changing the stored id.
 */
package findMe;

import static org.junit.Assert.*;

import org.junit.Test;

import syncserver.SyncServer;
import unnamed.DataStore;
import unnamed.FormScreen;

/** Registering a fresh phone with the sync server stand-in, then editing the profile. */
public class RegisterTest
{
    @Test
    public void registerAfterShortFieldsAndAnEmailInUseThenEditMyProfile() throws Exception
    {
        SyncServer server = Phone.server(null);
        // The one user already on the server; the second attempt reuses its email.
        SyncServer.User anna = new SyncServer.User();
        anna.id = 7;
        anna.email = "anna@example.org";
        anna.password = "annas";
        server.users.put(anna.id, anna);

        FindMe app = Phone.start();
        // OK on the first popup opens the profile form.
        Phone.answer(true);
        Phone.waitFor("the profile form", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof FormScreen; } });
        final FormScreen form = (FormScreen)Phone.current();
        Phone.fill("nickname", "bo");
        Phone.fill("name", "Bo");
        Phone.fill("surname", "Berg");
        Phone.fill("phoneNumber", "0123456");
        Phone.fill("email", "bo@x");
        Phone.fill("password", "bobs");
        app.commandAction(app.get_register(), form);
        // The popup names the fields that failed, "Bo" and "bo@x" here, after a double space.
        assertEquals("there were problems with the following fields:  name email", Phone.popupText());
        Phone.answer(true);
        assertEquals(1, server.users.size());

        Phone.fill("name", "Bob");
        Phone.fill("email", "anna@example.org");
        app.commandAction(app.get_register(), form);
        assertEquals("this email address is already registered with exampleco", Phone.popupText());
        Phone.answer(true);
        Phone.waitFor("the form again", new Phone.Condition() { public boolean holds() { return Phone.current() == form; } });
        assertEquals(1, server.users.size());

        Phone.fill("email", "bob@example.org");
        app.commandAction(app.get_register(), form);
        assertEquals("successfully finished synchronization", Phone.popupText());
        Phone.answer(true);
        assertEquals(2, server.users.size());
        // The id is stored as decimal text in the profile record.
        long id = Long.parseLong(new String(DataStore.readProfileValue("id")));
        assertEquals("Berg", server.users.get(id).surname);
        assertEquals(id, app.getMe().createdAt);

        Phone.select("my profile");
        // The edit form is a new FormScreen, so the wait excludes the registration form.
        Phone.waitFor("the profile form", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof FormScreen && Phone.current() != form; } });
        Phone.fill("surname", "Borg");
        // The same register command saves the edit; the later count of 2 shows it updates the user
        // rather than adding one.
        app.commandAction(app.get_register(), Phone.current());
        assertEquals("successfully finished synchronization", Phone.popupText());
        assertEquals(2, server.users.size());
        assertEquals("Borg", server.users.get(id).surname);
        assertEquals("bob@example.org", server.users.get(id).email);
        assertEquals("" + id, new String(DataStore.readProfileValue("id")));
    }
}
