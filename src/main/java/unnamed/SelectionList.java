/*
 * A focusable list item with a wrapped heading above a column of ChoiceOption entries. layout
 * precomputes the item's height, and paint draws the heading and the indented options, showing the
 * cursor only while the list has focus. canMove and handleKey move the cursor with UP and DOWN and
 * toggle marks with FIRE.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A titled list of options; selection mode 1 allows only one marked option
public final class SelectionList extends ScreenItem
{
	public Vector items;
	/**
	 * Cursor position; paint resets it to 0 whenever it is out of range, including for an empty
	 * list.
	 */
	private int selectedIndex;
	/**
	 * 1 keeps at most one option marked; any other value lets options toggle independently.
	 */
	private int selectionMode;
	public String heading;
	public SelectionList(int selectionMode)
	{
		this.items = new Vector();
		this.selectionMode = selectionMode;
	}
	public final void commandAction(Command command, Displayable sender)
	{
	}

	public final void paint(Graphics g)
	{
		int x = g.getClipX();
		int y = g.getClipY();
		int width = g.getClipWidth();
		int height = super.height;
		if(super.selected)
		{
			g.setColor(220,220,220);
			g.fillRect(x+1,y,width-3,height-1);
			g.setColor(20,20,20);
			g.drawRect(x+1,y,width-3,height-1);
		}
		Vector lines = wrapText(heading, g.getFont(), width);
		for(int i=0;i<lines.size();i++)
		{
			g.drawString((String)lines.elementAt(i), x+3, y, Graphics.TOP | Graphics.LEFT);
			y += g.getFont().getHeight()+1;
		}
		if(selectedIndex < 0 || selectedIndex > items.size()-1)
		{
			selectedIndex = 0;
		}
		for(int i=0;i<items.size();i++)
		{
			ChoiceOption choiceOption = (ChoiceOption)items.elementAt(i);
			// checked is set only on the cursor option while the list has focus; the chosen state
			// itself lives in marked.
			choiceOption.checked = (selectedIndex == i && super.selected);
			g.setClip(x+10, y, width-10, choiceOption.getHeight(g.getFont(),width));
			choiceOption.paint(g);
			y += choiceOption.getHeight(g.getFont(),width-10)+1;
		}
	}
	
	public final void layout(Font font, int width)
	{
		Vector lines = wrapText(heading, font, width - 10);
		// Height is (font height + 1) per heading line, plus 1 plus each option's height. Two
		// lines of a 12-pixel font and three 14-pixel options give 26 + 45 = 71.
		int height = lines.size() * (font.getHeight()+1);
		for(int i=0;i<items.size();i++)
		{
			ChoiceOption choiceOption = (ChoiceOption)items.elementAt(i);
			height += 1+choiceOption.getHeight(font, width-20);
		}
		super.height = height;
	}
	
	public final void addItem(ChoiceOption choiceOption)
	{
		items.addElement(choiceOption);
	}
	
	public final String getTitle()
	{
		return heading;
	}
	
	public final void setTitle(String title)
	{
		this.heading = title;
	}
	
	public final boolean canMove(int key)
	{
		// Returns true for FIRE, or when UP or DOWN can still move the cursor; it returns false at
		// either end and for any other key.
		if(super.owner.getGameAction(key) == Canvas.UP)
		{
			if(selectedIndex > 0)
			{
				return true;
			}
		}
		else if(super.owner.getGameAction(key) == Canvas.DOWN)
		{
			if(selectedIndex < items.size()-1)
			{
				return true;
			}
		}
		else if(super.owner.getGameAction(key) == Canvas.FIRE)
		{
			return true;
		}
		return false;
	}

	public final void handleKey(int key)
	{
		if(super.owner.getGameAction(key) == Canvas.UP)
		{
			if(selectedIndex > 0)
			{
				selectedIndex--;
			}
		}
		else if(super.owner.getGameAction(key) == Canvas.DOWN)
		{
			if(selectedIndex < items.size()-1)
			{
				selectedIndex++;
			}
		}
		else if(super.owner.getGameAction(key) == Canvas.FIRE)
		{
			ChoiceOption choiceOption = (ChoiceOption)items.elementAt(selectedIndex);
			if(selectionMode == 1)
			{
				// In single mode, FIRE on an unmarked option clears all marks and then marks it,
				// while FIRE on the marked one clears it, so none may end up marked.
				if(!choiceOption.marked)
				{
					for(int i=0;i<items.size();i++)
					{
						ChoiceOption choiceOption2 = (ChoiceOption)items.elementAt(i);
						choiceOption2.marked = false;
					}
					choiceOption.marked = true;
				}
				else
				{
					choiceOption.marked = false;
				}
			}
			else
			{
				choiceOption.marked = !choiceOption.marked;
			}
		}
		super.owner.repaint();
	}
}
