/*
 * Contract for a type that holds raw data and a Bluetooth RemoteDevice and syncs through a pair of
 * data streams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.RemoteDevice;

public interface Syncable {
  public void sync(DataOutputStream dos, DataInputStream dis);
  public void setData(byte data[]);
  public void setDevice(RemoteDevice d);
}
