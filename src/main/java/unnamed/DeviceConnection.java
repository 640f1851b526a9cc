package unnamed;

import findMe.ClientInterface;

import javax.bluetooth.RemoteDevice;

public interface DeviceConnection {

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
