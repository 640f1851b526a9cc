package unnamed;

import findMe.ClientInterface;

import javax.bluetooth.RemoteDevice;

/**
 * One exchange the client sends to a FindMe phone in reach: BluetoothSender opens its URL, sends
 * its query type and body, hands it the reply and sends its payload.
 */
public interface PeerRequest {

  public void connect(RemoteDevice device);
  public void disconnect();
  public boolean isConnected();
  public boolean isActive();
  public int getStatus();

  public void setName(String name);
  public String getName();
  public int getFlags();
  public byte[] getBytes();
  public void setBytes(byte vals[]);
  public byte[] getPayload();

  public void attach(ClientInterface clientInt);
  public void detach(ClientInterface clientInt);

  public int getState();
}
