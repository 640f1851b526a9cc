package unnamed;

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
    msgList.customLogo = FindMe.getInstance().logoMessages;
    msgList.bullet = FindMe.getInstance().bulletSmall;
    msgList.append("view messages", null);
    msgList.append("leave message", null);
    msgList.append("send message", null);
    msgList.backDisplayable = FindMe.getInstance().mainList;
    msgList.addCommand(FindMe.getInstance().backCommand);
    msgList.setCommandListener(FindMe.getInstance());
    msgList.screenId = 5;

    ListScreen storageList = new ListScreen();
    storageList.backDisplayable = msgList;
    storageList.previousIndex = 3;
    storageList.bullet = FindMe.getInstance().bulletSmall;
    storageList.customLogo = FindMe.getInstance().logoMessages;
    storageList.screenId = 14;
    storageList.addCommand(FindMe.getInstance().backCommand);
    storageList.setCommandListener(FindMe.getInstance());
    storageList.append("inbox", null);
    storageList.append("queued", null);
    storageList.append("sent", null);

    ListScreen detailsList = new ListScreen();
    detailsList.backDisplayable = storageList;

    try
    {
      FindMe.getInstance().tempVector = DataStore.loadPermanentMessages();
      detailsList.screenId = 15;
    }
    catch (StorageException ex)
    {
      ex.printStackTrace();
    }

    MessageListUpdater messageTask = null;

    detailsList.previousIndex = 4;
    detailsList.bullet = FindMe.getInstance().bulletSmall;
    detailsList.customLogo = FindMe.getInstance().logoMessages;
    detailsList.addCommand(FindMe.getInstance().backCommand);
    detailsList.setCommandListener(FindMe.getInstance());
    FindMe.getInstance().tempListScreen = detailsList;

    TaskScreen pro = new TaskScreen();
    pro.backScreen = FindMe.getInstance().getDisplay().getCurrent();
    pro.successScreen = detailsList;
    messageTask = new MessageListUpdater(detailsList, FindMe.getInstance().tempVector);

    pro.task =  messageTask;
    FindMe.getInstance().getDisplay().setCurrent(pro);
    pro.startTask();
  }

  public void onEnter()
  {
  }
}
