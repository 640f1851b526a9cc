/*
 * Sends an invitation through the "invite a friend" form and reads the result from the outbox file
 * named by the system property "findme.sms.outbox".
 */
package findMe;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.FormScreen;

/** "invite a friend" with the SMS stand-in, whose outbox is a file. */
public class InviteTest
{
    @Test
    public void theInvitationReachesTheOutboxWithTheNumberCleaned() throws Exception
    {
        final File outbox = new File(Files.createTempDirectory("sms").toFile(), "outbox.txt");
        // The property is set before registered starts the app.
        System.setProperty("findme.sms.outbox", outbox.getPath());
        final FindMe app = Phone.registered(42, "tester");
        Phone.select("invite a friend");
        Phone.waitFor("the invitation form", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof FormScreen; } });
        Phone.fill("number", "+49 (30) 123-4");
        Phone.fill("text", "join me on FindMe!\nit finds your friends");
        UBlogTest.press("invite");
        // Sending happens off the test thread, so the test waits for both the file and the return
        // to the main list.
        Phone.waitFor("the text in the outbox", new Phone.Condition() { public boolean holds() { return outbox.exists() && Phone.current() == app.mainList; } });
        // The line holds the number without spaces, parentheses or dashes, a tab, then the text
        // with its line break written as backslash and n, and a closing newline.
        assertEquals("+49301234\tjoin me on FindMe!\\nit finds your friends\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
    }
}
