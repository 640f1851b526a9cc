/*
 * Fills a contact form for a Bluetooth device. It looks up a stored name and id by the device
 * address, and falls back to the device's own name when no record exists. It then adds an address
 * item, a nickname field and an existing-contact chooser to the form, and selects form index 1.
 */
package unnamed;

import findMe.FindMe;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;

public final class BluetoothContactAdder implements BackgroundTask {
	public FormScreen callback;
	public RemoteDevice device;

	public BluetoothContactAdder(RemoteDevice device, FormScreen callback) {
		this.device = device;
		this.callback = callback;
	}

	public final void send() {
		String buddy = "";
		// Stays -1 when no stored record exists or the lookup throws, and this value is still
		// passed to getStorageFriend below.
		long friendId = -1;
		try {
			TimestampedName name = 
				DataStore.loadBluetoothFriend(device.getBluetoothAddress());
			if (name != null) {
				buddy = name.name;
				friendId = name.timestamp;
			} else {
				try {
					// false lets the Bluetooth stack return a name it already knows instead of
					// always asking the remote device.
					buddy = device.getFriendlyName(false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (StorageException e) {
		}
	
		EmptyItem blueItem = new EmptyItem();
		blueItem.text = "bluetooth";
		blueItem.payload = device.getBluetoothAddress();
		callback.addItem(blueItem);

		TextInputElement nameItem = 
			new TextInputElement(0);
		nameItem.setTitle("nickname");
		nameItem.text = "nickname";
		nameItem.setValue(buddy);
		callback.addItem(nameItem);
			
		FriendChooser friendItem = new FriendChooser();
		friendItem.setTitle("existing contact");
		friendItem.text = "urbianId";
		friendItem.setFriend(FindMe.getInstance()
				.getStorageFriend(friendId));
		callback.addItem(friendItem);

		((SelectableCanvas)callback).setSelectedIndex(1, true);
	}
	
	public final boolean isReady() {
		return true;
	}
}
