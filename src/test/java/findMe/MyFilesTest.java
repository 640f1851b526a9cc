/*
 * Tests the "my files" browser on an emulator file system rooted at c under user.home, which
 * @BeforeClass fills once with photos (three small text files), backup, empty, and many (30 files
 * and a subfolder). Every test starts from the main list; choose finds a row by its label and
 * presses "select", and uploadInto copies the ticked files through the folder picker. The
 * directories stay on disk between tests, so tests share their state.
 */
package findMe;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Canvas;

import unnamed.CheckItem;
import unnamed.FileBrowser;
import unnamed.FolderPicker;

/** "my files" on MicroEmulator's file system (JSR-75), rooted in the phone's user.home/.microemulator/filesystem. */
public class MyFilesTest
{
    static FindMe app;
    static File root;

    @BeforeClass
    public static void registeredPhoneWithFiles() throws Exception
    {
        // These arguments must be set before registered starts the phone, so the emulator loads
        // the file system implementation named.
        Phone.extraArgs = new String[]{"--impl", "org.microemu.cldc.file.FileSystem"};
        app = Phone.registered(42, "tester");
        // This directory appears in the browser as the root row "c/".
        root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        new File(root, "photos").mkdirs();
        new File(root, "backup").mkdirs();
        new File(root, "empty").mkdirs();
        Files.write(new File(root, "photos/a.txt").toPath(), "first".getBytes());
        Files.write(new File(root, "photos/b.txt").toPath(), "second".getBytes());
        Files.write(new File(root, "photos/c.txt").toPath(), "third".getBytes());
        new File(root, "many/sub").mkdirs();
        // Thirty files make the list longer than one screen, so it has to scroll.
        for(int i = 0; i < 30; i++) Files.write(new File(root, "many/f" + i + ".txt").toPath(), "".getBytes());
        Files.write(new File(root, "many/sub/only.txt").toPath(), "".getBytes());
    }

    @Before
    public void fromTheMainList() throws Exception
    {
        app.getDisplay().setCurrent(app.mainList);
        UBlogTest.shows(app.mainList);
    }

    @Test
    public void tickedFilesArriveInTheFolderChosenWithUploadHere() throws Exception
    {
        FileBrowser browser = myFiles();
        choose("c/");
        choose("photos/");
        choose("a.txt");
        choose("b.txt");
        // a.txt and b.txt are ticked but c.txt is not, so only the first two may arrive in backup.
        uploadInto(browser, "backup/");
        assertEquals("first", new String(Files.readAllBytes(new File(root, "backup/a.txt").toPath())));
        assertEquals("second", new String(Files.readAllBytes(new File(root, "backup/b.txt").toPath())));
        assertFalse(new File(root, "backup/c.txt").exists());

        // into their own folder the ticked files stay as they are
        uploadInto(browser, "photos/");
        assertEquals("first", new String(Files.readAllBytes(new File(root, "photos/a.txt").toPath())));

        UBlogTest.press("back");
        UBlogTest.shows(app.mainList);
    }

    @Test
    public void selectInAnEmptyFolderDoesNothingAndUpLeavesIt() throws Exception
    {
        FileBrowser browser = myFiles();
        choose("c/");
        choose("empty/");
        // The empty folder lists no rows at all, not even "up".
        assertEquals(0, browser.size());
        // the user sees the empty folder before pressing "select"
        browser.serviceRepaints();
        UBlogTest.press("select");
        // With no row to act on, "select" keeps the path; "up" goes to the parent, which lists at
        // least photos, backup and empty.
        assertEquals("c/empty/", browser.currentPath);
        UBlogTest.press("up");
        assertEquals("c/", browser.currentPath);
        assertTrue(browser.size() >= 3);
    }

    @Test
    public void aSmallFolderEnteredFromFarDownALongOneShowsItsFirstRow() throws Exception
    {
        FileBrowser browser = myFiles();
        choose("c/");
        choose("many/");
        // DOWN until the last row, repainting after each key so the scroll position follows the
        // selection.
        while(browser.getSelectedIndex() < browser.size() - 1)
        {
            browser.keyPressed(browser.getKeyCode(Canvas.DOWN));
            browser.serviceRepaints();
        }
        // A first visible index above 1 shows the list has scrolled.
        assertTrue(browser.firstVisibleIndex > 1);
        choose("sub/");
        browser.serviceRepaints();
        UBlogTest.press("select");
        // "select" ticks the single file of sub only if the view went back to row 0 and selected
        // it.
        assertTrue(((CheckItem)browser.items.elementAt(0)).checked);
    }

    /** "upload selected", then "upload here" in this folder of c/ chosen in the folder picker. */
    static void uploadInto(FileBrowser browser, String folder) throws Exception
    {
        UBlogTest.press("upload selected");
        Phone.waitFor("the folder picker", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof FolderPicker; } });
        choose("c/");
        choose(folder);
        UBlogTest.press("upload here");
        // The copy ends back in the browser the upload started from.
        UBlogTest.shows(browser);
    }

    static FileBrowser myFiles() throws Exception
    {
        Phone.select("my files");
        Phone.waitFor("my files", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof FileBrowser; } });
        return (FileBrowser)Phone.current();
    }

    /** Selects the row with this name and sends "select": enters a folder, ticks a file. */
    static void choose(String name) throws Exception
    {
        // The folder picker is also handled here, since uploadInto calls choose while it is shown.
        FileBrowser browser = (FileBrowser)Phone.current();
        for(int i = 0; i < browser.size(); i++)
            if(browser.getString(i).equals(name))
            {
                browser.setSelectedIndex(i, true);
                UBlogTest.press("select");
                return;
            }
        // The error names both the missing row and the folder that was searched.
        throw new AssertionError("no " + name + " in " + browser.currentPath);
    }
}
