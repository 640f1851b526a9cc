package unnamed;

import findMe.FindMe;
import findMe.Friend;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One friend's column on the timeline, with a bar for each TimedEntry.
 */
public final class FriendBar extends Panel {
	private Vector events;
	private Friend friend;

	public final void paint(Graphics g) {
		// All geometry comes from the clip TimelineCanvas sets before painting.
		int timelineXOffset = g.getClipX();
		int timelineYOffset = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();

		int r = 0;
		int gr = 0;
		int b = 0;

		if (selected) {
			r = 242;
			gr = 101;
			b = 34;
		}

		g.setColor(r, gr, b);

		int startY = -1;
		int endY = -1;
		for (int i=0; i<events.size(); i++) {
			TimedEntry event = (TimedEntry)events.elementAt(i);
			
			Calendar timeCal = Calendar.getInstance();
			timeCal.setTime(new Date(event.startTime));
			int sHour = timeCal.get(Calendar.HOUR_OF_DAY);
			int sMinute = timeCal.get(Calendar.MINUTE);

			// Calculate the minute and hour of the start time. If this 
			// happened before the last we cacked, just move it to 00:00
			// for our purposes.
			if (event.startTime < dayStart) {
				timeCal = Calendar.getInstance();
				timeCal.setTime(new Date(dayStart));
				sHour = 0;
				sMinute = 0;
			}

			// Each hour takes a sixth of the height; offset by the hours
			// after the first shown hour plus the minutes.
			int sY = Math.max(((timelineHeight*4/24)*(sHour-startHour)) 
								+ ((timelineHeight*4*sMinute/(60*24))), 0);
			if (i == 0) { 
				startY = sY;
			}

			// endTime is the end instant, not a length.
			timeCal.setTime(new Date(event.endTime));
			int eHour = timeCal.get(Calendar.HOUR_OF_DAY);
			int eMinute = timeCal.get(Calendar.MINUTE);

			// Calculate the number of miliseconds in a day.
			int millisecondsInDay = 1000*60*60*24;
			// An end more than one day (86,400,000 ms) after the day start is drawn as 23:59.
			if (event.endTime > dayStart + millisecondsInDay) {
				eHour = 23;
				eMinute = 59;
			}

			// Same calculation as the start but for end time, capped
			// at the bottom of the timeline.
			int eY = Math.min(((timelineHeight*4/24)*(eHour-startHour)) + 
							((timelineHeight*4*eMinute/(60*24))),h);
			if (i == events.size() - 1) {
				endY = eY;
			}

			g.fillRect(timelineXOffset, 
						timelineYOffset + sY, 
						w, 
						eY - sY);
		}

		// The selected column shows a down arrow when its first entry starts below the view, and
		// an up arrow when its last entry ends above it.
		if (selected && startY > timelineYOffset + h) {
			int xPoint = timelineXOffset;
			int yPoint = h - 15;
			g.fillTriangle(xPoint, yPoint, 
						   xPoint+w, yPoint,
						   xPoint+w/2, yPoint+10);
		} else if (selected && endY + 10 < timelineYOffset) {
			int xPoint = timelineXOffset;
			int yPoint = timelineYOffset + 15;
			g.fillTriangle(xPoint, yPoint, 
						   xPoint+w, yPoint,
						   xPoint+w/2, yPoint-10);
		}
	}

	public final void addEvent(TimedEntry entry) {
		if (events == null) {
			events = new Vector();
		}
		events.addElement(entry);
		// Sorting keeps the earliest entry first, which startY and getFriend rely on.
		Utils.sortVector(events);
	}

	public final Friend getFriend() {
		// The result is cached once found. With no entries it returns null. After a storage error
		// it stays null and is looked up again on the next call.
		if (friend == null) {
			try {
				if (events == null || events.size() < 1) {
					return null;
				}

				friend = FindMe.getInstance()
									.getStorageFriend(((TimedEntry)events.elementAt(0)).friendCreatedAt);
				if (friend == null) {
					friend = DataStore.loadRemovedFriend(((TimedEntry)events.elementAt(0)).friendCreatedAt);
				}
			} catch (StorageException e) {
			}
		}
		return friend;
	}
}
