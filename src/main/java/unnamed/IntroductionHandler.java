/*
 * Reads introductions from a sync stream: a sender id and name, then pairs of introduced id and
 * name until the stream ends. If the sender id is not ignored, each introduced person who is not
 * yet a friend gets a contact request when the client already lists them, and is otherwise saved
 * as a waiting request. A popup then reports how many were handled, and "ok" is written back
 * afterwards whatever happened.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;
import findMe.Friend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.RemoteDevice;

public final class IntroductionHandler implements Syncable {
	public final void setDevice(RemoteDevice device) {
	}

	public final void setData(byte[] data) {
	}

	public final void sync(DataOutputStream os, DataInputStream is) {
		try {
			long timestamp = is.readLong();
			String introducer = is.readUTF();
			if (!DataStore.isIgnored(timestamp)) {
				String introduced = "";
				int introductionCount = 0;
				try {
					Friend[] potential = FindMe.getInstance().getClient().getFriends();

					// Reads introductions until the stream runs out.
					for (;;) {
						long introducedId = is.readLong();
						String introducedName = is.readUTF();

						boolean found = false;
						// If we've met this person already ignore them.
						if (FindMe.getInstance().isFriend(introducedId)) {
							// Skipped people are not counted, so when every one is already a
							// friend the count stays 0 and the second popup is shown.
							continue;
						}

						for (int i=0; i<potential.length; i++) {
							if (potential[i].createdAt == introducedId) {
								ContactRequest request = new ContactRequest();
								request.friend = potential[i];
								request.address = potential[i].serverUrl;
								request.nickname = "(introduced by "+introducer+")";
								FindMe.getInstance().getClient().handleRequest(request);
								found = true;
								break;
							}
						}

						if (!found) {
							// We've not met this person before.
							DataStore.saveWaitingRequest(introducedId, 
														introducedName, timestamp);
						}
						introduced += introducedName+" ";
						introductionCount++;
					}
				} catch (IOException e) {
					if (introductionCount > 0) {
						FindMe.getInstance().eventOccured(new PopupElement(introductionCount
								+" introduction(s) ("+introduced+") received from " + introducer
								+". Friend requests will be sent to them.", true));
					} else {
						FindMe.getInstance().eventOccured(new PopupElement(introducer 
								+" has sent introductions but you are contacts with them already.", true));
					}
				}
			}
		} catch (StorageException e) {
		} catch (IOException e) {
		}

		try  {
			os.writeUTF("ok");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
