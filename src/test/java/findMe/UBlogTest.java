/*
 * Posts to uBlog from a phone registered as user 42 against the seeded test sync server. One
 * server and one app serve every test, and each test starts from the main list. The first turns
 * the camera on through the supports.video.capture property, takes a 170 x 127 picture and checks
 * that "*" on the shared busy screen still lets a later viewfinder open. The second posts to a
 * current place twice, once successfully and once with an error popup. The third clears the
 * property and expects a camera error. Each post ends with a sync popup that endOfSync answers.
 */
package findMe;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import syncserver.SyncServer;
import unnamed.CameraCanvas;
import unnamed.CameraPreviewItem;
import unnamed.FormScreen;
import unnamed.Place;

/** uBlog posts with the camera stand-in, to the sync server stand-in seeded with stubs/syncserver/seed.txt. */
public class UBlogTest
{
    /**
     * Shared by all tests, so the second test clears posts left by the first.
     */
    static SyncServer server;
    static FindMe app;

    @BeforeClass
    public static void registeredPhone() throws Exception
    {
        server = Phone.seededServer();
        app = Phone.registered(42, "tester");
    }

    @Before
    public void fromTheMainList() throws Exception
    {
        // A previous test may leave another screen current, so each test first puts back the main
        // list and waits for it.
        app.getDisplay().setCurrent(app.mainList);
        shows(app.mainList);
    }

    @Test
    public void aPostWithTextAndAPictureTakenWithTheCameraReachesTheServer() throws Exception
    {
        // Set before the form is opened; the no-camera test clears it again.
        System.setProperty("supports.video.capture", "true");
        // With no current place the form offers "post"; with one set it offers "post to this
        // place".
        app.getClient().setCurrentPlace(null);
        FormScreen form = uBlogForm();
        // The picture item sits at index 1 of the form's items, the index viewfinder selects.
        CameraPreviewItem picture = (CameraPreviewItem)form.items.elementAt(1);
        Phone.fill("content", "hello from the park");

        viewfinder(form);
        press("take");
        shows(form);
        assertEquals(170, picture.image.getWidth());
        assertEquals(127, picture.image.getHeight());

        // "*" on the shared busy screen drops only that task: the next viewfinder still opens, and its cancel keeps the picture.
        Image taken = picture.image;
        // The shared busy screen is shown by hand so that "*" reaches it.
        app.getDisplay().setCurrent(app.get_taskScreen());
        app.get_taskScreen().keyPressed(Canvas.KEY_STAR);
        viewfinder(form);
        press("cancel");
        shows(form);
        // Cancelling the second viewfinder leaves the very same Image on the item.
        assertSame(taken, picture.image);

        press("post");
        assertEquals("successfully posted to your uBlog!", Phone.popupText());
        Phone.answer(true);
        assertEquals(1, server.posts.size());
        SyncServer.Post post = server.posts.elementAt(0);
        assertEquals(42, post.author);
        // A post made with no current place arrives with placeId 0.
        assertEquals(0, post.placeId);
        assertEquals("hello from the park", post.text);
        assertEquals(170, post.width);
        assertEquals(127, post.height);
        // One pixel value per point: 170 * 127 = 21590 entries.
        assertEquals(170 * 127, post.pixels.length);
        endOfSync();
    }

    @Test
    public void aPostToTheCurrentPlaceAndOneTheServerRefuses() throws Exception
    {
        // The first test's post is still on the shared server, so it is removed first.
        server.posts.clear();
        Place place = new Place();
        // The record id set here reaches the server as the post's placeId.
        place.recordId = 5003;
        app.getClient().setCurrentPlace(place);
        uBlogForm();
        Phone.fill("content", "meeting at the gate");
        press("post to this place");
        assertEquals("successfully posted to uBlog of this place!", Phone.popupText());
        Phone.answer(true);
        endOfSync();
        assertEquals(1, server.posts.size());
        assertEquals(5003, server.posts.elementAt(0).placeId);
        assertEquals("meeting at the gate", server.posts.elementAt(0).text);
        // A post with text only carries no pixels.
        assertNull(server.posts.elementAt(0).pixels);

        // The same Place object is changed, so the next form posts with the new record id.
        place.recordId = 9999;
        uBlogForm();
        Phone.fill("content", "nowhere");
        press("post to this place");
        assertEquals("error posting to your uBlog", Phone.popupText());
        Phone.answer(true);
        endOfSync();
        // The failed post adds nothing, though endOfSync still sees its closing sync popup.
        assertEquals(1, server.posts.size());
    }

    @Test
    public void withoutACameraThePictureItemSaysSo() throws Exception
    {
        System.clearProperty("supports.video.capture");
        app.getClient().setCurrentPlace(null);
        FormScreen form = uBlogForm();
        form.setSelectedIndex(1, true);
        form.keyPressed(form.getKeyCode(Canvas.FIRE));
        assertEquals("cannot access the camera on this phone", Phone.popupText());
        Phone.answer(true);
        assertNull(((CameraPreviewItem)form.items.elementAt(1)).image);
        // The camera error shows no busy screen.
        assertNotSame(app.get_taskScreen(), Phone.current());
        press("back");
        shows(app.mainList);
    }

    static void shows(final Displayable d) throws Exception
    {
        // Compares by reference, so only this exact screen object counts.
        Phone.waitFor(d.toString(), new Phone.Condition() { public boolean holds() { return Phone.current() == d; } });
    }

    static FormScreen uBlogForm() throws Exception
    {
        Phone.select("uBlog");
        Phone.waitFor("the uBlog form", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof FormScreen; } });
        return (FormScreen)Phone.current();
    }

    /** FIRE on the picture item of the form, then waits for the camera's viewfinder. */
    static void viewfinder(FormScreen form) throws Exception
    {
        form.setSelectedIndex(1, true);
        form.keyPressed(form.getKeyCode(Canvas.FIRE));
        Phone.waitFor("the viewfinder", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof CameraCanvas; } });
    }

    /** The single-task sync ends with its own popup on the main list. */
    static void endOfSync() throws Exception
    {
        assertEquals("successfully finished synchronization", Phone.popupText());
        Phone.answer(true);
        shows(app.mainList);
    }

    /** Sends the command with this label, as added to the current screen, to that screen's listener. */
    static void press(String label) throws Exception
    {
        Displayable d = Phone.current();
        // getCommands and getCommandListener are reached through reflection on Displayable, with
        // setAccessible, to read the screen's commands and listener.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector)commands.invoke(d);
        for(int i = 0; i < all.size(); i++)
            if(((Command)all.elementAt(i)).getLabel().equals(label))
            {
                ((CommandListener)listener.invoke(d)).commandAction((Command)all.elementAt(i), d);
                // Only the first command with a matching label is sent.
                return;
            }
        throw new AssertionError("no command " + label + " on " + d);
    }
}
