/*
 * Syncs the stored contacts with a server. reset() writes a request listing each stored friend's
 * createdAt and updatedAt, followed by the removed friends with their expiry; load() reads back a
 * list of friends, saves each through DataStore and refreshes the in-memory friend list and the
 * nearby client. When storage fills, the remaining friends in the reply may be kept in memory and
 * a SyncException is thrown. setEnabled(true) then hands those friends to a SaveWithoutImagesTask
 * on a TaskScreen, and getName chooses the message by whether such friends were kept.
 */
package unnamed;

import findMe.FindMe;
import findMe.Friend;
import findMe.task.TaskScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class ContactsSync implements SyncTask {
	/**
	 * Written as the request's type; a reply is read only if its first int matches it.
	 */
	public int syncType;
	private byte[] data;
	/**
	 * Set only when a save fails and storeImages is not "false"; being non-null switches getName's
	 * message and lets setEnabled start the task.
	 */
	private Vector overflowFriends;
	/**
	 * The count announced by the reply, not the number actually saved; getLabel reports it.
	 */
	private int addedCount;

	public ContactsSync(int syncType) {
		this.syncType = syncType;
	}

	public final void load(InputStream is) throws SyncException {
		DataInputStream dis = new DataInputStream(is);

		try {
			// A reply for another type, or with a block type other than 1, is ignored and the
			// stream is closed.
			if (dis.readInt() != syncType) {
				dis.close();
				return;
			}

			int type = dis.readInt();
			if (type != 1) {
				dis.close();
				return;
			}

			addedCount = dis.readInt();
			for (int i = 0; i < addedCount; i++) {
				Friend f = new Friend();
				f.createdAt = dis.readLong();
				f.nickname = dis.readUTF().trim();

				f.name = dis.readUTF().trim();
				f.surname = dis.readUTF().trim();
				
				// The age is the difference in years, minus one if this year's birthday is still
				// ahead. A birthday on month 6 day 10, read 30 years later on month 6 day 9, gives
				// 30 - 1 = 29.
				long birthday = dis.readLong();
				Calendar b = Calendar.getInstance();
				b.setTime(new Date(birthday));
				Calendar n = Calendar.getInstance();
				n.setTime(new Date(System.currentTimeMillis()));
				int age = n.get(Calendar.YEAR) - b.get(Calendar.YEAR);
				if (n.get(Calendar.MONTH) < b.get(Calendar.MONTH) || (n.get(Calendar.MONTH) == b.get(Calendar.MONTH) && n.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH))) {
					age--;
				}
				f.age = age;
				
				f.phoneNumber = dis.readUTF().trim();
				f.email = dis.readUTF().trim();
				f.homepage = dis.readUTF().trim();
				f.gender = dis.readUTF().trim();

				f.version = dis.readInt();
				f.updatedAt = dis.readLong();

				f.employment = dis.readUTF().trim();
				f.school = dis.readUTF().trim();
				f.industryId = dis.readInt();
				f.statusText = dis.readUTF();

				// An image is width, height, then width*height ints, repacked in the same layout.
				// It is read in full so the next friend's fields line up, but a side under 2
				// leaves no picture.
				boolean hasImage = dis.readBoolean();
				if (hasImage) {
					int width = dis.readInt();
					int height = dis.readInt();

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					dos.writeInt(width);
					dos.writeInt(height);
					for (int j = 0; j < (width * height); j++) {
						dos.writeInt(dis.readInt());
					}
					dos.close();
					baos.close();

					if (width < 2 || height < 2) {
						f.pictureBytes = null;
					} else {
						f.pictureBytes = baos.toByteArray();
					}
				}
				
				try {
					DataStore.saveFriend(f);
				} catch (StorageException sex) {
					// When the store is full, the rest of the reply is read into overflowFriends,
					// starting with the friend that failed, unless the storeImages value is
					// "false".
					try {
						byte[] setting = DataStore.readProfileValue("storeImages");
						if (setting == null || !new String(setting).equals("false")) {
							overflowFriends = new Vector();
							overflowFriends.addElement(f);
							// Reads the same fields in the same order as the main loop, so the
							// list is consumed to its end before the exception ends the sync.
							for (int j = i+1; j < addedCount; j++) {
								f = new Friend();
								f.createdAt = dis.readLong();
								f.nickname = dis.readUTF().trim();
								f.name = dis.readUTF().trim();
								f.surname = dis.readUTF().trim();
								
								birthday = dis.readLong();
								b = Calendar.getInstance();
								b.setTime(new Date(birthday));
								n = Calendar.getInstance();
								n.setTime(new Date(System.currentTimeMillis()));
								age = n.get(Calendar.YEAR) - b.get(Calendar.YEAR);
								if (n.get(Calendar.MONTH) < b.get(Calendar.MONTH) || (n.get(Calendar.MONTH) == b.get(Calendar.MONTH) && n.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH))) {
									age--;
								}
								f.age = age;
								
								f.phoneNumber = dis.readUTF().trim();
								f.email = dis.readUTF().trim();
								f.homepage = dis.readUTF().trim();
								f.gender = dis.readUTF().trim();

								f.version = dis.readInt();
								f.updatedAt = dis.readLong();

								f.employment = dis.readUTF().trim();
								f.school = dis.readUTF().trim();
								f.industryId = dis.readInt();
								f.statusText = dis.readUTF();

								hasImage = dis.readBoolean();
								if (hasImage) {
									int width = dis.readInt();
									int height = dis.readInt();

									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									DataOutputStream dos = new DataOutputStream(baos);
									dos.writeInt(width);
									dos.writeInt(height);
									for (int j2 = 0; j2 < (width * height); j2++) {
										dos.writeInt(dis.readInt());
									}
									dos.close();
									baos.close();

									f.pictureBytes = (width < 2 || height < 2) ? null : baos.toByteArray();
								}
								
								overflowFriends.addElement(f);
							}

						} // end if
						
						// Thrown whether or not the overflow list was built.
						throw new SyncException("StorageFull");
					} catch (StorageException sex2) {
						// A store failure while reading the setting is only logged, and this
						// friend then goes on to the list update below.
						FindMe.getInstance().log("still friend sync ex: " + sex2);
					}
				}

				try {
					// Reloads the saved copy so the in-memory list matches the store; a
					// StorageException here skips the list update for this friend.
					f = DataStore.loadFriend(f.createdAt);
					// a friend the server sends again replaces its entry instead of being listed twice
					FindMe.getInstance().getStorageFriends().removeElement(FindMe.getInstance().getStorageFriend(f.createdAt));
					FindMe.getInstance().getStorageFriends().addElement(f);
					// The list is re-sorted after each insert, so it stays ordered as friends
					// arrive.
					Utils.sortVector(FindMe.getInstance().getStorageFriends());

					if (FindMe.getInstance().getClient() != null) {
						// Removes this contact from the nearby client's list, matching on
						// createdAt.
						FindMe.getInstance().getClient().removeFriend(f);
					}
				} catch (StorageException dsME) {
				}
			} // end for
			
			// Reached only if the whole reply was read; on an IOException the friends saved before
			// it stay saved.
			dis.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * @see unnamed.SyncTask#toBytes()
	 */
	public final byte[] toBytes() {
		return data;
	}

	public final void reset() {
		try {
			// Preparing data...
			Vector friends = FindMe.getInstance().getStorageFriends();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// The layout is version 1, syncType, block 1 with a count and createdAt/updatedAt
			// pairs, then block 2 with a count and createdAt/expiresAt pairs. For 2 stored friends
			// and 1 removed friend that is 4+4+4+4+32+4+4+16 = 72 bytes.
			dos.writeInt(1);

			// Writing types.
			dos.writeInt(syncType);
			dos.writeInt(1);
			dos.writeInt(friends.size());
			for (int i = 0; i < friends.size(); i++) {
				dos.writeLong(((Friend) friends.elementAt(i)).createdAt);
				dos.writeLong(((Friend) friends.elementAt(i)).updatedAt);
			}
			
			// If loading the removed friends fails, data keeps its previous value.
			Vector removedFriends = DataStore.loadRemovedFriends();
			
			dos.writeInt(2);
			dos.writeInt(removedFriends.size());
			for (int i = 0; i < removedFriends.size(); i++) {
				dos.writeLong(((Friend) removedFriends.elementAt(i)).createdAt);
				dos.writeLong(((Friend) removedFriends.elementAt(i)).expiresAt);
			}

			// Closing stream...
			dos.close();
			baos.close();

			// Saving data...
			this.data = baos.toByteArray();

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (StorageException dsME) {
			dsME.printStackTrace();
		}
	}

	public final void setEnabled(boolean enabled) {
		if (enabled) {
			if (overflowFriends != null) {
				// The task gets every friend that was left unsaved, and both the back and success
				// screens return to the main list.
				SaveWithoutImagesTask task = new SaveWithoutImagesTask(overflowFriends, null);
				TaskScreen screen = new TaskScreen();
				screen.task = task;
				screen.message = "deleting images";
				screen.backScreen = FindMe.getInstance().mainList;
				screen.successScreen = FindMe.getInstance().mainList;
				screen.startTask();
			}
		}
	}

	public final int getType() {
		return syncType;
	}

	public final String getName() {
		if (overflowFriends == null) {
			return "your contact storage space is full. This is common in older phones. You cannot add new contacts to your phone.";
		} else {
			return "your contact storage spce is full. Delete contacts images to create more space?";
		}
	}

	public final String getLabel() {
		// With no friends announced the label is null.
		return (addedCount > 0) ? (addedCount + " contacts added") : null;
	}

}
