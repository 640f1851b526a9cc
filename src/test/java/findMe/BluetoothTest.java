/*
 * Runs one end-to-end scenario on an emulated Bluetooth radio: this JVM drives the app through its
 * command handlers and screens, while the peer phone and OBEX receivers run as child JVMs whose
 * output lines feed blocking queues. startPhones starts the emulator server on a free port, then
 * the children, then the app, waiting for each child's announced address or URL. Tests run in name
 * order and share state, each relying on rows, contacts, ignore entries and stored data left by
 * earlier ones. Peer replies are read through expect, and stopPhones destroys any child still
 * running.
 */
package findMe;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DataStore;
import unnamed.FormScreen;
import unnamed.SelectableCanvas;
import unnamed.TextInputElement;

/**
 * People nearby and the actions on them, with two phones on BlueCove's emulated radio: alice is this JVM, bob a child
 * JVM (PeerPhone) driven through its stdin, plus the OBEX receiver stand-in as a plain device. One scenario in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest
{
    /**
     * Ids given to the phones and compared with Friend.createdAt, contact ids and meeting entries;
     * each is distinct so rows and meetings can be told apart.
     */
    private static final long ALICE = 1001, BOB = 1002, CAROL = 1003, DAVE = 1004;
    private static FindMe app;
    /**
     * newcomer is set and destroyed inside b3, but stopPhones also destroys it in case that test
     * fails before its end.
     */
    private static Process bob, receiver, newcomer;
    private static int port;
    private static PrintStream toBob;
    /**
     * Filled by the reader threads started in child and consumed only through expect, which drops
     * lines without the wanted prefix.
     */
    private static LinkedBlockingQueue<String> fromBob, fromReceiver;
    private static File received;
    private static String bobUrl, receiverAddress;

    @BeforeClass
    public static void startPhones() throws Exception
    {
        // Binding port 0 lets the OS pick a free port; it is closed at once so the emulator's RMI
        // server can bind the same number.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        System.setProperty("bluecove.emulator.properties", new File("stubs/bluecove.emulator.properties").getAbsolutePath());
        com.intel.bluetooth.rmi.Server.start(String.valueOf(port));
        received = File.createTempFile("obex", ".txt");
        fromReceiver = new LinkedBlockingQueue<String>();
        // The receiver writes what it gets into the temp file that b reads; the first word after
        // its 'OBEX receiver ' prefix is its address.
        receiver = child(fromReceiver, "receiver", "obexreceiver.ObexReceiver", String.valueOf(port), received.getPath());
        receiverAddress = expect(fromReceiver, "OBEX receiver ").split(" ")[0];
        fromBob = new LinkedBlockingQueue<String>();
        // The port appears twice: child turns one copy into the registry flag, and this one is a
        // program argument for the peer.
        bob = child(fromBob, "bob", "findMe.PeerPhone", String.valueOf(port), String.valueOf(port), "bob", String.valueOf(BOB));
        toBob = new PrintStream(bob.getOutputStream(), true);
        // Blocks until the peer prints its URL, so the peer has started before this JVM's app is
        // created.
        bobUrl = expect(fromBob, "@@ url ");
        PeerPhone.useEmulator(port);
        app = PeerPhone.start("alice", ALICE);
    }

    @AfterClass
    public static void stopPhones()
    {
        if(bob != null) bob.destroy();
        if(receiver != null) receiver.destroy();
        if(newcomer != null) newcomer.destroy();
    }

    @Test
    public void a_afterASearchEachListsTheOther() throws Exception
    {
        // The first visit asks to turn Bluetooth on; answering yes must lead to the people-nearby
        // list.
        Phone.select("people nearby");
        assertEquals("turn on Bluetooth to see the people nearby?", Phone.popupText());
        Phone.answer(true);
        Phone.waitFor("people nearby", new Phone.Condition() { public boolean holds() { return Phone.current() == app.get_foundPeople(); } });
        waitForRow("bob");
        // A Friend behind the row means the device answered as an app user; its id and server URL
        // must match the peer's.
        Friend f = app.getZoneFriend(PeerPhone.row(app, "bob"));
        assertEquals(BOB, f.createdAt);
        assertEquals(bobUrl, f.serverUrl);
        assertEquals("near " + app.getServerUrl(), bob("near alice"));
        waitForRow(receiverAddress);
        // The plain OBEX device gets a row but no Friend.
        assertNull(app.getZoneFriend(PeerPhone.row(app, receiverAddress)));
    }

    @Test
    public void b_theInvitationLandsInTheReceiversFile() throws Exception
    {
        // The received file holds a file-name line, then the invitation text ending with this
        // phone's id as the code.
        zoneCommand(receiverAddress, app.get_inviteNonUrbianUser());
        assertEquals("invitation sent.", Phone.popupText());
        Phone.answer(true);
        String got = new String(Files.readAllBytes(received.toPath()));
        assertTrue(got, got.startsWith("sociable.txt\nalice invited you to join"));
        assertTrue(got, got.endsWith("Your invitation code is: " + ALICE + "\n"));
    }

    @Test
    public void b2_aPlainDeviceIsSavedAsANameAndAsAPlace() throws Exception
    {
        Phone.screen(SelectableCanvas.class);
        // The action command on a device row opens a naming form; saving stores the name under the
        // device address.
        zoneCommand(receiverAddress, ((SelectableCanvas)app.get_foundPeople()).actionCommand);
        FormScreen form = (FormScreen)Phone.screen(FormScreen.class);
        Phone.fill("nickname", "the printer");
        app.commandAction(command(form, "save name"), form);
        assertEquals("the printer", DataStore.loadBluetoothFriend(receiverAddress).name);

        final FormScreen savedForm = form;
        // The second form is told apart from the first by identity; its 'save as a place' opens
        // the place form, found the same way.
        zoneCommand(receiverAddress, ((SelectableCanvas)app.get_foundPeople()).actionCommand);
        Phone.waitFor("a new name form", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof FormScreen && Phone.current() != savedForm; } });
        final FormScreen nameForm = (FormScreen)Phone.current();
        app.commandAction(command(nameForm, "save as a place"), nameForm);
        Phone.waitFor("the place form", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof FormScreen && Phone.current() != nameForm; } });
        form = (FormScreen)Phone.current();
        Phone.fill("name", "print shop");
        Phone.fill("description", "second floor");
        app.commandAction(command(form, "save place"), form);
        assertEquals("print shop", DataStore.loadBluetoothPlace(receiverAddress).title);
        assertEquals("second floor", DataStore.loadBluetoothPlace(receiverAddress).text);
        Phone.screen(SelectableCanvas.class);
    }

    @Test
    public void b3_aDeviceThatComesIntoReachPushesNoOtherOutOfTheList() throws Exception
    {
        // A separate queue and temp file keep this receiver's output apart from the first
        // receiver's.
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        newcomer = child(lines, "newcomer", "obexreceiver.ObexReceiver", String.valueOf(port), File.createTempFile("obex", ".txt").getPath());
        String address = expect(lines, "OBEX receiver ").split(" ")[0];
        // a new device is listed from the second search that sees it; the others stay all along
        for(int i = 0; i < 3 && PeerPhone.row(app, address) < 0; i++)
        {
            // Each of up to three rounds waits for a search to start and then end, and the first
            // receiver must stay listed after every round.
            app.commandAction(app.get_refreshNow(), app.get_foundPeople());
            Phone.waitFor("a search", new Phone.Condition() { public boolean holds() { return app.getClient().isSearching(); } });
            Phone.waitFor("the search to end", new Phone.Condition() { public boolean holds() { return !app.getClient().isSearching(); } });
            assertTrue(PeerPhone.row(app, receiverAddress) >= 0);
        }
        // The newcomer must be listed by now; it is then killed and awaited before the next test.
        assertTrue(PeerPhone.row(app, address) >= 0);
        newcomer.destroy();
        newcomer.waitFor();
    }

    @Test
    public void c_followAndUnfollowChangeTheIgnoreList() throws Exception
    {
        // setSelectedIndex only stores the index, so afterKeyAction is sent by hand to do what
        // keyPressed does after each key.
        SelectableCanvas list = select("bob");
        list.afterKeyAction.send();
        // After follow, the peer's id is on the ignore list and only unfollow is offered; unfollow
        // reverses both.
        app.commandAction(command(list, "follow"), list);
        assertTrue(DataStore.isIgnored(BOB));
        assertNull(command(list, "follow"));
        app.commandAction(command(list, "unfollow"), list);
        assertFalse(DataStore.isIgnored(BOB));
        assertNotNull(command(list, "follow"));
    }

    @Test
    public void c2_commonFriendsAndCommonGroups() throws Exception
    {
        // A contact stored on both phones must become the single common id on the peer's Friend
        // after a refresh.
        ContactsTest.contact(DAVE, "dave", "Dave", "Dunn");
        app.updateStorageFriends();
        assertEquals("done", bob("store " + DAVE));
        app.commandAction(app.get_refreshNow(), app.get_foundPeople());
        Phone.waitFor("dave as a common friend", new Phone.Condition()
        {
            public boolean holds()
            {
                Friend f = app.getZoneFriend(PeerPhone.row(app, "bob"));
                return f != null && f.commonContactIds != null && f.commonContactIds.length == 1 && f.commonContactIds[0] == DAVE;
            }
        });
        zoneCommand("bob", app.get_commonFriends());
        assertEquals("|common friends|dave|", TodayEventsTest.page());
        app.commandAction(app.backCommand, Phone.current());

        // Common groups come from the sync server: it is seeded from a file, both users are
        // registered, and a password derived from this phone's id is stored first.
        syncserver.SyncServer server = Phone.server("stubs/syncserver/seed.txt");
        Phone.user(server, ALICE, "alice");
        Phone.user(server, BOB, "bob");
        DataStore.writeProfileValue("syncPass", String.valueOf(ALICE * 101).getBytes());
        Phone.screen(SelectableCanvas.class);
        zoneCommand("bob", app.get_commonGroups());
        assertEquals("|common groups|city walkers|photo club|", TodayEventsTest.page());
        app.commandAction(app.backCommand, Phone.current());
        // Waits to be back on people nearby before stopping the server.
        Phone.waitFor("people nearby", new Phone.Condition() { public boolean holds() { return Phone.current() == app.get_foundPeople(); } });
        server.stop();
    }

    @Test
    public void d_aQueuedMessageReachesTheInboxOverBluetooth() throws Exception
    {
        // The message is queued from the form's first input and carried by the next refresh; the
        // peer then gets an inbox popup and its inbox starts with the text.
        zoneCommand("bob", app.get_nonFriendMessage());
        Phone.waitFor("the message form", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof FormScreen; } });
        FormScreen form = (FormScreen)Phone.current();
        ((TextInputElement)form.items.elementAt(0)).setValue("hello bob");
        app.commandAction(command(form, "send"), form);
        assertTrue(Phone.popupText().startsWith("the message will be sent"));
        Phone.answer(true);
        app.commandAction(app.get_refreshNow(), app.get_foundPeople());
        assertEquals("popup you have 1 new messages. Go to Inbox?", bob("popup"));
        bob("answer ok");
        assertTrue(bob("inbox").startsWith("inbox hello bob"));
    }

    @Test
    public void e_aContactRequestRejectedTimedOutOrFromAnIgnoredSenderIsDeclined() throws Exception
    {
        // Three declines in turn: the peer cancels, the peer leaves the popup unanswered, and the
        // sender is on the peer's ignore list; the last two leave the peer with no popup.
        zoneCommand("bob", app.get_considerFriend());
        assertEquals("popup alice wants to add you as a contact", bob("popup"));
        bob("answer cancel");
        assertDeclined();

        zoneCommand("bob", app.get_considerFriend());
        assertEquals("popup alice wants to add you as a contact", bob("popup"));
        assertDeclined();
        assertEquals("nopopup true", bob("nopopup"));

        bob("ignore " + ALICE);
        zoneCommand("bob", app.get_considerFriend());
        assertDeclined();
        assertEquals("nopopup true", bob("nopopup"));
        bob("unignore " + ALICE);
        // a declined request is done: no later search asks bob again
        Phone.waitFor("the declined requests to be done", new Phone.Condition() { public boolean holds() { return app.getClient().getRequests().isEmpty(); } });
        // Once every request is finished, neither side lists the other as a contact.
        assertFalse(app.isFriend(BOB));
        assertEquals("contact false", bob("contact " + ALICE));
    }

    @Test
    public void f_anIntroductionReachesThePeer() throws Exception
    {
        // A contact that exists only on this phone, saved and refreshed so the introduce flow
        // finds it by full name.
        Friend carol = new Friend();
        carol.createdAt = CAROL;
        carol.nickname = "carol";
        carol.name = "Carol";
        carol.surname = "Smith";
        carol.email = carol.gender = carol.employment = carol.school = carol.homepage = "";
        DataStore.saveFriend(carol);
        app.updateStorageFriends();
        // From the main list, the path contacts, name, introduce, peer picks who receives the
        // introduction.
        app.getDisplay().setCurrent(app.mainList);
        Phone.select("contacts");
        Phone.select("Carol Smith");
        Phone.select("introduce");
        Phone.select("bob");
        SelectableCanvas list = (SelectableCanvas)Phone.current();
        app.commandAction(command(list, "introduce"), list);
        assertEquals("popup 1 introduction(s) (carol ) received from alice. Friend requests will be sent to them.", bob("popup"));
        bob("answer ok");
        // Asked about carol's id, the peer answers with this phone's id.
        assertEquals("waiting " + ALICE, bob("waiting " + CAROL));
    }

    @Test
    public void g_anAcceptedContactRequestMakesEachAContactOfTheOther() throws Exception
    {
        // Returns to people nearby, which f left for the contacts screens.
        app.getDisplay().setCurrent(app.get_foundPeople());
        zoneCommand("bob", app.get_considerFriend());
        assertEquals("popup alice wants to add you as a contact", bob("popup"));
        bob("answer ok");
        assertTrue(Phone.popupText().endsWith("(bob) has been added to your contact list"));
        // under the popup bob's row becomes a device row; once it is answered, so does its menu
        Phone.waitFor("bob's row to leave", new Phone.Condition() { public boolean holds() { return PeerPhone.row(app, "bob") < 0; } });
        // The popup is answered only after bob's row is gone; then 'add as contact' must be
        // absent.
        Phone.answer(true);
        assertNull(command((SelectableCanvas)app.get_foundPeople(), "add as contact"));
        assertTrue(bob("popup").endsWith("(alice) has been added to your contacts list"));
        bob("answer ok");
        assertTrue(app.isFriend(BOB));
        assertEquals("contact true", bob("contact " + ALICE));

        // the next search meets bob as a contact: an encounter for the history and the encounters sync
        app.commandAction(app.get_refreshNow(), app.get_foundPeople());
        Phone.waitFor("the encounter with bob", new Phone.Condition()
        {
            public boolean holds() throws Exception
            {
                // Polls today's meetings until exactly one exists and it names the peer.
                java.util.Vector met = DataStore.loadMeetingsOnDay(java.util.Calendar.getInstance());
                return met.size() == 1 && ((unnamed.TimedEntry)met.elementAt(0)).friendCreatedAt == BOB;
            }
        });
    }

    @Test
    public void h_aDeviceThatIsGoneCannotBeInvitedAndPeopleWhoLeftLeaveTheList() throws Exception
    {
        // Both children are killed and awaited so they are gone before the next search.
        bob.destroy();
        receiver.destroy();
        bob.waitFor();
        receiver.waitFor();
        app.getDisplay().setCurrent(app.get_foundPeople());
        // The invite targets the receiver's stale row; the failure popup is checked after a
        // refresh.
        zoneCommand(receiverAddress, app.get_inviteNonUrbianUser());
        app.commandAction(app.get_refreshNow(), app.get_foundPeople());
        assertEquals("could not connect with device. Please use the 'Invite Friend' feature instead", Phone.popupText());
        Phone.answer(true);
        Phone.waitFor("bob and the receiver to leave", new Phone.Condition() { public boolean holds() { return PeerPhone.row(app, "bob") < 0 && PeerPhone.row(app, receiverAddress) < 0; } });
    }

    private static void assertDeclined() throws Exception
    {
        // Each decline shows this popup on this phone, which is then dismissed.
        assertEquals("bob has declined your contact request", Phone.popupText());
        Phone.answer(true);
    }

    private static void waitForRow(final String label) throws Exception
    {
        // Polls until the label has a row; the tests treat a negative row as absent.
        Phone.waitFor(label + " in people nearby", new Phone.Condition() { public boolean holds() { return PeerPhone.row(app, label) >= 0; } });
    }

    private static SelectableCanvas select(String label)
    {
        // A missing label gives a negative row, which setSelectedIndex stores as is.
        SelectableCanvas list = (SelectableCanvas)app.get_foundPeople();
        list.setSelectedIndex(PeerPhone.row(app, label), true);
        return list;
    }

    private static void zoneCommand(String label, Command c)
    {
        // Sends the command with the list as source, as if pressed while that row is selected.
        app.commandAction(c, select(label));
    }

    private static Command command(SelectableCanvas screen, String label)
    {
        // Searches only commands added through SelectableCanvas.addCommand; returns null when none
        // has the label.
        for(int i = 0; i < screen.commands.size(); i++)
            if(((Command)screen.commands.elementAt(i)).getLabel().equals(label)) return (Command)screen.commands.elementAt(i);
        return null;
    }

    /** Sends a command line to bob and returns his answer. */
    private static String bob(String command) throws Exception
    {
        toBob.println(command);
        // Peer lines without '@@ ' are skipped, so replies pair with commands only by order.
        return expect(fromBob, "@@ ");
    }

    private static String expect(LinkedBlockingQueue<String> lines, String prefix) throws Exception
    {
        for(;;)
        {
            // Each line may take up to 90 seconds; a timeout fails the test naming the prefix.
            String line = lines.poll(90, TimeUnit.SECONDS);
            assertNotNull("no line starting " + prefix, line);
            if(line.startsWith(prefix)) return line.substring(prefix.length());
        }
    }

    /** Starts a program of this classpath on the emulated radio; its output lines go to the queue and target/NAME.log. */
    private static Process child(final LinkedBlockingQueue<String> lines, String name, String main, String port, String... args) throws Exception
    {
        // The child reuses this JVM's java binary and classpath plus the emulator flags, so it
        // joins the same radio.
        java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + port, main));
        cmd.addAll(java.util.Arrays.asList(args));
        // stderr is merged so the reader thread sees both streams as one.
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final FileWriter log = new FileWriter("target/" + name + ".log");
        new Thread()
        {
            public void run()
            {
                try
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    // Each line is logged before it is queued; the loop ends when the child's
                    // output closes, and a read error ends the thread.
                    for(String line; (line = in.readLine()) != null; )
                    {
                        log.write(line + "\n");
                        log.flush();
                        lines.add(line);
                    }
                }
                catch(Exception e)
                {
                }
            }
        }.start();
        return p;
    }
}
