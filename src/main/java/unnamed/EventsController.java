/*
 * Shows today's events on a paged screen. execute puts up a TaskScreen that runs a
 * TodayEventsTask, while onEnter turns FindMe's todaysEvents strings into headings and text blocks
 * on a PageScreen whose back command returns to the main list.
 */
package unnamed;

import findMe.FindMe;
import findMe.task.TaskScreen;

import java.util.Vector;

public final class EventsController implements Action
{
	public final void onEnter()
	{
		Vector vector = FindMe.getInstance().todaysEvents;
		PageScreen listScreen = new PageScreen();
		listScreen.setCommandListener(FindMe.getInstance());
		listScreen.addCommand(FindMe.getInstance().backCommand);
		listScreen.backDisplayable = FindMe.getInstance().mainList;
		listScreen.customLogo = FindMe.getInstance().logoTodo;
		for(int i=0;i<vector.size();i++)
		{
			Vector all = Utils.split((String)vector.elementAt(i), ";");
			// Only records that split into exactly six fields are shown, with field 0 as the
			// heading; other records are skipped without notice.
			if(all.size() == 6)
			{
				HeadingBlock title = new HeadingBlock();
				title.text = (String)all.elementAt(0);
				listScreen.addItem(title);
				// Fields 1, 2, 3 and 5 each become a block, and field 4 is joined onto field 3 as
				// a range such as "9:00 - 10:00" instead of getting its own block.
				for(int j=1;j<6;j++)
				{
					TextBlock block = new TextBlock();
					block.text = (String)all.elementAt(j);
					if(j==3)
					{
						block.text += " - " + (String)all.elementAt(j+1);
					}
					if(j!=4) //skip time2
					{
						listScreen.addItem(block);
					}
				}
			}
		}
		// This depends on the raw list size, so it appears only when there are no records at all.
		if(vector.size() == 0)
		{
			TextBlock block = new TextBlock();
			block.text = "no events today";
			listScreen.addItem(block);
		}
		FindMe.getInstance().getDisplay().setCurrent(listScreen);
	}

	public final void execute()
	{
		TaskScreen taskScreen = new TaskScreen();
   		TodayEventsTask task = new TodayEventsTask(taskScreen);
   		taskScreen.task = task;
   		taskScreen.message = "get events";
   		FindMe.getInstance().getDisplay().setCurrent(taskScreen);
   		taskScreen.startTask();
	}
}
