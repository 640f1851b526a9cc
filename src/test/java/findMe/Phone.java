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

    /** Starts FindMe; the record stores live in a new folder for each test JVM, kept across starts. */
    public static FindMe start() throws Exception
    {
        if(home == null)
        {
            home = java.nio.file.Files.createTempDirectory("phone").toString();
            System.setProperty("user.home", home);
        }
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "findMe.FindMe"});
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

    /** Waits for a popup on the current list and returns it. */
    public static PopupElement popup() throws Exception
    {
        waitFor("a popup", new Condition() { public boolean holds() { return current() instanceof SelectableCanvas && ((SelectableCanvas)current()).popup != null; } });
        return ((SelectableCanvas)current()).popup;
    }

    /** Answers the popup on the current list with its OK (true) or cancel command. */
    public static void answer(boolean ok) throws Exception
    {
        SelectableCanvas list = (SelectableCanvas)current();
        Command[] c = popup().getCommands();
        list.commandAction(ok ? c[0] : c[1], list);
    }

    /** Selects the row with this label on the current list and sends its select command. */
    public static void select(String row)
    {
        SelectableCanvas list = (SelectableCanvas)current();
        for(int i = 0; i < list.size(); i++)
            if(list.getString(i).equals(row))
            {
                list.setSelectedIndex(i, true);
                FindMe.getInstance().commandAction(list.actionCommand, list);
                return;
            }
        throw new AssertionError("no row " + row);
    }
}
