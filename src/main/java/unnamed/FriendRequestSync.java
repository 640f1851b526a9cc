/*
 * Builds the upload of waiting friend requests: reset serialises them from DataStore into a byte
 * array that toBytes hands out, and load only reads and drops one int from the reply. getType
 * reports the id given to the constructor.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * sends the waiting friend requests
 */
public final class FriendRequestSync implements SyncTask
{	
	public int syncId;
	private byte[] payload;
	
	public FriendRequestSync(int syncId)
	{
		this.syncId = syncId;
	}

	public final String getLabel()
	{
		return null;
	}

	public final String getName()
	{
		return "cannot synchronize messages";
	}

	public final int getType()
	{
		return this.syncId;
	}

	public final void load(InputStream iss)
	{
		try
		{
			DataInputStream dis = new DataInputStream(iss);
			
			dis.readInt();
			dis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void reset()
	{
		try
		{
			ByteArrayOutputStream sink = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(sink);
			
			// Layout: 1, the sync id, 1 again, then the request count and an introduced/introducer
			// pair of longs per request.
			dos.writeInt(1);
			
			dos.writeInt(this.syncId);
			
			dos.writeInt(1);
						
			// read out the waiting requests
			
			Vector requests = DataStore.loadWaitingRequests();
			
			dos.writeInt(requests.size());
			
			for (int i = 0; i < requests.size(); i++)
			{
				FriendRequest request = (FriendRequest) requests.elementAt(i);
				
				dos.writeLong(request.introducedId);
				dos.writeLong(request.introducerId);
			}
			
			// On an exception the payload keeps its earlier value, null before the first
			// successful reset.
			this.payload = sink.toByteArray();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}

	public final void setEnabled(boolean value)
	{
		
	}

	public final byte[] toBytes()
	{
		return this.payload;
	}
}
