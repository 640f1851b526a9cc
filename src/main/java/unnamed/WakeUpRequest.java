/*
 * Peer request with query type 7 that carries no body, URL or payload and ignores replies, devices
 * and clients. The first getState call logs a wake-up message and returns state 1; later calls
 * return 2. It never reports itself exhausted.
 */
package unnamed;

import findMe.ClientInterface;
import findMe.FindMe;

import javax.bluetooth.RemoteDevice;

/**
 * request which only asks once to wake up the client
 *
 */
public final class WakeUpRequest implements PeerRequest
{

	public WakeUpRequest()
	{
	}

	public boolean isExhausted()
	{
		return false;
	}
    
	public int getQueryType()
	{
		return 7;
	}
	
	public byte[] getBody()
	{
		return null;
	}
	
	
	public int getStatus()
	{
		return 2;
	}

	public String getUrl()
	{
		return null;
	}
	/**
	 * Counts getState calls and is never reset, so the first-call branch runs once per instance.
	 */
	private int attempts = 0;
	public int getState()
	{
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
	
	public void readReply()
	{
	}
	
	public byte [] getPayload()
	{
		return null;
	}

	public void setDevice(RemoteDevice rd) {}

	/**
	 * Always reports done, although nothing is sent.
	 */
	public boolean isDone() { return true; }


	public void setReply(byte[] payload)
	{
	}

	public void setUrl(String url)
	{
	}

	public void attach(ClientInterface ci) {
	}
}
