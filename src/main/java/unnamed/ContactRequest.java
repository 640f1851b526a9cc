/*
 * Carries one outgoing contact request through a peer exchange. attach serializes the local
 * profile into payload on its first successful run and counts every attempt, getBody hands out
 * that payload, setReply stores the peer's bytes and readReply parses them. When the peer accepts,
 * its profile is copied into friend, saved as new or updated, then reloaded into the in-memory
 * friend list, which is re-sorted. A decline shows a popup instead. detach records the peer's
 * Bluetooth address.
 */
package unnamed;

import components.PopupElement;

import findMe.ClientInterface;
import findMe.FindMe;
import findMe.Friend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Image;

/**
 * Outgoing contact request. attach builds the own-profile payload once, and readReply reads the
 * peer's reply.
 */
public final class ContactRequest implements PeerRequest {

	public Friend friend;
	private int attempts;

	/**
	 * Built once by attach and reused on later attempts. It stays null if building failed, so the
	 * next attach tries again.
	 */
	public byte[] payload;
	public boolean accepted;
	public String nickname;

	public String address;
	
	public void detach(ClientInterface client) {
		try {
			// The device's Bluetooth address is stored with the friend's name and id.
			DataStore.saveBluetoothFriend(friend.bluetoothAddress, friend.nickname, friend.createdAt);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	public int getQueryType() {
		return 3;
	}

	public void setUrl(String url) {
		this.address = url;
	}

	public void setDevice(RemoteDevice remote) {

	}

	public String getUrl() {
		return address;
	}

	public int getState() {
		return 1;
	}

	public boolean isDone() {
		return accepted;
	}

	public void attach(ClientInterface client) {
		// Every attach counts, even when the payload is reused. isExhausted turns true on the 8th
		// attach.
		attempts++;
		if (payload != null) {
			return;
		}
		try {
			Friend meFriend = FindMe.getInstance().getMe();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			out.writeLong(meFriend.createdAt);
			out.writeUTF(meFriend.nickname);
			out.writeUTF((nickname != null ? nickname : "notSet"));
			// Age is stored as text. A non-numeric value throws NumberFormatException, which the
			// last handler catches, leaving payload null.
			out.writeInt(DataStore.readProfileValue("age") == null ? 0 : Integer.valueOf(new String(DataStore.readProfileValue("age"))).intValue());
			out.writeUTF(DataStore.readProfileValue("phoneNumber") == null ? "0" : new String(DataStore.readProfileValue("phoneNumber")));
			out.writeUTF(DataStore.readProfileValue("email") == null ? " " : new String(DataStore.readProfileValue("email")));
			out.writeUTF(DataStore.readProfileValue("gender") == null ? "F" : new String(DataStore.readProfileValue("gender")));

			// image
			byte[] imageBytes = DataStore.readProfileValue("image");
			if (imageBytes == null) {
				Image img = Image.createImage("/me.png");
				int[] data = new int[img.getWidth() * img.getHeight()];
				img.getRGB(data, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
				// The length prefix counts the two dimension ints plus four bytes per ARGB pixel.
				// For example, a 60 by 60 image gives 8 + 3600 * 4 = 14408.
				out.writeInt((8 + (data.length * 4)));
				out.writeInt(img.getWidth());
				out.writeInt(img.getHeight());
				for (int i = 0; i < data.length; i++) {
					out.writeInt(data[i]);
				}
			} else {
				out.writeInt((8 + imageBytes.length));
				// Stored image bytes are sent as they are, with fixed 60 by 60 dimensions, and are
				// not decoded here.
				out.writeInt(60);
				out.writeInt(60);
				out.write(imageBytes);
			}

			out.writeInt(meFriend.version);
			out.writeUTF(DataStore.readProfileValue("name") == null ? " " : new String(DataStore.readProfileValue("name")));
			out.writeUTF(DataStore.readProfileValue("surname") == null ? " " : new String(DataStore.readProfileValue("surname")));
			out.writeUTF(DataStore.readProfileValue("employment") == null ? " " : new String(DataStore.readProfileValue("employment")));
			out.writeUTF(DataStore.readProfileValue("school") == null ? " " : new String(DataStore.readProfileValue("school")));
			out.writeUTF(DataStore.readProfileValue("homepage") == null ? " " : new String(DataStore.readProfileValue("homepage")));

			Random random = new Random();
			// A random value is kept on friend and also sent as the last field of the payload.
			friend.updatedAt = random.nextLong();

			out.writeLong(friend.updatedAt);

			out.close();
			bout.close();
			// The streams are closed before toByteArray, so the array holds every field written.
			payload = bout.toByteArray();
		} catch (StorageException e) {
		} catch (IOException e) {
		} catch (Exception e) {
			FindMe.getInstance().log("Geris problem?");
		}
	}

	public int getStatus() {
		return 2;
	}

	public byte[] getBody() {
		return payload;
	}

	public void setReply(byte[] data) {
		this.data = data;
	}

	public byte[] data;

	/**
	 * Reply layout: two header ints, then a boolean saying whether the peer accepted; its profile
	 * follows when it did.
	 */
	public void readReply() {
		// A truncated or malformed reply ends in the empty handlers at the bottom, and no popup is
		// shown.
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(bin);
			din.readInt();
			din.readInt();
			accepted = din.readBoolean();
			if (accepted) {
				friend.age = din.readInt();
				friend.phoneNumber = din.readUTF();
				friend.email = din.readUTF();
				friend.gender = din.readUTF();

				int imageLength = din.readInt();
				// This bounds the allocation by the bytes actually left in the reply. A negative
				// or oversized length ends parsing through the IOException handler.
				if (imageLength < 0 || imageLength > bin.available()) {
					throw new IOException("invalid image length");
				}
				byte[] imageBytes = new byte[imageLength];
				din.readFully(imageBytes);
				friend.pictureBytes = imageBytes;

				friend.version = din.readInt();
				friend.name = din.readUTF();
				friend.surname = din.readUTF();
				friend.employment = din.readUTF();
				friend.school = din.readUTF();
				friend.homepage = din.readUTF();

				// A new contact is saved. A known one is updated, and its old entry is removed
				// from the in-memory list so that the reload below does not add a duplicate.
				if (!FindMe.getInstance().isFriend(friend.createdAt)) {
					try {
						DataStore.saveFriend(friend);
						PopupElement popup = new PopupElement(friend.name + " " + friend.surname + "(" + friend.nickname + ") has been added to your contact list", true);
						FindMe.getInstance().eventOccured(popup);
					} catch (StorageException ex) {
						byte[] val = DataStore.readProfileValue("storeImages");
						// Any value other than the stored text false offers to delete images, with
						// DeleteImagesAction as the popup's listener.
						if (val == null || !(new String(val).equals("false"))) {
							PopupElement popup = new PopupElement("your contact storage space is full. Delete contact images to create more space?", true);
							popup.listener = new DeleteImagesAction(friend);
							FindMe.getInstance().eventOccured(popup);
						} else {
							PopupElement popup = new PopupElement("your contact storage space is full. This is common in older phones. You cannot add new contacts to your phone."
									, true);
							FindMe.getInstance().eventOccured(popup);
						}
						// Returns without reloading friend or adding it to the in-memory list.
						return;
					}
				} else {
					DataStore.updateFriend(friend);
					Vector storeFriends = FindMe.getInstance().getStorageFriends();
					for (int i = 0; i < storeFriends.size(); i++) {
						Friend current = (Friend) storeFriends.elementAt(i);
						if (current.createdAt == friend.createdAt) {
							storeFriends.removeElementAt(i);
							break;
						}
					}

				}
				// Reloads the friend from storage so the list holds the stored form. The list is
				// then re-sorted and the client's removeFriend is called with the friend.
				friend = DataStore.loadFriend(friend.createdAt);
				FindMe.getInstance().getStorageFriends().addElement(friend);
				Utils.sortVector(FindMe.getInstance().getStorageFriends());
				FindMe.getInstance().getClient().removeFriend(friend);
				bin.close();
				din.close();
				return;
			}
			// Reached when the peer declined or did not answer in time.
			PopupElement popup = new PopupElement(friend.nickname + " has declined your contact request", true);
			FindMe.getInstance().eventOccured(popup);
			return;
		} catch (StorageException ex) {
		} catch (IOException ex) {
		} catch (Exception ex) {
		}

	}

	/**
	 * Always returns null; the request's data goes out through getBody instead.
	 */
	public byte[] getPayload() {
		return null;
	}

	public boolean isExhausted() {
		if (attempts > 7) {
			return true;
		}
		return false;
	}
}
