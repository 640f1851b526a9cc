/*
 * On first start the popup's listener is EditProfileAction; with id 42 written, cancelling closes
 * the MIDlet. A second start is a new instance reading createdAt 42 and showing no popup.
 */
package findMe;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.DataStore;
import unnamed.EditProfileAction;

public class StartTest
{
    @Test
    public void firstRunAsksToRegisterCancelExitsAndARegisteredPhoneOpensTheMenu() throws Exception
    {
        final FindMe first = Phone.start();
        assertTrue(Phone.popup().listener instanceof EditProfileAction);
        DataStore.writeProfileValue("id", "42".getBytes());
        Phone.answer(false);
        Phone.waitFor("the app to close", new Phone.Condition() { public boolean holds() { return MIDletBridge.getMIDletContext(first) == null; } });

        FindMe second = Phone.start();
        assertNotSame(first, second);
        assertEquals(42, second.getMe().createdAt);
        // Leaves time for any late popup to appear before asserting none.
        Thread.sleep(500);
        assertNull(second.mainList.popup);
    }
}
