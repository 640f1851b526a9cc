package findMe;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import screens.ListScreen;
import syncserver.SyncServer;
import unnamed.DataStore;
import unnamed.ImageBlock;
import unnamed.PageScreen;

/**
 * "where am I" with the JSR-179 stand-in (fixes from the file named by findme.gps.file) and the sync server stand-in
 * seeded with stubs/syncserver/seed.txt; the phone has no stored GPS choice, so it uses its own GPS.
 */
public class WhereAmITest
{
    static SyncServer server;
    static FindMe app;

    @BeforeClass
    public static void registeredPhone() throws Exception
    {
        server = Phone.seededServer();
        app = Phone.registered(42, "tester");
        assertNull(DataStore.readProfileValue("gpsMethod"));
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    @Test
    public void aFixOnASeededPlaceShowsItsPageAndAddToMyPlacesIsKeptByTheServerAfterASync() throws Exception
    {
        whereAmI("52.530000 13.390000");
        PageScreen page = page();
        assertEquals("|park cafe|[place image]|terrace with a view of the pond|", text(page));
        assertTrue(commands(page).contains(app.get_addToMyPlaces()));
        assertEquals(5004, app.getClient().getCurrentPlace().recordId);

        app.commandAction(app.get_addToMyPlaces(), page);
        assertEquals("added to my places", answer(page));
        assertTrue(DataStore.hasPlace(5004));

        assertFalse(server.users.get(42L).places.contains(5004L));
        show(app.mainList);
        Phone.select("synchronize");
        Phone.answer(true);
        assertTrue(server.users.get(42L).places.contains(5004L));
        assertTrue(DataStore.hasPlace(5004));
    }

    @Test
    public void aFixNearPlacesShowsTheNearbyListAndSetCurrentGpsPlaceMakesTheChosenOneTheCurrentPlace() throws Exception
    {
        // about 100 m north of the central station, 570 m from the market hall, further from the others
        whereAmI("52.520900 13.404954");
        Phone.waitFor("the nearby places", new Phone.Condition() { public boolean holds() { Object d = Phone.current(); return d instanceof ListScreen && ((ListScreen)d).listKind == 22; } });
        ListScreen list = (ListScreen)Phone.current();
        assertEquals("Choose from nearby places.", Phone.popupText());
        Phone.answer(true);
        assertEquals(2, list.size());
        assertEquals("central station", list.getString(0));
        assertEquals("market hall", list.getString(1));
        assertTrue(commands(list).contains(app.get_setCurrentGPSPlace()));

        list.setSelectedIndex(1, true);
        app.commandAction(app.get_setCurrentGPSPlace(), list);
        assertEquals("current place: market hall", Phone.popupText());
        Phone.answer(true);
        assertEquals(5002, app.getClient().getCurrentPlace().recordId);
        assertEquals("market hall", app.getClient().getCurrentPlace().title);
    }

    @Test
    public void aFixFarFromEveryPlaceShowsTheMapAndNoFixShowsUnknownLocation() throws Exception
    {
        whereAmI("48.1173 11.5167 545.4");
        PageScreen page = page();
        assertEquals("|[image]|", text(page));
        Image map = ((ImageBlock)items(page).elementAt(0)).image;
        int[] centre = new int[1];
        map.getRGB(centre, 0, 1, map.getWidth() / 2, map.getHeight() / 2, 1, 1);
        assertEquals("the user's cross in the middle of the server's map", 0xe02020, centre[0] & 0xffffff);
        assertEquals(48.1173, app.curLocation.getPosition().latitude, 1e-9);

        // twice, so a result screen kept from one lookup to the next would show its lines twice
        for(int i = 0; i < 2; i++)
        {
            whereAmI("-");
            assertEquals("|unknown location|Unable to determin position. Make sure your GPS settings are correct and this application is allowed to connect to the GPS device.|",
                text(page()));
            assertNull(app.curLocation);
        }
    }

    /** Puts the fixes in a new file for the JSR-179 stand-in and runs "where am I" from the main list. */
    static void whereAmI(String fixes) throws Exception
    {
        File file = File.createTempFile("fixes", ".txt");
        FileWriter out = new FileWriter(file);
        out.write(fixes + "\n");
        out.close();
        System.setProperty("findme.gps.file", file.getPath());
        show(app.mainList);
        Phone.select("where am I");
    }

    static void show(final Displayable d) throws Exception
    {
        app.getDisplay().setCurrent(d);
        Phone.waitFor("the screen to show", new Phone.Condition() { public boolean holds() { return Phone.current() == d; } });
    }

    /** Waits for the result page of "where am I". */
    static PageScreen page() throws Exception
    {
        Phone.waitFor("the result page", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof PageScreen; } });
        return (PageScreen)Phone.current();
    }

    static Vector items(PageScreen page) throws Exception
    {
        return (Vector)Phone.field(page, "items");
    }

    /** The page's texts as "|title|[place image]|text|"; "[image]" stands for another picture. */
    static String text(PageScreen page) throws Exception
    {
        Vector items = items(page);
        String text = "|";
        for(int i = 0; i < items.size(); i++)
        {
            Object item = items.elementAt(i);
            if(item instanceof ImageBlock) text += ((ImageBlock)item).image == app.defaultPlaceImage ? "[place image]|" : "[image]|";
            else text += Phone.field(item, "text") + "|";
        }
        return text;
    }

    /** The commands the screen offers (MicroEmulator keeps them in Displayable.getCommands). */
    static Vector commands(Displayable d) throws Exception
    {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector)m.invoke(d);
    }

    /** Waits for the popup on the page, answers it with OK and returns its text. */
    static String answer(final PageScreen page) throws Exception
    {
        Phone.waitFor("a popup on the page", new Phone.Condition() { public boolean holds() { return page.popup != null; } });
        Command ok = page.popup.getCommands()[0];
        String text = (String)Phone.field(page.popup, "message");
        page.commandAction(ok, page);
        return text;
    }
}
