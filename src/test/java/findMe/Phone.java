package findMe;

import components.PopupElement;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import unnamed.SelectableCanvas;

/**
 * Test helper: runs FindMe headless in MicroEmulator in this JVM (record stores in a temporary folder) and
 * waits for what the user would see.
 */
public class Phone
{
    private static String home;

    /** More MicroEmulator arguments for every start, e.g. {"--impl", "org.microemu.cldc.file.FileSystem"}. */
    public static String[] extraArgs = {};

    /** Starts FindMe; the record stores live in a new folder for each test JVM, kept across starts. */
    public static FindMe start() throws Exception
    {
        if(home == null)
        {
            home = java.nio.file.Files.createTempDirectory("phone").toString();
            System.setProperty("user.home", home);
        }
        java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList("--rms", "file", "--appclassloader", "system"));
        args.addAll(java.util.Arrays.asList(extraArgs));
        args.add("findMe.FindMe");
        Headless.main(args.toArray(new String[0]));
        waitFor("the main list", new Condition() { public boolean holds() { return current() == FindMe.getInstance().mainList; } });
        return FindMe.getInstance();
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition c) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while(!c.holds())
        {
            if(System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + ", showing " + current());
            Thread.sleep(50);
        }
    }

    public static Displayable current()
    {
        return FindMe.getInstance() == null ? null : FindMe.getInstance().getDisplay().getCurrent();
    }

    /** Waits until a screen of this kind is shown and returns it. */
    public static Displayable screen(final Class kind) throws Exception
    {
        waitFor("a " + kind.getName(), new Condition() { public boolean holds() { return kind.isInstance(current()); } });
        return current();
    }

    /** Waits for a popup on the current list and returns it. */
    public static PopupElement popup() throws Exception
    {
        final PopupElement[] shown = new PopupElement[1];
        waitFor("a popup", new Condition()
        {
            public boolean holds()
            {
                Displayable d = current();
                if(d instanceof SelectableCanvas) shown[0] = ((SelectableCanvas)d).popup;
                return shown[0] != null;
            }
        });
        return shown[0];
    }

    /** Answers the popup on the current list with its OK (true) or cancel command. */
    public static void answer(boolean ok) throws Exception
    {
        Command[] c = popup().getCommands();
        SelectableCanvas list = (SelectableCanvas)current();
        list.commandAction(ok ? c[0] : c[1], list);
    }

    /** Waits for a list with a row of this label, selects it and sends its select command. */
    public static void select(final String row) throws Exception
    {
        final SelectableCanvas[] shown = new SelectableCanvas[1];
        final int[] index = new int[1];
        waitFor("a list with the row " + row, new Condition()
        {
            public boolean holds()
            {
                Displayable d = current();
                if(!(d instanceof SelectableCanvas)) return false;
                shown[0] = (SelectableCanvas)d;
                for(index[0] = 0; index[0] < shown[0].size(); index[0]++)
                    if(shown[0].getString(index[0]).equals(row)) return true;
                return false;
            }
        });
        shown[0].setSelectedIndex(index[0], true);
        FindMe.getInstance().commandAction(shown[0].actionCommand, shown[0]);
    }

    /** Starts a phone registered as this user (sync password id * 101): stores id, sync password and nickname, declines the welcome popup (which closes the app) and starts again. */
    public static FindMe registered(long id, String nickname) throws Exception
    {
        final FindMe first = start();
        popup();
        unnamed.DataStore.writeProfileValue("id", ("" + id).getBytes());
        unnamed.DataStore.writeProfileValue("syncPass", ("" + id * 101).getBytes());
        unnamed.DataStore.writeProfileValue("nickname", nickname.getBytes());
        answer(false);
        waitFor("the app to close", new Condition() { public boolean holds() { return org.microemu.MIDletBridge.getMIDletContext(first) == null; } });
        return start();
    }

    /** A user of the sync server stand-in, with sync password id * 101. */
    public static syncserver.SyncServer.User user(syncserver.SyncServer server, long id, String nickname)
    {
        syncserver.SyncServer.User u = new syncserver.SyncServer.User();
        u.id = id;
        u.pass = id * 101;
        u.nickname = nickname;
        server.users.put(new Long(id), u);
        return u;
    }

    /** A private field of a stand-in or screen, as a test reads it. */
    public static Object field(Object o, String name) throws Exception
    {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The sync server stand-in with the example seed, knowing user 42 "tester" (see registered). */
    public static syncserver.SyncServer seededServer() throws Exception
    {
        syncserver.SyncServer server = server("stubs/syncserver/seed.txt");
        user(server, 42, "tester");
        return server;
    }

    /** Starts the sync server stand-in with this seed file (null: none) as the phone's HTTP proxy. */
    public static syncserver.SyncServer server(String seedFile) throws Exception
    {
        syncserver.SyncServer server = syncserver.SyncServer.start(0, seedFile);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port);
        return server;
    }

    /** Waits for a popup on the current screen and returns its text. */
    public static String popupText() throws Exception
    {
        return (String)field(popup(), "message");
    }

    /** Types the value into the text item with this key on the current form. */
    public static void fill(String key, String value)
    {
        java.util.Vector items = ((SelectableCanvas)current()).items;
        for(int i = 0; i < items.size(); i++)
            if(items.elementAt(i) instanceof unnamed.TextInputElement && key.equals(((unnamed.ScreenItem)items.elementAt(i)).text))
            {
                ((unnamed.TextInputElement)items.elementAt(i)).setValue(value);
                return;
            }
        throw new AssertionError("no field " + key);
    }
}
