package unnamed;

import components.PopupElement;

import findMe.FindMe;
import findMe.Friend;

import java.util.Vector;

public final class SaveWithoutImagesTask implements SendTask {

	private Vector friends;
	private Vector places;

	public SaveWithoutImagesTask(Vector friends, Vector places) {
		this.friends = friends;
		this.places = places;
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
			if (places != null) {
				for (int i = 0; i < places.size(); i++) {
					DataStore.savePlace((StoredItem) places
						.elementAt(i));
			}
		}
		} catch (StorageException e) {
			e.printStackTrace();
			FindMe.getInstance().eventOccured(new PopupElement(friends != null ? "your contact storage space is full. This is common in older phones. You cannot add new contacts to your phone." : "your place storage space is full. This is common in older phones. You cannot add new places to your phone.", true));
		}
	}
	
	public final boolean isReady() {
		return true;
	}
}
