/*
 * Covers messages between the phone's user 42 and contact 43 through a SyncServer: writing and
 * sending, receiving on synchronize, and a batch fed straight into MessageSyncHandler. The
 * @BeforeClass synchronize adds the contact; the server, the app and the server's message vector
 * are shared by all tests, so sent() finds a message by its text. The helpers move between screens
 * with back commands and waits on Phone.current(), since each screen change arrives
 * asynchronously.
 */
package findMe;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import screens.ListScreen;
import syncserver.SyncServer;
import unnamed.DataStore;
import unnamed.FormScreen;
import unnamed.FriendChooser;
import unnamed.ListItem;
import unnamed.PageScreen;
import unnamed.Message;
import unnamed.MessageSyncHandler;

/** Messages of the phone's user 42 and the contact bob (43) through the sync server stand-in. */
public class MessagesTest
{
    static SyncServer server;
    static FindMe app;

    @BeforeClass
    public static void phoneWithAContact() throws Exception
    {
        server = Phone.server(null);
        app = SyncTest.registeredPhone(server);
        // The first synchronize must report the contact as added; its popup is dismissed before
        // any test runs.
        assertTrue(SyncTest.synchronize().startsWith("1 contacts added"));
        Phone.answer(true);
    }

    @Test
    public void aMessageWrittenOnThePhoneReachesTheServerOnSynchronizeAndShowsInSent() throws Exception
    {
        messagesMenu();
        Phone.select("send message");
        final FormScreen form = (FormScreen)Phone.screen(FormScreen.class);
        // Built here rather than taken from the form; commandAction is called with it directly.
        Command send = new Command("send", Command.SCREEN, 1);
        Phone.fill("text", "hello bob, coffee?");
        app.commandAction(send, form);
        // With no recipient chosen, send is refused with a popup.
        assertEquals("please choose a recipient", Phone.popupText());
        Phone.answer(true);

        // The form's second item is the recipient chooser; FIRE on it opens the contact list, and
        // its select command returns to the form with the first contact chosen.
        FriendChooser chooser = (FriendChooser)form.items.elementAt(1);
        chooser.handleKey(form.getKeyCode(Canvas.FIRE));
        ListScreen contacts = (ListScreen)Phone.screen(ListScreen.class);
        contacts.setSelectedIndex(0, true);
        chooser.commandAction(FriendChooser.selectCommand, contacts);
        Phone.screen(FormScreen.class);
        Phone.fill("text", "");
        app.commandAction(send, form);
        assertEquals("please write a message", Phone.popupText());
        Phone.answer(true);
        // An empty text is refused as well, and nothing reaches the server.
        assertNull(sent("hello bob, coffee?"));

        Phone.fill("text", "hello bob, coffee?");
        app.commandAction(send, form);
        assertEquals("the message will be sent on the next synchronization or when you meet bob", Phone.popupText());
        Phone.answer(true);
        // A row shows the first ten characters of the text ("hello bob,") plus "...", a line
        // break, the recipient's nickname in capitals and a trailing space.
        assertEquals("hello bob,...\nBOB ", open("queued", 16).getString(0));
        // Three screens back leaves the folder, the folder list and the messages menu, so
        // synchronize starts from where the test began.
        back(3);
        SyncTest.synchronize();
        Phone.answer(true);
        SyncServer.Msg m = sent("hello bob, coffee?");
        assertEquals(42, m.author);
        assertEquals(43, m.recipient);

        ListScreen sent = open("sent", 17);
        // After synchronize the sent folder holds exactly this one message.
        assertEquals(1, sent.size());
        assertEquals("hello bob,...\nBOB ", sent.getString(0));
        back(3);
    }

