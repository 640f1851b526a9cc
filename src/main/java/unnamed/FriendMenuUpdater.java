/*
 * Rebuilds the command menu of a SelectableCanvas to match the friend at its selected zone index.
 * send() first removes the follow and unfollow commands. Each case then clears the commands the
 * canvas has recorded and adds a fresh set, so no command from an earlier selection stays.
 * refreshNow is added after whichever set was chosen.
 */
package unnamed;

import findMe.FindMe;
import findMe.Friend;

import javax.microedition.lcdui.Command;

public final class FriendMenuUpdater
	implements BackgroundTask
{
	private SelectableCanvas canvas;
	private Command followCommand, unfollowCommand;
	
	public FriendMenuUpdater(SelectableCanvas canvas, Command followCommand, Command unfollow)
	{
		this.canvas = canvas;
		this.followCommand = followCommand;
		this.unfollowCommand = unfollow;
	}
	
	public final boolean isReady()
	{
		return true;
	}

	/**
	 * Rebuilds the menu for the selected zone entry. There are four cases: no friend, friend with
	 * a surname, online friend, and otherwise. refreshNow is always added last.
	 */
	public final void send()
	{
		Friend f = FindMe.getInstance().getZoneFriend(canvas.getSelectedIndex());
		canvas.removeCommand(followCommand);
		canvas.removeCommand(unfollowCommand);
		if(f == null)
		{
			// clearAddedCommands also drops the canvas's record, so the adds below start a new
			// record that show() will hide and restore around a popup.
			canvas.clearAddedCommands();
			canvas.addCommand(FindMe.getInstance().backCommand);
			canvas.addCommand(canvas.actionCommand);
			canvas.addCommand(FindMe.getInstance().get_inviteNonUrbianUser());
		}
		else if(f.surname != null)
		{
			canvas.clearAddedCommands();
			canvas.addCommand(FindMe.getInstance().backCommand);
			canvas.addCommand(canvas.actionCommand);
			canvas.addCommand(FindMe.getInstance().get_nonFriendMessage());
			canvas.addCommand(FindMe.getInstance().get_commonIndustry());
		}
		else if(f.online)
		{
			canvas.clearAddedCommands();
			canvas.addCommand(FindMe.getInstance().backCommand);
			canvas.addCommand(FindMe.getInstance().get_deleteNonUribanUser());
			canvas.addCommand(canvas.actionCommand);
		}
		else
		{
			canvas.clearAddedCommands();
			canvas.addCommand(FindMe.getInstance().backCommand);
			canvas.addCommand(canvas.actionCommand);
			canvas.addCommand(FindMe.getInstance().get_nonFriendMessage());
			canvas.addCommand(FindMe.getInstance().get_considerFriend());
			canvas.addCommand(FindMe.getInstance().get_commonFriends());
			canvas.addCommand(FindMe.getInstance().get_commonGroups());
			canvas.addCommand(FindMe.getInstance().get_commonIndustry());
			try
			{
				// A friend whose createdAt is on the ignored list gets unfollow and any other gets
				// follow. If the lookup throws, neither is added, but refreshNow is still added at
				// the end.
				if(DataStore.isIgnored(f.createdAt))
					canvas.addCommand(unfollowCommand);
				else
					canvas.addCommand(followCommand);
			}
			catch(StorageException e)
			{
				e.printStackTrace();
			}
		}
		canvas.addCommand(FindMe.getInstance().get_refreshNow());
	}

}
