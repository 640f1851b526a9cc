/*
 * Provides an abstract MIDP list screen that implements Choice over a Vector of items and keeps
 * one selectedIndex. Arrow keys, multi-tap letter keys, taps on rows, and taps or drags on the
 * right-hand scroll bar move that index. Subclasses supply paint() and append(). Commands added
 * through addCommand are recorded, so show() can swap them for a popup's commands and later
 * restore them along with the stored listener.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SelectableCanvas
	extends Canvas
	implements Choice, CommandListener, PopupListener
{

	public static final Font normalFont, selectedFont;

	/**
	 * Width in pixels of the scroll bar strip at the right edge; the pointer handlers treat x
	 * beyond getWidth() - scrollBarWidth - 2 as the bar.
	 */
	public static int scrollBarWidth = 5;
	
	public Command actionCommand;
	
	public Vector items;
	public Vector extraItems;
	
	/**
	 * -1 means nothing is selected; deleteAll() sets this value again.
	 */
	public int selectedIndex = -1;
	public int previousIndex = 0;
	public int firstVisibleIndex = 0;
	public int scrollStartIndex = 0;
	public int topOffset = 0;
	public int itemSpacing;
	public int lastPointerY;
	
	public CommandListener commandListener;
	
	public Image logo, bullet, headerImage;

	public int listStyle;
	//2: fire triggers the action command, 1: fire toggles the selected item
	public int selectMode = 2;
	
	public Vector commands;

	public Displayable parentScreen;

	static
	{
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	
	public final void paintScrollBar(Graphics g)
	{
		if(items == null || items.size() < 1) return;
		int xx = g.getClipX();
		int yy = g.getClipY();
		int height = g.getClipHeight() - topOffset - 1;
		int width = g.getClipWidth();
		
		int size = items.size();
		
		g.setColor(242,101,34);
		
		g.fillRect(xx + width - scrollBarWidth + 1, yy + topOffset + 1, scrollBarWidth - 2, scrollBarWidth);
		g.fillRect(xx + width - scrollBarWidth + 1, yy + topOffset + height - scrollBarWidth - 1, scrollBarWidth - 2, scrollBarWidth);

		g.setColor(190,190,190);
		// Every row's height is estimated from the first item alone: size - 1 unselected rows plus
		// one selected row, each with itemSpacing. Each extra item is then measured on its own.
		int fullHeight = (size - 1) * (((ListElement)items.elementAt(0)).measure(g.getFont(), width - scrollBarWidth - 2, false) + itemSpacing)
						+ (((ListElement)items.elementAt(0)).measure(g.getFont(), width - scrollBarWidth - 2, true) + itemSpacing);
		if(extraItems != null)
		{
			for(int i = 0; i < extraItems.size(); i++)
			{
				fullHeight += ((ListElement)extraItems.elementAt(i)).measure(g.getFont(), width - scrollBarWidth, false) + itemSpacing;
			}
		}
		
		// The bar's length is the visible fraction of fullHeight, capped at 100%, applied to the
		// track between the end squares. Its top follows selectedIndex as a percentage of size.
		// Example: height 200 and width 5 give a 190 track; fullHeight 400 gives 50%, so barHeight
		// is 95; selectedIndex 4 of 10 gives barTop (95 * 40) / 100 = 38.
		int barHeight = (height - 2 * scrollBarWidth) * Math.min(100, (height * 100) / fullHeight) / 100;
		int barTop = ((height - 2 * scrollBarWidth - barHeight) * ((selectedIndex * 100)/items.size() )) / 100;
		g.fillRect(xx + width - scrollBarWidth + 1, yy + topOffset + scrollBarWidth + 1 + barTop, scrollBarWidth - 2, barHeight);

		g.setColor(0,0,0);
		g.drawRect(xx + width - scrollBarWidth, yy + topOffset, scrollBarWidth - 1, height);
	}
	
	/**
	 * Draws a 20-pixel header band from the top of the clip: three rows in one colour, then one
	 * line per row down to a darker line at row 19.
	 */
	public static void paintHeaderBackground(Graphics g)
	{
		int xx = g.getClipX();
		int yy = g.getClipY();
		int width = g.getClipWidth();
		int height = g.getClipHeight();

		g.setColor(194,205,206);
		g.fillRect(xx, yy, width, 3);
		g.setColor(193,204,205);
		g.drawLine(xx, yy + 3, xx + width, yy + 3);
		g.setColor(189,202,203);
		g.drawLine(xx, yy + 4, xx + width, yy + 4);
		g.setColor(186,198,200);
		g.drawLine(xx, yy + 5, xx + width, yy + 5);
		g.setColor(181,195,197);
		g.drawLine(xx, yy + 6, xx + width, yy + 6);
		g.setColor(173,188,189);
		g.drawLine(xx, yy + 7, xx + width, yy + 7);
		g.setColor(169,185,186);
		g.drawLine(xx, yy + 8, xx + width, yy + 8);
		g.setColor(160,179,180);
		g.drawLine(xx, yy + 9, xx + width, yy + 9);
		g.setColor(159,178,179);
		g.drawLine(xx, yy + 10, xx + width, yy + 10);
		g.setColor(151,171,175);
		g.drawLine(xx, yy + 11, xx + width, yy + 11);
		g.setColor(141,164,166);
		g.drawLine(xx, yy + 12, xx + width, yy + 12);
		g.setColor(137,161,164);
		g.drawLine(xx, yy + 13, xx + width, yy + 13);
		g.setColor(138,162,165);
		g.drawLine(xx, yy + 14, xx + width, yy + 14);
		g.setColor(140,164,166);
		g.drawLine(xx, yy + 15, xx + width, yy + 15);
		g.setColor(141,165,166);
		g.drawLine(xx, yy + 16, xx + width, yy + 16);
		g.setColor(142,166,167);
		g.drawLine(xx, yy + 17, xx + width, yy + 17);
		g.setColor(144,168,171);
		g.drawLine(xx, yy + 18, xx + width, yy + 18);
		g.setColor(108,125,128);
		g.drawLine(xx, yy + 19, xx + width, yy + 19);
	}
	public boolean isSelected(int index)
	{
		if(index == selectedIndex)
		{
			return true;
		}
		return false;
	}
	
	public void delete(int index)
	{
		items.removeElementAt(index);
		// A deleted selected item moves the selection up one, and so does a deleted item above it,
		// so the same item stays selected. The selection never goes below 0.
		if(selectedIndex == index)
			selectedIndex = Math.max(selectedIndex - 1, 0);
		else if(index < selectedIndex)
			selectedIndex--;
	}
	
	public void setSelectedIndex(int index, boolean s)
	{
		selectedIndex = index;
	}
	
	public int size()
	{
		return items.size();
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	public abstract void paint(Graphics g);
	
	/**
	 * The canvas is its own listener only while a popup is set (see show()), so commands reach the
	 * popup here.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if(popup != null)popup.handleCommand(c);
		repaint();
	}
	
	/**
	 * Recording the command lets clearAddedCommands() and show() remove or restore it later.
	 * Adding the same command twice records it twice, and removeCommand drops only the first
	 * record.
	 */
	public void addCommand(Command cmd)
	{
		super.addCommand(cmd);
		if(commands == null)
			commands = new Vector();
		commands.addElement(cmd);
	}

	public void removeCommand(Command cmd)
	{
		super.removeCommand(cmd);
		if(commands != null)
		{
			 commands.removeElement(cmd);
		}
	}
	
	/**
	 * Commands put on the screen through super.addCommand directly, such as a popup's, are not
	 * touched. After this, show() has nothing to restore until new commands are added.
	 */
	public final void clearAddedCommands()
	{
		if(commands != null)
		{
			for(int i = 0; i < commands.size(); i++)
			{
				super.removeCommand((Command)commands.elementAt(i));
			}
			commands = null;
		}
	}


	
	public void deleteAll()
	{
		items = new Vector();
		extraItems = null;
		selectedIndex = -1;
	}
	
	/**
	 * Copies each item's selected flag into flags and counts the true ones. With 3 items and a
	 * 5-slot array, elementAt(3) throws after slots 0 to 2 are filled, and this becomes
	 * IllegalArgumentException. A shorter array just reads the first items.
	 */
	public int getSelectedFlags(boolean[] flags) throws IllegalArgumentException
	{
		int flagCount = 0;
		try
		{
			for(int i = 0; i < flags.length; i++)
			{
				if(((BaseItem)items.elementAt(i)).selected)
				{
					flags[i] = true;
					flagCount++;
				}
				else
					flags[i] = false;
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			throw new IllegalArgumentException();
		}
		return flagCount;
	}
	
	public String getString(int index)
	{
		return ((BaseItem)items.elementAt(index)).title;
	}
	
	public Image getImage(int elementNum)
	{
		return ((BaseItem)items.elementAt(elementNum)).getIcon();
	}
	
	public Font getFont(int elementNum)
	{
		return normalFont;
	}

	public void setFont(int elementNum, Font font)
	{
	}

	public int getFitPolicy()
	{
		return Choice.TEXT_WRAP_OFF;
	}

	public void setFitPolicy(int fitPolicy)
	{
	}

	public void setSelectedFlags(boolean[] selectedArray)
	{
	}

	public void insert(int elementNum, String stringPart, Image imagePart)
	{
		IconLabelItem item = new IconLabelItem(stringPart, imagePart);
		item.setParent(this);
		items.insertElementAt(item, elementNum);
	}

	/**
	 * Only the title changes; the image is ignored, and a bad index or an element that is not a
	 * BaseItem is skipped without error.
	 */
	public void set(int elementNum, String stringPart, Image imagePart)
	{
		try
		{
			BaseItem i = (BaseItem)items.elementAt(elementNum);
			i.title = stringPart;
		}
		catch(Exception e)
		{
		}
	}
	public void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
	}

	public long lastKeyTime;
	public int lastKeyCode;
	public char letterCursor;

	public BackgroundTask afterKeyAction = null;
	public void keyPressed(int keyCode)
	{
		if(items == null || items.size() == 0)
			return;
		// While a popup is set but not marked shown, every key is dropped, without running
		// afterKeyAction or repainting.
		if(popup != null && !popupShown)
		{
			return;
		}
		else if(keyCode > KEY_NUM1 && keyCode <= KEY_NUM9)//alphanumerical keys
		{
			// The strict comparison leaves out KEY_NUM1. Pressing the same digit again within 500
			// ms advances letterCursor from that key's first letter, so pressing 2 three times
			// quickly gives 'a', 'b', then 'c'.
			if(System.currentTimeMillis() - lastKeyTime < 500 && keyCode == lastKeyCode)
			{
				letterCursor ++;
			}
			else//start/reset letter navigation
			{
				lastKeyCode = keyCode;
				switch(keyCode)
				{
					case KEY_NUM2: letterCursor = 'a';break;
					case KEY_NUM3: letterCursor = 'd';break;
					case KEY_NUM4: letterCursor = 'g';break;
					case KEY_NUM5: letterCursor = 'j';break;
					case KEY_NUM6: letterCursor = 'm';break;
					case KEY_NUM7: letterCursor = 'p';break;
					case KEY_NUM8: letterCursor = 't';break;
					case KEY_NUM9: letterCursor = 'w';break;
				}
			}
			if(!(items.elementAt(0) instanceof ListItem))return;
			try
			{
				for(int i = 0; i < items.size(); i++)
				{
					// A rate of 0 selects that item and puts the one before it at the top. A
					// positive rate ends the search, and a negative rate keeps scanning.
					int rate = ((ListItem)items.elementAt(i)).distanceFromWordStart(letterCursor);
					if(rate == 0)
					{
						firstVisibleIndex = previousIndex = (i == 0) ? 0 : i -1;
						selectedIndex = i;
						break;
					}
					else if(rate > 0)
					{
						break;
					}
				}
			}
			catch(Exception e)
			{
				
			}
			lastKeyTime = System.currentTimeMillis();
		}
		else if(keyCode == KEY_POUND || keyCode == KEY_STAR)
		{
			// STAR within 100 ms after POUND shows a greeting popup the first time and sets
			// popupShown. Once popupShown is true, the same pair opens the log instead.
			if(System.currentTimeMillis() - lastKeyTime < 100 && keyCode == KEY_STAR && lastKeyCode == KEY_POUND)
			{
				if(!popupShown)
				{
					FindMe.getInstance().eventOccured(new PopupElement("hi "+FindMe.getInstance().getMe().nickname+"!" +
							" We hope you have as much fun with this application as we had developing it. " +
							"alex, jo & pat 04/08", true));
					synchronized(this)
					{
						popupShown = true;
					}
				}
				else
				{
					FindMe.getInstance().showLog();
				}
			}
			else
			{
				lastKeyCode = keyCode;
				lastKeyTime = System.currentTimeMillis();
			}
		}
		else if(getGameAction(keyCode) == UP)
		{
			// From -1, UP and DOWN both land on 0; both stop at the ends of items.
			previousIndex = selectedIndex;
			selectedIndex = Math.max(selectedIndex - 1, 0);
		}
		else if(getGameAction(keyCode) == DOWN)
		{
			previousIndex = selectedIndex;
			selectedIndex = Math.min(selectedIndex + 1, items.size() - 1);
		}
		else if(getGameAction(keyCode) == FIRE)
		{
			try
			{
				// Mode 2 sends actionCommand to the listener. Mode 1 toggles the selected item's
				// flag, but only when a listener is set. A NullPointerException here is ignored.
				if(commandListener != null && selectMode == 2)
					commandListener.commandAction(actionCommand, this);
				else if(commandListener != null && selectMode == 1)
 					((BaseItem)items.elementAt(getSelectedIndex())).selected = ! ((BaseItem)items.elementAt(getSelectedIndex())).selected;
			}
			catch(NullPointerException e)
			{
			}
		}
		// Runs after the selection has changed, so the task sees the new selectedIndex.
		if(afterKeyAction != null) afterKeyAction.send();
		repaint();
	}

	public PopupElement popup = null;
	public boolean popupShown = false;
	/**
	 * Passing null also clears popupShown. Commands are swapped through the super methods, so the
	 * commands record stays whole for the later restore.
	 */
	public final void show(PopupElement popupElement)
	{
		if(popupElement == null) popupShown = false;
		if(popup != null)
		{
			Command[] ca0 = popup.getCommands();
			for(int i = 0; i < ca0.length; i++)
				super.removeCommand(ca0[i]);
		}
		else if(commands != null)
		{
			for(int i = 0; i < commands.size(); i++)
				super.removeCommand((Command)commands.elementAt(i));
		}
		popup = popupElement;
		if(popup != null)
		{
			Command[] ca1 = popup.getCommands();//set commands 
			for(int i = 0; i < ca1.length; i++)
				super.addCommand(ca1[i]);
		}
		else if(commands != null)
		{
			for(int i = 0; i < commands.size(); i++)
				super.addCommand((Command)commands.elementAt(i));
		}
		// While a popup is set, the canvas listens itself and forwards to the popup in
		// commandAction. Otherwise the listener saved by setCommandListener is put back.
		super.setCommandListener((popup != null) ? this : commandListener);
		repaint();
	}

	public abstract int append(String stringPart, Image imagePart);

	public void setCommandListener(CommandListener listener)
	{
		super.setCommandListener(listener);
		this.commandListener = listener;
	}
	
	public void pointerPressed(int x, int y)
	{
		if(items == null)return;
		else
		{
			// A tap on a row selects it. Rows are walked from scrollStartIndex at topOffset, with
			// the selected one measured with selectedFont in its expanded form, so a tap in an
			// itemSpacing gap selects nothing.
			if(x < getWidth() - scrollBarWidth - 2)
			{
				int yy = topOffset;
				
				for(int i = scrollStartIndex; i < items.size(); i++)
				{
					int height = (selectedIndex != i) ? ((ListElement)items.elementAt(i)).measure(normalFont, getWidth(), false)
													: ((ListElement)items.elementAt(i)).measure(selectedFont, getWidth(), true);
	
					if(yy <= y && yy + height >= y)
					{
						selectedIndex = i;
						break;
					}
					yy += height + itemSpacing;
				}
			}
			else
			{
				lastPointerY = y;
				// A tap on the bar moves one item: up above the midpoint of the area below
				// topOffset, otherwise down. For example, height 300 and topOffset 20 put the
				// split at y 160.
				if(y < topOffset + (((Canvas)this).getHeight() - topOffset) / 2)
				{
					previousIndex = selectedIndex;
					selectedIndex = Math.max(selectedIndex - 1, 0);
				}
				else
				{
					previousIndex = selectedIndex;
					selectedIndex = Math.min(selectedIndex + 1, items.size() - 1);
				}
			}
		}
		repaint();
	}
	
	public void pointerReleased(int x, int y)
	{
		// A release in the list area is handled as FIRE, so a tap selects a row on press and acts
		// on it on release.
		if(x < getWidth() - scrollBarWidth - 2 )keyPressed(getKeyCode(FIRE));
	}
	
	public void pointerDragged(int x, int y)
	{
		if(items != null && x > getWidth() - scrollBarWidth - 2)
		{
			// Each drag event on the bar moves one item: up when the pointer is higher than
			// lastPointerY, otherwise down, even with no vertical movement.
			if(y < lastPointerY)
			{
				previousIndex = selectedIndex;
				selectedIndex = Math.max(selectedIndex - 1, 0);
			}
			else
			{
				previousIndex = selectedIndex;
				selectedIndex = Math.min(selectedIndex + 1, items.size() - 1);
			}
			lastPointerY = y;
			repaint();
		}
	}
}