    @Test
    public void aMessageTheServerHoldsShowsInTheInboxAfterSynchronizeAndIsReadOnceOpened() throws Exception
    {
        SyncServer.Msg m = new SyncServer.Msg();
        m.author = 43;
        // The server message comes straight from its author (hop equals author) and expires an
        // hour after it was sent.
        m.hop = 43;
        m.recipient = 42;
        m.sent = System.currentTimeMillis();
        m.expiry = m.sent + 3600000;
        m.text = "see you at the market";
        m.subject = "market";
        server.messages.addElement(m);
        assertTrue(SyncTest.synchronize().endsWith("1 new messages"));
        Phone.answer(true);

        Phone.select("messages");
        ListScreen inbox = folder(15);
        int row = row(inbox, "see you at...\nBOB ");
        // A checked row marks an unread message; opening it clears the check.
        assertTrue(((ListItem)inbox.items.elementAt(row)).checked);
        inbox.setSelectedIndex(row, true);
        app.commandAction(inbox.actionCommand, inbox);
        Phone.screen(PageScreen.class);
        assertFalse(((ListItem)inbox.items.elementAt(row)).checked);
        // The rows of the inbox line up with app.shownMessages, so the same index gives the stored
        // message.
        Message stored = (Message)app.shownMessages.elementAt(row);
        assertEquals("see you at the market", stored.text);
        // The stored copy is looked up by its kind field and must now be marked as opened.
        assertTrue(DataStore.loadPermanentMessage(stored.kind).isOpened);
        // Four steps back, one more than elsewhere, because the opened message page sits on top of
        // the inbox.
        back(4);
    }

    @Test
    public void theNewMessagesPopupsOkOpensTheInbox() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream batch = new DataOutputStream(bytes);
        // A count of 1 followed by a single message record, in the order the handler reads it from
        // the stream.
        batch.writeInt(1);
        batch.writeLong(43);
        batch.writeLong(42);
        batch.writeLong(43);
        batch.writeLong(System.currentTimeMillis());
        batch.writeUTF("I am right behind you");
        batch.writeUTF("bob");
        batch.writeUTF("");
        batch.writeBoolean(true);
        // The handler's reply goes to a stream nobody reads; only the popup it raises is checked.
        new MessageSyncHandler().sync(new DataOutputStream(new ByteArrayOutputStream()),
            new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("you have 1 new messages. Go to Inbox?", Phone.popupText());
        // Answering yes opens the inbox, where the new row is unread.
        Phone.answer(true);
        ListScreen inbox = folder(15);
        assertTrue(((ListItem)inbox.items.elementAt(row(inbox, "I am right...\nBOB "))).checked);
        back(3);
    }

    /** Opens "messages" (it shows the inbox) and walks back to the messages menu. */
    static void messagesMenu() throws Exception
    {
        Phone.select("messages");
        folder(15);
        back(2);
        // The messages menu is recognised by "view messages" in its first row.
        assertEquals("view messages", ((ListScreen)Phone.current()).getString(0));
    }

    /** Opens the folder through the messages menu's "view messages" and returns its list (mode 15, 16 or 17). */
    static ListScreen open(String name, int mode) throws Exception
    {
        messagesMenu();
        Phone.select("view messages");
        Phone.waitFor("the folders", new Phone.Condition() { public boolean holds() { Object d = Phone.current(); return d instanceof ListScreen && ((ListScreen)d).getString(0).equals("inbox"); } });
        Phone.select(name);
        return folder(mode);
    }

    /** Waits for the message list of this mode (15 inbox, 16 queued, 17 sent) and returns it. */
    static ListScreen folder(final int mode) throws Exception
    {
        // The same resultList object serves every folder, so its listKind tells which one is
        // shown.
        Phone.waitFor("message list " + mode, new Phone.Condition() { public boolean holds() { return Phone.current() == app.resultList && app.resultList.listKind == mode; } });
        return app.resultList;
    }

    /** Goes back this many screens, each time waiting for the screen before. */
    static void back(int screens) throws Exception
    {
        for(int i = 0; i < screens; i++)
        {
            final javax.microedition.lcdui.Displayable d = Phone.current();
            app.commandAction(app.backCommand, d);
            // Waiting for a different screen keeps the next back command from being sent to the
            // screen just left.
            Phone.waitFor("the screen before " + d, new Phone.Condition() { public boolean holds() { return Phone.current() != d; } });
        }
    }

    /** The message with this text the server holds, or null. */
    static SyncServer.Msg sent(String text)
    {
        // Returns the first match in the server's vector.
        for(int i = 0; i < server.messages.size(); i++)
            if(((SyncServer.Msg)server.messages.elementAt(i)).text.equals(text)) return (SyncServer.Msg)server.messages.elementAt(i);
        return null;
    }

    static int row(ListScreen list, String text)
    {
        for(int i = 0; i < list.size(); i++)
            if(list.getString(i).equals(text)) return i;
        // A missing row fails the test and names the text it looked for.
        throw new AssertionError("no row " + text);
    }
}
