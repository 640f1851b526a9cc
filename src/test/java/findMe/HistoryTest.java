/*
 * Exercises the history screens: the DatePickerScreen opened from the main list and the
 * TimelineCanvas it shows for the chosen day. Meetings are written with
 * DataStore.saveMeetingRecord and checked by painting the timeline into an off-screen Image and
 * sampling single pixels, so the geometry in hoursDrawn has to follow the canvas layout: a header,
 * six hour rows starting at 12, two contact columns and a place area. The static app is shared,
 * and after each test one back command leaves the shown screen so that pick, which waits for the
 * main list, can start again.
 */
package findMe;

import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DataStore;
import unnamed.DatePickerScreen;
import unnamed.FriendBar;
import unnamed.SelectableCanvas;
import unnamed.TimelineCanvas;

/** "history": the timeline of a picked day, drawn from the meetings store. */
public class HistoryTest
{
    static FindMe app;

    @BeforeClass
    public static void start() throws Exception
    {
        app = Phone.start();
    }

    @After
    public void back()
    {
        app.commandAction(app.backCommand, Phone.current());
    }

    @Test
    public void aDayWithMeetingsShowsTheContactsBarsAndThePlacesAtTheirHoursADayWithoutShowsNone() throws Exception
    {
        Friend anna = new Friend(), ben = new Friend();
        anna.createdAt = 7;
        ben.createdAt = 8;
        // Only the ids (createdAt) are set; the meeting records refer to the contacts by these
        // ids.
        app.getStorageFriends().addElement(anna);
        app.getStorageFriends().addElement(ben);
        Calendar day = Calendar.getInstance();
        // Yesterday is one LEFT away in the picker, which pick(-1) below relies on.
        day.add(Calendar.DATE, -1);
        // Anna met twice, Ben once alone and once at place 5001, as the encounters sync stores them.
        DataStore.saveMeetingRecord(7, 0, at(day, 13, 0), at(day, 14, 0), true);
        DataStore.saveMeetingRecord(7, 0, at(day, 16, 0), at(day, 17, 0), true);
        DataStore.saveMeetingRecord(8, 0, at(day, 12, 10), at(day, 12, 50), true);
        DataStore.saveMeetingRecord(8, 5001, at(day, 14, 0), at(day, 15, 0), true);

        // The timeline opens at 12.00 and shows six hours.
        TimelineCanvas yesterday = pick(-1);
        // One bar per contact; the place meeting adds no bar of its own.
        assertEquals(2, yesterday.items.size());
        // The order of the two bars is not assumed: Anna's column is taken from whichever bar
        // holds her.
        int annasColumn = ((FriendBar)yesterday.items.elementAt(0)).getFriend() == anna ? 0 : 1;
        assertSame(anna, ((FriendBar)yesterday.items.elementAt(annasColumn)).getFriend());
        assertSame(ben, ((FriendBar)yesterday.items.elementAt(1 - annasColumn)).getFriend());
        String[] drawn = hoursDrawn(yesterday);
        // Each sample is the middle of an hour: 13.30 and 16.30 fall in Anna's meetings, 12.30 in
        // Ben's, and 14.30 in the place meeting, read in the place area only.
        assertEquals("13 16 ", drawn[annasColumn]);
        assertEquals("12 ", drawn[1 - annasColumn]);
        assertEquals("14 ", drawn[2]);

        app.commandAction(app.backCommand, yesterday);
        TimelineCanvas today = pick(0);
        // A day without meetings leaves items null rather than empty, and nothing is painted in
        // the sampled spots.
        assertNull(today.items);
        drawn = hoursDrawn(today);
        assertEquals("", drawn[0] + drawn[1] + drawn[2]);
    }

    @Test
    public void steppingFromTheThirtyFirstOfJanuaryToTheNextMonthLandsInFebruary() throws Exception
    {
        Phone.select("history");
        DatePickerScreen picker = (DatePickerScreen)Phone.screen(DatePickerScreen.class);
        picker.calendar.set(Calendar.MONTH, Calendar.JANUARY);
        picker.calendar.set(Calendar.DATE, 31);
        // After a single FIRE, RIGHT steps the month (pick needs two FIREs to reach the day row);
        // keeping day 31 in February would overflow into March, which the month assertion rejects.
        picker.keyPressed(picker.getKeyCode(Canvas.FIRE));
        picker.keyPressed(picker.getKeyCode(Canvas.RIGHT));
        assertEquals(Calendar.FEBRUARY, picker.calendar.get(Calendar.MONTH));
        assertTrue(picker.calendar.get(Calendar.DATE) >= 28);
    }

