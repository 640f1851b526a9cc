/*
 * Switches the data store to no-image mode, then saves each given friend and refreshes the app's
 * stored-friend list, then saves each given place. A StorageException stops the remaining saves
 * and shows a popup instead.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;
import findMe.Friend;

import java.util.Vector;

public final class SaveWithoutImagesTask implements BackgroundTask {

	private Vector friends;
	private Vector groups;

	public SaveWithoutImagesTask(Vector friends, Vector groups) {
		this.friends = friends;
		this.groups = groups;
	}

	public final void send() {
		try {
			DataStore.switchToNoImageMode();
			if (friends != null) {
				for (int i = 0; i < friends.size(); i++) {
					DataStore.saveFriend((Friend) friends
						.elementAt(i));
				}
				FindMe.getInstance()
					.updateStorageFriends();
			}
			if (groups != null) {
				for (int i = 0; i < groups.size(); i++) {
					DataStore.savePlace((StoredItem) groups
						.elementAt(i));
			}
		}
		} catch (StorageException e) {
			e.printStackTrace();
			// The text depends only on whether friends is non-null, so with both vectors given a
			// failure while saving places still shows the contact message.
			FindMe.getInstance().eventOccured(new PopupElement(friends != null ? "your contact storage space is full. This is common in older phones. You cannot add new contacts to your phone." : "your place storage space is full. This is common in older phones. You cannot add new places to your phone.", true));
		}
	}
	
	public final boolean isReady() {
		return true;
	}
}
