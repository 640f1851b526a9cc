package unnamed;

import findMe.FindMe;
import findMe.Friend;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import screens.ListScreen;

/**
 * Screen item which is capable of choosing friends from current friend
 *
 */
public final class FriendChooser extends ScreenItem
{ 
    public Friend selectedFriend = null;
	private Vector friends;
    public static final Command selectCommand = new Command("select", Command.OK, 1);
    public static final Command cancelCommand = new Command("cancel", Command.CANCEL, 1);
	
	/**
	 * Renders the screen element onto the graphics object
	 * @param g graphics object to render on
	 */
    public void paint( Graphics g )
    {
		// Placeholder shown unless the chosen friend has both a name and a surname.
		String text = "choose from my contacts";
		
		if(selectedFriend != null && selectedFriend.name != null && selectedFriend.surname != null) {
			text = selectedFriend.name + " " + selectedFriend.surname;
		}
		
    	int px = g.getClipX();
        int py0 = g.getClipY();
    	int pw = g.getClipWidth();
    	
        // Height comes from layout, so layout must run before painting to size the highlight and
        // text.
        int ph = height;

        
    	if( selected )
    	{
    		g.setColor(220, 220, 220);
            // Inset by one pixel on the left and two on the right, so the outline stays inside the
            // clip.
            g.fillRect( px + 1, py0, pw - 3, ph - 1 );
            g.setColor(20, 20, 20);
            g.drawRect( px + 1, py0, pw - 3, ph - 1);
    	}
        g.setColor(0, 0, 0);
        
        // Wrap widths and indents match layout, so the painted lines fill exactly the height
        // computed there.
        Vector titleVec = wrapText(title, g.getFont(), pw - 10);
        Vector textVec = wrapText(text, g.getFont(), pw - 20);
        
        int ofs = py0;
        for(int i = 0; i < titleVec.size(); i++)
        {
            //Write title line by line
            g.drawString((String)titleVec.elementAt(i), px + 3, ofs, Graphics.LEFT | Graphics.TOP);
            // Each line advances by the font height plus 2 pixels of spacing.
            ofs += (g.getFont().getHeight() + 2);
        }
        for(int i = 0; i < textVec.size(); i++)
        {
            //Write text line by line
            g.drawString((String)textVec.elementAt(i), px + 10, ofs, Graphics.LEFT | Graphics.TOP);
            ofs += (g.getFont().getHeight() + 2);
        }
    }

	/**
	 * Recalculates layout attributes of this screen element
	 * @param font current screen font
	 * @param width available screen width 
	 */
    public void layout( Font font, int width )
    {
		String text = "choose from my contacts";

    	
		if(selectedFriend != null && selectedFriend.name != null && selectedFriend.surname != null) {
			text = selectedFriend.name + " " + selectedFriend.surname;
		}
        Vector titleVec = wrapText(title, font, width - 10);
        Vector textVec = wrapText(text, font, width - 20);
        // Example: 2 title lines and 1 text line with a 14-pixel font give 3 * 16 = 48.
        height = (titleVec.size() + textVec.size()) * (font.getHeight()+2);
    }

    /**
     * Sets the selected friend, or clears it if the object is no friend
     * @param selectedFriend
     */
    public void setFriend(Object selectedFriend)
    {
    	try
    	{
    		this.selectedFriend = (Friend)selectedFriend;
    	}
    	catch (ClassCastException cce)
    	{
    		// A null argument also leaves no friend selected, since the cast succeeds and assigns
    		// null.
    		this.selectedFriend = null;
    	}
    }
    
    /**
     * Takes the friend chosen in the list and returns to the owner screen
     */
    public void commandAction(Command c, Displayable d) 
    {
    	// Only a SelectableCanvas may use this listener, or the cast throws.
    	SelectableCanvas ll = (SelectableCanvas)d;

    	if (c == selectCommand || c == ll.actionCommand)
    	{
    		try
    		{
				// The list rows were built from friends in the same order, so the selected index
				// picks the matching friend. A bad index is printed and leaves the previous
				// choice.
				selectedFriend= (Friend)friends.elementAt(ll.getSelectedIndex());
    			// The text may wrap to a different number of lines, so the height must be
    			// recomputed.
    			needsLayout  = true;
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    		}
		
	    	
    	}

    	// Every command, including cancel, returns to the owner screen.
    	FindMe.getInstance().getDisplay().setCurrent( owner);
    }    

    /**
     * Opens the list of stored friends on fire
     */
    public void handleKey( int keyCode )
    {
    	// The owner must be a Canvas for game actions to be read.
    	int gameAction = ((Canvas) owner).getGameAction( keyCode );
		
		if( gameAction == Canvas.FIRE )
		{
			friends = FindMe.getInstance().getStorageFriends();
			ListScreen ll  = new ListScreen();
			ll.listStyle = 3;
			ll.headerImage = FindMe.getInstance().logoFriends;
			ll.bullet = FindMe.getInstance().bulletSmall;
			ll.parentScreen = owner;
			ll.addCommand(selectCommand);
			ll.addCommand(cancelCommand);
	    	ll.setCommandListener(this);
	    	// Sorted before the rows are added, so row k is friends element k in commandAction.
	    	Utils.sortVector(friends);
	    	for (int k = 0; k < friends.size(); k++)
	    	{
	    		Friend f = (Friend)friends.elementAt(k); 
	    		ll.addItemWithOptions(f.name + " " + f.surname, null, false, f.hidden);	    				    		
	    	}
	    				
	    	FindMe.getInstance().getDisplay().setCurrent(ll);		    	
		}
    }
}