    @Test
    public void rightOnADayWithOnlyAPlaceKeepsTheTimeline() throws Exception
    {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -3);
        // Contact id 0 stores a visit to a place without any contact.
        DataStore.saveMeetingRecord(0, 5002, at(day, 14, 0), at(day, 15, 0), true);
        TimelineCanvas timeline = pick(-3);
        timeline.keyPressed(timeline.getKeyCode(Canvas.RIGHT));
        // With no contact bar to move to, RIGHT must leave the timeline on screen.
        assertSame(timeline, Phone.current());
    }

    @Test
    public void aPlaceLeftSoonAfterTheFirstHourShownIsDrawn() throws Exception
    {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -5);
        // The visit ends at 12.15, so only its last quarter hour lies inside the shown hours.
        DataStore.saveMeetingRecord(0, 5003, at(day, 11, 30), at(day, 12, 15), true);
        TimelineCanvas timeline = pick(-5);
        Image image = Image.createImage(timeline.getWidth(), timeline.getHeight());
        timeline.paint(image.getGraphics());
        int top = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 5;
        int[] rgb = new int[1];
        // 12.07, in the place area right of the columns.
        image.getRGB(rgb, 0, 1, timeline.getWidth() - SelectableCanvas.scrollBarWidth - 10, top + (timeline.getHeight() - top - 2) / 6 / 8, 1, 1);
        // The mask drops the alpha byte so that only the colour is compared with white.
        assertTrue((rgb[0] & 0xFFFFFF) != 0xFFFFFF);
    }

    /**
     * Copies the day's date, sets the local time to hour:minute:00.000 and returns it as
     * milliseconds since the epoch.
     */
    static long at(Calendar day, int hour, int minute)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(day.getTime());
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime().getTime();
    }

    /** Opens "history", FIRE to the day row, LEFT/RIGHT by days, FIRE; returns the timeline shown. */
    static TimelineCanvas pick(int days) throws Exception
    {
        // Screen changes arrive asynchronously, so every step waits for the expected screen before
        // pressing keys.
        Phone.waitFor("the main list", new Phone.Condition() { public boolean holds() { return Phone.current() == FindMe.getInstance().mainList; } });
        Phone.select("history");
        Phone.waitFor("the date picker", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof DatePickerScreen; } });
        DatePickerScreen picker = (DatePickerScreen)Phone.current();
        picker.keyPressed(picker.getKeyCode(Canvas.FIRE));
        picker.keyPressed(picker.getKeyCode(Canvas.FIRE));
        // Negative days step LEFT, positive RIGHT, and 0 keeps today.
        for(int i = 0; i < Math.abs(days); i++)
            picker.keyPressed(picker.getKeyCode(days < 0 ? Canvas.LEFT : Canvas.RIGHT));
        picker.keyPressed(picker.getKeyCode(Canvas.FIRE));
        Phone.waitFor("the timeline", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof TimelineCanvas; } });
        return (TimelineCanvas)Phone.current();
    }

    /**
     * Paints the timeline and returns, for the first and second contact column and for the place
     * area right of the columns, the hours 12..17 whose middle is drawn on (not white).
     */
    static String[] hoursDrawn(TimelineCanvas t)
    {
        Image image = Image.createImage(t.getWidth(), t.getHeight());
        t.paint(image.getGraphics());
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // The header is the medium system font's height plus 5 pixels; the hour rows begin below
        // it.
        int top = font.getHeight() + 5;
        // Six hours share the height below the header less 2 pixels; for example a height of 320
        // with a header of 20 gives rows of 49 pixels.
        int hour = (t.getHeight() - top - 2) / 6;
        int column = font.stringWidth(" 24.hrs ") + 4;
        // Sample x positions: 7 pixels into the first column, 20 pixels into the column after it,
        // and 10 pixels left of the scroll bar for the place area.
        int[] x = {column + 7, column + 15 + 3 + 2, t.getWidth() - SelectableCanvas.scrollBarWidth - 10};
        String[] drawn = {"", "", ""};
        int[] rgb = new int[1];
        for(int i = 0; i < 3; i++)
            for(int h = 12; h < 18; h++)
            {
                // Samples the middle of each hour row, so h = 12 is read half a row below the
                // header.
                image.getRGB(rgb, 0, 1, x[i], top + (h - 12) * hour + hour / 2, 1, 1);
                // The place box also covers the columns, so they are read outside its hour.
                if((rgb[0] & 0xFFFFFF) != 0xFFFFFF && (i == 2 || h != 14)) drawn[i] += h + " ";
            }
        return drawn;
    }
}
