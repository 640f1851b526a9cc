/*
 * Draws one day as a vertical timeline, with hour rules and labels down the left, a row of narrow
 * column panels that scrolls sideways, PlaceBox events laid over the timeline, and a scroll bar
 * whose handle follows the first shown hour. Panels read the day start, timeline height and first
 * hour through Panel's static setters, and paint updates these before it paints any panel. Up and
 * down first try to move the selected event and otherwise scroll by one hour, while left and right
 * move the selected column. While a popup is shown, its commands replace the canvas's own and this
 * canvas becomes the listener, which passes commands on to the popup.
 */
package unnamed;

import components.PopupElement;

import findMe.Friend;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The activity shows a collection of PlaceBoxes on the day timeline.
 * 
 */
public final class TimelineCanvas extends Canvas implements CommandListener, PopupListener {
	public static final Font font;

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	
	/**
	 * Midnight of the shown day in epoch milliseconds; moveToEvent measures the view start from
	 * it.
	 */
	private long dayStart;
	public Vector items;
	private Vector events;
	/**
	 * First hour shown at the top, kept within 0 to 18 so that six hour bands never pass midnight.
	 */
	private int startHour = 0;
	/**
	 * selectedIndex is the selected column in items, previousIndex holds its value before the last
	 * left or right key, and scrollOffset is the first column drawn.
	 */
	private int selectedIndex = 0;
	private int previousIndex = 0;
	private int scrollOffset = 0;
	/**
	 * Index into events of the selected PlaceBox, or -1 when none is selected.
	 */
	private int selectedEvent = -1;

	public PopupElement popup = null;
	/**
	 * commands and commandListener keep the canvas's own commands and listener so that show can
	 * restore them when a popup is cleared.
	 */
	public Vector commands;
	public Displayable displayable;
	public CommandListener commandListener;

	/**
	 * Creates a new timeline starting at midnight of the given day.
	 */
	public TimelineCanvas(Calendar day) {
		// The caller's Calendar is changed in place to midnight of its day.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		dayStart = day.getTime().getTime();
		startHour = 12;
	}
	
	/**
	 * Adds an item to the list.
	 */
	public final void addItem(Panel item) {
		// Every panel shares this one day start through Panel's static setter.
		Panel.setDayStart(dayStart);
		if (item instanceof PlaceBox) {
			if (events == null) {
				events = new Vector();
			}
			events.addElement(item);
			Utils.sortVector(events);
			// moveToEvent(0) selects an event only while none is selected; with a selection,
			// direction 0 changes nothing.
			this.moveToEvent(0);
		} else {
			if (items == null) {
				items = new Vector();
			}
			items.addElement(item);
		}
	}
	
