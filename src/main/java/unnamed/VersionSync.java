/*
 * Sends a fixed version string to a peer as one int per dotted part; for example, 2.50 gives 2,
 * then 50. The data, the device and the input stream are ignored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.RemoteDevice;

public final class VersionSync implements Syncable {

	public void setData(byte[] data) {
	}

	public void setDevice(RemoteDevice rd) {
	}

	public void sync(DataOutputStream out, DataInputStream din) {
		String version = "2.50";
		int position = 0;
		while (position < version.length()) {
			try {
				int newpos = version.indexOf(".", position);
				if (newpos < 0) {
					newpos = version.length();
				}
				out.writeInt(Integer.valueOf(version.substring(position, newpos)));
				// Skips past the dot so that the next part starts after it.
				position = newpos + 1;
			} catch (NumberFormatException nfe) {
			} catch (Exception re) {
				// a failed write would otherwise be retried forever
				return;
			}
		}
	}
}
