package unnamed;

import findMe.ClientInterface;
import findMe.FindMe;

import javax.bluetooth.RemoteDevice;

/**
 * connection stub which only asks once to wake up the client
 *
 */
public final class StubBluetoothListener implements PeerRequest
{

	public StubBluetoothListener()
	{
	}

	public boolean isActive()
	{
		return false;
	}
    
	public int getFlags()
	{
		return 7;
	}
	
	public byte[] getBytes()
	{
		return null;
	}
	
	
	public int getStatus()
	{
		return 2;
	}

	public String getName()
	{
		return null;
	}
	private int attempts = 0;
	public int getState()
	{
		// The count grows on every call, so only the very first call returns 1 and logs.
		attempts++;
		if (attempts == 1)
		{
			FindMe.getInstance().log("waking up the client");
			return 1;
		}
		else 
		{
			return 2;
		}
	}

	public void detach(ClientInterface ci)
	{

	}
	
	public void disconnect()
	{
	}
	
	public byte [] getPayload()
	{
		return null;
	}

	public void connect(RemoteDevice rd) {}

	/**
	 * Always reports connected, although connect does nothing.
	 */
	public boolean isConnected() { return true; }


	public void setBytes(byte[] payload)
	{
	}

	public void setName(String name)
	{
	}

	public void attach(ClientInterface ci) {
	}
}