	public final void paint(Graphics g) {
		int xoff = 0;
		int yoff = 0;
		// Width left of the scroll bar, minus a 1-pixel gap.
		int w = getWidth()-SelectableCanvas.scrollBarWidth-1;
		int h = getHeight();
		
		g.setFont(font);
		
		if (popup != null) {
			g.setColor(220, 220, 220);
		} else {
			g.setColor(255, 255, 255);
		}
		g.fillRect(xoff, yoff, getWidth(), getHeight());

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

		// The header shows the selected column's friend name, centred, when that column is a
		// FriendBar.
		if (items != null && items.size() > selectedIndex) {
			if (items.elementAt(selectedIndex) instanceof FriendBar) {
				g.setColor(0xF2, 0x65, 0x22);
				Friend friend = ((FriendBar)items.elementAt(selectedIndex)).getFriend();
				if (friend != null) {
					g.drawString(friend.name + " " + friend.surname,
							xoff+((w - g.getFont().stringWidth(friend.name + " " + friend.surname))/2),
							yoff, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		
		int x = xoff;
		int y = yoff;
		// Panels start one text line plus 5 pixels below the top, under the name header.
		int itemY = y + g.getFont().getHeight()+5;
		w -= 4;
		int itemH = h - itemY - 2;
		// Columns start after the widest hour label, " 24.hrs ", plus 4 pixels.
		int itemX = g.getFont().stringWidth(" 24.hrs ") + 4;
		// Estimates how many columns fit, at 8 pixels each (5 wide plus a 3 gap) after one 15-wide
		// selected column; for example, 100 free pixels give (100-15)/8+1 = 11.
		int occurrences = ((w-itemX-15)/8)+1;
		
		// Moving right pushes scrollOffset so the selection stays within occurrences of the first
		// drawn column; moving left from the first drawn column makes the new selection the first
		// drawn.
		if (previousIndex < selectedIndex) {
			if (scrollOffset < selectedIndex-occurrences) {
				scrollOffset = selectedIndex-occurrences;
			}
		} else if (previousIndex > selectedIndex) {
			if (scrollOffset == previousIndex) {
				scrollOffset = selectedIndex;
			}
		}

		Panel.setTimelineHeight(itemH);
		// The shared startHour is the first shown hour. FriendBar subtracts it from each entry's
		// hour.
		Panel.setStartHour(startHour);

		// Draw the non-event cells.
		if (items != null && items.size() > 0) {
			for (int i=scrollOffset; i<items.size(); i++) {
				Panel item = (Panel)items.elementAt(i);
				item.selected = (i == selectedIndex);

				if (item.selected) {
					// The selected column gets a 15-pixel clip and the others 5, each followed by
					// a 3-pixel gap, and each panel takes its bounds from the clip.
					g.setClip(itemX, itemY, 15, itemY+itemH);
					item.paint(g);
					itemX += 15;
				} else {
					g.setClip(itemX, itemY, 5, itemY+itemH);
					item.paint(g);
					itemX += 5;
				}
				itemX += 3;
			}
		}
		
		g.setClip(xoff, 0, getWidth(), getHeight());
		g.setColor(0xbc, 0xbe, 0xc0);
		// The timeline height is split into six equal bands, one per hour.
		int space = itemH / 6;

		// Draw the timeline.
		g.drawLine(x+2, itemY, x+2, itemY+space*6);
		// Even hours get a rule across the full width and odd hours a 5-pixel tick.
		for (int i=0; i<9; i++) {
			if ((i + startHour) % 2 == 0) {
				g.drawLine(x+2, itemY+space*i, x+2 + w, itemY+space*i);
			} else {
				g.drawLine(x+2, itemY+space*i, x+2+5, itemY+space*i);
			}
		}
		int textoffset = (g.getFont().getHeight()/2);

		for (int i=0; i<7; i++) {
			// Only hours divisible by 4 are labelled, on a white box that hides the rules behind
			// the text; for example, startHour 12 labels 12 and 16 at bands 0 and 4.
			if ((i+startHour) % 4 == 0) {
				g.setColor(255, 255, 255);
				g.fillRect(x+4, itemY + (space*i)-textoffset, 
					g.getFont().stringWidth(" "+(i+startHour)+".hrs "),
					g.getFont().getHeight());
				g.setColor(0, 0, 0);
				g.drawString(" "+(i+startHour)+".hrs ", x+4, itemY + (space*i)-textoffset, 
					Graphics.LEFT | Graphics.TOP);
			}
		}

		// Draw the events.
		if (events != null) {
			for (int i=0; i<events.size(); i++) {
				// Events are clipped to the area right of the hour labels and painted after the
				// columns, so they lie on top of them.
				g.setClip(x+4+g.getFont().stringWidth(" 24.hrs "), itemY, 
						w-2-g.getFont().stringWidth(" 24.hrs "), itemH);
				((Panel)events.elementAt(i)).paint(g);
			}
		}

		if (selectedEvent > -1) {
			g.setColor(255, 255, 255);
			g.setFont(font);
			String selectedText = ((PlaceBox)events.elementAt(selectedEvent)).getPlaceName();
			// The place name is cut to at most 18 characters and drawn on white, ending at w, at
			// the top of the timeline.
			selectedText = selectedText.substring(0, Math.min(selectedText.length(), 18));
			
			g.fillRect(w-g.getFont().stringWidth(selectedText), itemY, w, g.getFont().getHeight()+5);
			g.setColor(0, 0, 0);
			g.drawString(selectedText, w-g.getFont().stringWidth(selectedText), itemY, Graphics.LEFT | Graphics.TOP);			
		}

		// The popup is clipped to keep it off the scroll bar.
		g.setClip(xoff, yoff, getWidth()-SelectableCanvas.scrollBarWidth-1, getHeight());

		if (popup != null) {
			popup.paint(g);
		}

		g.setClip(xoff, yoff, getWidth(), getHeight());

		// Draw scroll bar.
		int barX = getWidth() - SelectableCanvas.scrollBarWidth;

		g.setColor(0xF2, 0x65, 0x22);
		g.fillRect(barX+1, 1, SelectableCanvas.scrollBarWidth-2, SelectableCanvas.scrollBarWidth);
		g.fillRect(barX+1, getHeight()-SelectableCanvas.scrollBarWidth-1, SelectableCanvas.scrollBarWidth-2, SelectableCanvas.scrollBarWidth);
		
		g.setColor(0xBE, 0xBE, 0xBE);
		int numerator = 25;
		// The handle takes 25 percent of the track between the two end boxes.
		int handleSize = (((getHeight()-(2*SelectableCanvas.scrollBarWidth))*numerator)/100);
		int slideableSize = (getHeight()-(2*SelectableCanvas.scrollBarWidth))-handleSize;
		// Hours 0 to 18 map to 0 to 100 percent of the slideable track. For example, startHour 9
		// gives 50, which puts the handle halfway.
		int scrollBarPosition = (startHour*100/18);

		// For example, a 120-pixel slideable track and startHour 18 give an offset of 120, so the
		// handle sits at the bottom.
		int bottomOffset = ((slideableSize*scrollBarPosition)/100);
		g.fillRect(barX+1, SelectableCanvas.scrollBarWidth+1+bottomOffset, SelectableCanvas.scrollBarWidth-2, handleSize);

		g.setColor(0, 0, 0);
		g.drawRect(barX, 1, SelectableCanvas.scrollBarWidth-1, getHeight());
	}
	
	public final void pointerPressed(int x, int y) {
		// A tap in the scroll bar strip, or within 2 pixels left of it, scrolls one hour. The
		// upper half scrolls up and the lower half scrolls down, within 0 to 18.
		if (x >= getWidth()-SelectableCanvas.scrollBarWidth-2) {
			startHour = (y < (getHeight()/2) ? 
							Math.max(startHour-1, 0) :
							Math.min(18, startHour+1)
						);
		}
		repaint();
	}
	
	public final void keyPressed(int key) {
		// startHour changes only when the selected event did not move, so the view scrolls once
		// the selection reaches an end or the next event is not yet in view.
		if (getGameAction(key) == Canvas.UP) {
			if (!moveToEvent(-1)) {
				startHour = Math.max(startHour-1, 0);
			}
		} else if (getGameAction(key) == Canvas.DOWN) {
			if (!moveToEvent(1)) {
				startHour = Math.min(18, startHour+1);
			}
		} else if (getGameAction(key) == Canvas.RIGHT) {
			previousIndex = selectedIndex;
			// A timeline of place boxes only has no items, so the selection stays at 0.
			selectedIndex = Math.min(selectedIndex+1, items == null ? 0 : items.size()-1);
		} else if (getGameAction(key) == Canvas.LEFT) {
			previousIndex = selectedIndex;
			selectedIndex = Math.max(selectedIndex-1, 0);
		}
		repaint();
	}
	
	private boolean moveToEvent(int direction) {
		if (events == null || events.size() <= 0) {
			return false;
		}

		// startTime is the view start, the shown day at startHour o'clock.
		Calendar startTime = Calendar.getInstance();
		startTime.setTime(new Date(dayStart));
		startTime.set(Calendar.HOUR_OF_DAY, startHour);
		
		
		// With nothing selected, the first event starting at or after the view start is selected,
		// but false is still returned, so the caller also scrolls.
		if (selectedEvent == -1) {
			boolean found = false;
			// Only the first event at or after the view start becomes selected. All
			// the others are unselected.
			for (int i=0; i<events.size(); i++) {
				PlaceBox place = (PlaceBox)events.elementAt(i);
				if (place.slot.startTime < startTime.getTime().getTime() 
						|| place.slot.startTime < startTime.getTime().getTime()
						|| found) {
					place.selected = false;
				} else {
					place.selected = true;
					found = true;
					selectedEvent = i;
				}
			}
		} else if (direction > 0) {
			if (selectedEvent == events.size()-1) {
				return false;
			}

			PlaceBox nextPlace = (PlaceBox)events.elementAt(selectedEvent+1);
			// The next event is selected only if it ends within the six shown hours; for example,
			// with startHour 12 an event ending at 17:30 qualifies and one ending at 18:30 does
			// not.
			if (startTime.getTime().getTime() + (1000*60*60*6) >= nextPlace.slot.endTime) {
				((PlaceBox)events.elementAt(selectedEvent)).selected = false;
				nextPlace.selected = true;
				selectedEvent++;
				return true;
			}
		} else if (direction < 0) {
			if (selectedEvent == 0) {
				return false;
			}

			PlaceBox previousPlace = (PlaceBox)events.elementAt(selectedEvent-1);
			// The previous event is selected only if it starts at or after the view start.
			if (startTime.getTime().getTime() <= previousPlace.slot.startTime) {
				((PlaceBox)events.elementAt(selectedEvent)).selected = false;
				previousPlace.selected = true;
				selectedEvent--;
				return true;
			}
		}
		
		return false;
	}
	
	public final void keyRepeated(int key) {
		// A held key repeats the same move or scroll.
		keyPressed(key);
	}
	
	public final void show(PopupElement popup) {
		// Removes the commands now on the canvas first: the old popup's if one is shown, otherwise
		// the canvas's own.
		if (this.popup != null) {
			Command[] pops = this.popup.getCommands();
			for (int i=0; i<pops.length; i++) {
				super.removeCommand(pops[i]);
			}
		} else {
			for (int i=0; i<commands.size(); i++) {
				super.removeCommand((Command)commands.elementAt(i));
			}
		}
		
		this.popup = popup;
		
		if (this.popup != null) {
			Command[] pops = this.popup.getCommands();
			for (int i=0; i<pops.length; i++) {
				super.addCommand(pops[i]);
			}
			// Calls go through super so that popup commands and this listener are not recorded in
			// commands or commandListener.
			super.setCommandListener(this);
		} else {
			for (int i=0; i<commands.size(); i++) {
				super.addCommand((Command)commands.elementAt(i));
			}
			super.setCommandListener(commandListener);
		}
		
		repaint();
	}
	/**
	 * Records each command so that show can put it back after a popup closes.
	 */
	public final void addCommand(Command cmd) {
		super.addCommand(cmd);
		if (commands == null) {
			commands = new Vector();
		}
		commands.addElement(cmd);
	}
	
	public final void removeCommand(Command cmd) {
		super.removeCommand(cmd);
		if (commands != null) {
			commands.removeElement(cmd);
		}
	}
	
	public final void setCommandListener(CommandListener l) {
		super.setCommandListener(l);
		// Kept so that show can restore this listener when the popup is cleared.
		commandListener = l;
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		// show makes this canvas the listener only while a popup is shown, and commands are handed
		// to that popup.
		if (popup != null) {
			popup.handleCommand(command);
		}
		repaint();
	}
}
