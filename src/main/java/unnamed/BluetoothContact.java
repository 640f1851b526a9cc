/*
 * Fills a form with editable name and description fields for one Bluetooth device, then adds an
 * item that holds the device address. send() takes both values from the stored record for that
 * address. Only when no record exists does it ask the device for its friendly name, and a storage
 * error leaves both fields empty. isReady() always returns true.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;

/**attempts to load names, descriptions etc for given address from datastore.
 * if not found, it attempts to acquire a friendly name.*/
public final class BluetoothContact
	implements BackgroundTask
{
	public RemoteDevice device;
	public FormScreen resultSink;

	public BluetoothContact(RemoteDevice device, FormScreen resultSink)
	{
		this.device = device;
		this.resultSink = resultSink;
	}
	public final boolean isReady()
	{
		return true;
	}

	public final void send()
	{
		String title = "";
		String text = "";
		try
		{
			StoredItem item = DataStore.loadBluetoothPlace(device.getBluetoothAddress());
			if(item != null)
			{
				title = item.title;
				text = item.text;
			}
			else
			{
				// With false, the Bluetooth stack may answer from a cached name instead of
				// contacting the device.
				try {title = device.getFriendlyName(false);}
				catch(IOException io){io.printStackTrace();}
			}
		}
		catch(StorageException e){}
		TextInputElement txt = new TextInputElement(0);
		txt.setTitle("name");
		txt.text = "name";
		txt.setValue(title);
		resultSink.addItem(txt);
		txt = new TextInputElement(0);
		txt.setTitle("description");
		txt.text = "description";
		txt.setValue(text);
		resultSink.addItem(txt);
		EmptyItem e = new EmptyItem();
		e.text = "bluetooth";
		e.payload = device.getBluetoothAddress();
		resultSink.addItem(e);

	}

}
