/*
 * Applies a place sync reply to local storage and builds the request that asks for one. reset
 * packs local place ids and end times into the bytes that toBytes returns. load then deletes and
 * saves places and records the sync time. When a save fails for lack of space, the remaining
 * places go into pendingPlaces, and setEnabled(true) starts a task that saves them without images.
 */
package unnamed;

import findMe.FindMe;
import findMe.task.TaskScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PlaceSync implements SyncTask
{
	/**
	 * The expected sync message version: load ignores replies that carry another version, and
	 * getType returns it.
	 */
	public int version;
	private byte[] data;
	private Vector pendingPlaces;
	private int addedCount;
	public PlaceSync(int version)
	{
		this.version = version;
	}
	
	public final void load(InputStream inputStream) throws SyncException
	{
		DataInputStream in = new DataInputStream(inputStream);
		try
		{
			// read sync message version
			if (in.readInt() != this.version)
			{
				// incompatible version, abort data reading
				in.close();
				// Returning here also skips writing lastPlaceSyncTime, so the next request still
				// carries the older timestamp.
				return;
			}
			//deleted count
			int deletedCount = in.readInt();
			// Deleted places arrive as bare record ids; a Place holding only the id is enough for
			// deletePlace, and a failed delete is printed and skipped.
			for(int i=0;i<deletedCount;i++)
			{
				Place place = new Place();
				place.recordId = in.readLong();
				try
				{
					DataStore.deletePlace(place);
				}
				catch (StorageException exception)
				{
					exception.printStackTrace();
				}
			}
			//added count
			this.addedCount = in.readInt();
			// addedCount is the count the message announces, not the count that was saved.
			for(int i=0;i<this.addedCount;i++)
			{
				Place place = new Place();
				place.recordId = in.readLong();
				place.title = in.readUTF().trim();
				place.text = in.readUTF().trim();
				place.flags = in.readInt();
				place.endTime = in.readLong();
				boolean hasData = in.readBoolean();
				if (hasData)
				{
					// The image block is width, height, then width*height ints, repacked into
					// payload as 8 + 4*width*height bytes; a 3 by 2 image gives 32 bytes.
					int width = in.readInt();
					int height = in.readInt();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
		            DataOutputStream dos = new DataOutputStream(bos);
		            dos.writeInt(width);
		            dos.writeInt(height);
		            for(int j =0;j<width*height;j++)
		            {
		            	dos.writeInt(in.readInt());
		            }
		            dos.close();
		            bos.close();
		    		// The pixels are read before this check even for a rejected image, so the
		    		// stream stays lined up with the next place.
		    		if(width < 2 || height < 2)
		       		{
		       			//corrupted image!! don't use it
		       			place.payload = null;
		       		}
		       		else
		       		{
		       			place.payload = bos.toByteArray();
		       		}
				}
				try
				{
					DataStore.savePlace(place);
				}
				catch (StorageException exception)
				{
					try
					{
						// Unless the storeImages value is exactly "false", the current place and
						// every unread place are parsed into pendingPlaces so they can be saved
						// later without images.
						byte[] storeImages = DataStore.readProfileValue("storeImages");
	    				if(storeImages == null || !new String(storeImages).equals("false"))
	    				{
	    					this.pendingPlaces = new Vector();
		    				this.pendingPlaces.addElement(place);
		    				// Starts at the place after the failed one and reads with the same
		    				// layout as the main loop, so no part of the message is left unread.
		    				for(int j=i+1;j<this.addedCount;j++)
							{
				    			place = new Place();
				    			place.recordId = in.readLong();
				    			place.title = in.readUTF().trim();
				    			place.text = in.readUTF().trim();
				    			place.flags = in.readInt();
				    			place.endTime = in.readLong();
				    			hasData = in.readBoolean();
								if (hasData)
								{
									int width = in.readInt();
									int height = in.readInt();
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
						            DataOutputStream dos = new DataOutputStream(bos);
						            dos.writeInt(width);
						            dos.writeInt(height);
						            for(int k =0;k<width*height;k++)
						            {
						            	dos.writeInt(in.readInt());
						            }
						            dos.close();
						            bos.close();
						    		if(width < 2 || height < 2)
						       		{
						       			//corrupted image!! don't use it
						       			place.payload = null;
						       		}
						       		else
						       		{
						       			place.payload = bos.toByteArray();
						       		}
								}
								this.pendingPlaces.addElement(place);
							}
	    				}
	    				// Thrown whether or not pendingPlaces was filled; getName tells the two
	    				// cases apart by checking it.
	    				throw new SyncException("StorageFull");
					}
					catch(StorageException exception2)
					{
						FindMe.getInstance().log("still friend sync ex: "+exception2);
					}
				}
			}
			in.close();
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
 		try
 		{
			// manage profile data
			DataStore.writeProfileValue("lastPlaceSyncTime",(System.currentTimeMillis()+"").getBytes());
		} catch (StorageException exception2) {
			exception2.printStackTrace();
		}
	}
	
	public final byte[] toBytes() {
		return data;
	}

	/**
	 * Layout: int 1 for the format, the version, the last sync time (0 if none is stored), the
	 * place count, then a record id and end time per place; two places make 4+4+8+4+2*16 = 52
	 * bytes.
	 */
	public final void reset() 
	{
		try
		{
			Vector places = DataStore.loadPlaces();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(bos);
	        // message format version
	        dos.writeInt(1); 
			dos.writeInt(this.version);
			long timestamp = 0;
    		byte[] lastPlaceSync = DataStore.readProfileValue("lastPlaceSyncTime");
    		if(lastPlaceSync != null)
    		{
    			timestamp = Long.parseLong(new String(lastPlaceSync));
    		}
			dos.writeLong(timestamp);
			dos.writeInt(places.size());
			for(int i=0;i<places.size();i++)
			{
				dos.writeLong(((Place)places.elementAt(i)).recordId);
				dos.writeLong(((Place)places.elementAt(i)).endTime);
			}
	        dos.close();
	        bos.close();
			// data changes only on success, so after a failure toBytes returns the earlier bytes,
			// or null if no call has succeeded yet.
			this.data =  bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (StorageException exception)
		{
			exception.printStackTrace();
		}
		
	}
	
	/**
	 * Only enabling has an effect, and only when load left places pending; the task screen's back
	 * and success screens are both the main list.
	 */
	public final void setEnabled(boolean enabled)
	{
		if(!enabled)
		{
			return;
		}
		if(this.pendingPlaces != null)
		{
			SaveWithoutImagesTask task = new SaveWithoutImagesTask(null,this.pendingPlaces);
	   		//initialize task screen
	   		TaskScreen screen = new TaskScreen();
	   		screen.task = task;
	   		screen.message = "deleting images";
	   		
	   		//bind task screen
	   		screen.backScreen = FindMe.getInstance().mainList;
	   		screen.successScreen = FindMe.getInstance().mainList;
	   		//execute
	   		screen.startTask();
		}
	}

	public final int getType() {
		return this.version;
	}

	public final String getName() {
		if(this.pendingPlaces == null)
		{
			return "your place storage space is full. This is common in older phones. You cannot add new places to your phone.";
		}
		return "your place storage spce is full. Delete contact images to create more space?";
	}

	public final String getLabel() {
		return this.addedCount > 0 ? (this.addedCount + " places added") : null;
	}
}
