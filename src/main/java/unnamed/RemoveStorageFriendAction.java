/*
 * Action that deletes one friend from persistent storage, then from the in-memory storage list,
 * and then returns the display to the main list.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;
import findMe.Friend;

import java.util.Date;
import java.util.Vector;

public final class RemoveStorageFriendAction implements Action {

  private Friend friend;

  public RemoveStorageFriendAction(Friend f) {
    this.friend = f;
  }

  public void onEnter() {
  }

  public void execute() {
    try {
      long start = new Date().getTime();
      // Storage is cleared first; if it throws StorageException, the in-memory list and the
      // current screen stay unchanged and a popup reports the failure.
      DataStore.removeFriend(this.friend);
      FindMe.getInstance().log("after storage removing: "
          + ((new Date().getTime() - start) / 1000));
      Vector vec = FindMe.getInstance().getStorageFriends();
      for(int i = 0; i < vec.size(); i++) {
        // Friends are matched by createdAt, and only the first match is removed.
        if(((Friend)vec.elementAt(i)).createdAt == this.friend.createdAt) {
          vec.removeElementAt(i);
          break;
        }
      }
      FindMe.getInstance().log("after removing all: "
          + ((new Date().getTime() - start) / 1000));
      FindMe.getInstance().getDisplay().setCurrent(FindMe.getInstance().mainList);
    }
    catch(ArrayIndexOutOfBoundsException e) {
      ;
    }
    catch (StorageException ex) {
      FindMe.getInstance().eventOccured(new PopupElement("the contact could not be removed", false));
    }
  }
}
