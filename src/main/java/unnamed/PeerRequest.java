package unnamed;

import findMe.ClientInterface;

import javax.bluetooth.RemoteDevice;

/**
 * One exchange the client sends to a FindMe phone in reach: BluetoothSender opens the URL getUrl
 * gives, sends the query type and body, hands over the reply for readReply and then sends the
 * payload. getState is 1 while there is something to send; isDone says the exchange got through,
 * isExhausted that it was tried too often.
 */
public interface PeerRequest {

  public void setDevice(RemoteDevice device);
  public void readReply();
  public boolean isDone();
  public boolean isExhausted();
  public int getStatus();

  public void setUrl(String url);
  public String getUrl();
  public int getQueryType();
  public byte[] getBody();
  public void setReply(byte vals[]);
  public byte[] getPayload();

  public void attach(ClientInterface clientInt);
  public void detach(ClientInterface clientInt);

  public int getState();
}
