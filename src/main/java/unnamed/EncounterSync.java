/*
 * Moves meeting records between the data store and a byte array for synchronization. reset()
 * drains the stored meetings and encodes them into data, which toBytes() returns, so toBytes()
 * gives null until a reset() has succeeded. load() decodes a stream and saves each record back,
 * passing true as the last argument. getType() returns the key given at construction.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**helper class for sync items. load() pulls encounters into the datastore,
 * reset() dumps the stored encounters into a byte array*/
public final class EncounterSync
	implements SyncTask
{
	private byte[] data;
	private int key;//cannot be changed once set
	
	public EncounterSync(int key)
	{
		this.key = key;
	}
	
	public final void load(InputStream is)
	{
		try
		{
			DataInputStream stream = new DataInputStream(is);
			// A stream whose first int is not the key is read no further but is still closed.
			// load() expects the key first, with no version int before it.
			if(key == stream.readInt())
			{
				int length = stream.readInt();
				for(int i = 0; i < length; i++)
				{
					// Java evaluates arguments left to right, so the four longs reach
					// saveMeetingRecord in stream order.
					DataStore.saveMeetingRecord(stream.readLong(), stream.readLong(), stream.readLong(), stream.readLong(), true);
				}
			}
			stream.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	public final void reset()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(baos);

			// Layout: version 1, key, record count, then four longs per meeting in the order
			// written below.
			stream.writeInt(1);//version
			stream.writeInt(key);

			Vector encs = DataStore.loadAndClearMeetings();
			stream.writeInt(encs.size());
			for(int i = 0; i < encs.size(); i++)
			{
				TimedEntry e = (TimedEntry)encs.elementAt(i);
				stream.writeLong(e.friendCreatedAt);
				stream.writeLong(e.placeCreatedAt);
				stream.writeLong(e.startTime);
				stream.writeLong(e.endTime);
			}
			stream.close();
			baos.close();
			data = baos.toByteArray();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final int getType()
	{
		return key;
	}

	public final byte[] toBytes()
	{
		return data;
	}

	public final void setEnabled(boolean enabled)
	{
		
	}

	public final String getName()
	{
		return "cannot synchronize encounters";
	}

	public final String getLabel()
	{
		return null;
	}
}
