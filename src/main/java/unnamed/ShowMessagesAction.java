/*
 * Builds a chain of three list screens, each pointing back to the previous one through
 * parentScreen: a message menu, an inbox/queued/sent list and a details list. It loads the
 * permanent messages into the shared shownMessages. It then shows a TaskScreen that runs a
 * MessageListUpdater over those messages and moves to the details list on success.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;
import findMe.task.TaskScreen;

import screens.ListScreen;

/**
 * Displays the list of messages
 */
public final class ShowMessagesAction implements Action
{
  public void execute()
  {
    ListScreen msgList = new ListScreen();
    msgList.logo = FindMe.getInstance().logoMessages;
    msgList.bullet = FindMe.getInstance().bulletSmall;
    msgList.append("view messages", null);
    msgList.append("leave message", null);
    msgList.append("send message", null);
    msgList.parentScreen = FindMe.getInstance().mainList;
    msgList.addCommand(FindMe.getInstance().backCommand);
    msgList.setCommandListener(FindMe.getInstance());
    msgList.listKind = 5;

    ListScreen storageList = new ListScreen();
    storageList.parentScreen = msgList;
    storageList.previousIndex = 3;
    storageList.bullet = FindMe.getInstance().bulletSmall;
    storageList.logo = FindMe.getInstance().logoMessages;
    storageList.listKind = 14;
    storageList.addCommand(FindMe.getInstance().backCommand);
    storageList.setCommandListener(FindMe.getInstance());
    storageList.append("inbox", null);
    storageList.append("queued", null);
    storageList.append("sent", null);

    ListScreen detailsList = new ListScreen();
    detailsList.parentScreen = storageList;

    try
    {
      // If loading fails, a popup is shown and the method returns before any screen is displayed.
      FindMe.getInstance().shownMessages = DataStore.loadPermanentMessages();
      detailsList.listKind = 15;
    }
    catch (StorageException ex)
    {
      ex.printStackTrace();
      FindMe.getInstance().eventOccured(new PopupElement("the messages could not be loaded", false));
      return;
    }

    MessageListUpdater messageTask = null;

    detailsList.previousIndex = 4;
    detailsList.bullet = FindMe.getInstance().bulletSmall;
    detailsList.logo = FindMe.getInstance().logoMessages;
    detailsList.addCommand(FindMe.getInstance().backCommand);
    detailsList.setCommandListener(FindMe.getInstance());
    FindMe.getInstance().resultList = detailsList;

    TaskScreen taskScreen = new TaskScreen();
    // This is read before setCurrent(taskScreen), so going back returns to the screen that was
    // showing when the action ran.
    taskScreen.backScreen = FindMe.getInstance().getDisplay().getCurrent();
    taskScreen.successScreen = detailsList;
    messageTask = new MessageListUpdater(detailsList, FindMe.getInstance().shownMessages);

    taskScreen.task =  messageTask;
    FindMe.getInstance().getDisplay().setCurrent(taskScreen);
    // The task screen is made current before its task starts, and detailsList is already its
    // success screen.
    taskScreen.startTask();
  }

  public void onEnter()
  {
  }
}
