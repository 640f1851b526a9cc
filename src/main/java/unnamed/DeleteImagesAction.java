package unnamed;

import findMe.FindMe;
import findMe.Friend;
import findMe.task.TaskScreen;

import java.util.Vector;

public final class DeleteImagesAction implements Action {

	private Friend friend;

	public DeleteImagesAction(Friend friend) {
		this.friend = friend;
	}

	public void onEnter() {
	}

	/**
	 * Runs a SaveWithoutImagesTask for this one friend under the "deleting images" message. Both back
	 * and success return to the screen that was current before the task started.
	 */
	public void execute() {
		Vector friends = new Vector();
		friends.addElement(friend);
		SaveWithoutImagesTask task = new SaveWithoutImagesTask(friends, null);
		TaskScreen taskScreen = new TaskScreen();
		taskScreen.task = task;
		taskScreen.message = "deleting images";
		taskScreen.backScreen = FindMe.getInstance().getDisplay().getCurrent();
		taskScreen.successScreen = FindMe.getInstance().getDisplay().getCurrent();
		taskScreen.startTask();
	}
}
