/*
 * Answers an incoming contact request over a pair of data streams. sync reads the requester's id,
 * nickname and message, then decides: ignored ids are refused, existing contacts pass
 * automatically, and others get an accept/reject popup. It writes a boolean verdict, and on
 * acceptance it exchanges profiles, sending this user's fields and reading the peer's in the same
 * order. The peer is then stored or updated as a Friend. readBytes pulls the peer's picture
 * payload of a declared length. The stream order is the protocol, so reordering any read or write
 * desynchronises the peer.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;
import findMe.Friend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Image;

public final class FriendRequestReceiver implements Syncable
{
    public final void sync(DataOutputStream out, DataInputStream in)
    {
    	try
    	{
    		long friendId = in.readLong();
    		if(DataStore.isIgnored(friendId))
    		{
    			//ignore chosen request
        		out.writeBoolean(false);
        		return;
    		}
    		String friendNickname = in.readUTF() ;
    		String friendMessage = in.readUTF();
    		if(FindMe.getInstance().isFriend(friendId))
    		{
    			//accept automatically
    		}
    		else
    		{
	    		String message = friendNickname + " wants to add you as a contact";
	    		if(!friendMessage.equals("notSet"))
	    		{
	    			message += " "+friendMessage;
	    		}
	    		PopupElement popup = new PopupElement(message, true , "accept" , "reject");
	    		FindMe.getInstance().eventOccured(popup);
	    		// The popup's monitor is waited on for up to 10 seconds. A wait that ends sooner,
	    		// through a notify or an interrupt, counts as an answer. One lasting 10000 ms or
	    		// more counts as a timeout and is refused.
	    		long start = System.currentTimeMillis();
	    		try
	    		{
	    			synchronized (popup)
	    			{
	    				popup.wait(10000);
	    			}
	    		}
	    		catch (InterruptedException exception)
	    		{
	   			 	//nothing to do
	    		}
	    		//check if timed out
	    		if(System.currentTimeMillis() - start > 9999)
	    		{
	    			//unregister event
	    			FindMe.getInstance().eventCompleted(popup);
	    			//reject automatically
	        		out.writeBoolean(false);
	        		return ;
	    		}
	    		if(!popup.accepted)
	    		{
	          		out.writeBoolean(false);
	          		return ;
	    		}
    		}
    		//send friend data
    		out.writeBoolean(true);
    		// Missing profile values go out as defaults: age 0, phone "0", gender "F", and a
    		// single space for the other text fields.
    		out.writeInt(DataStore.readProfileValue("age") == null ? 0 :  Integer.valueOf(new String(DataStore.readProfileValue("age"))));
    		out.writeUTF(DataStore.readProfileValue("phoneNumber") == null ? "0" :  new String(DataStore.readProfileValue("phoneNumber")));
    		out.writeUTF(DataStore.readProfileValue("email") == null ? " " :  new String(DataStore.readProfileValue("email")));
    		out.writeUTF(DataStore.readProfileValue("gender") == null ? "F" :  new String(DataStore.readProfileValue("gender")));
    		byte[] pngData = DataStore.readProfileValue("image");
    		if(pngData == null)
    		{
    			Image image = Image.createImage("/me.png");
    			int[] rgb = new int[image.getWidth()*image.getHeight()];
    			image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    			out.writeInt(8+4*rgb.length);
    			out.writeInt(image.getWidth());
    			out.writeInt(image.getHeight());
    			for(int i=0;i<rgb.length;i++)
    			{
    				out.writeInt(rgb[i]);
    			}
    		}
    		else
    		{
    			// A stored image is sent unchanged behind fixed 60x60 dimensions, so the prefix is
    			// 8 plus its byte count.
    			out.writeInt(8+pngData.length);
    			out.writeInt(60);
    			out.writeInt(60);
    			out.write(pngData);
    		}
    		out.writeInt(FindMe.getInstance().getMe().version);
    		out.writeUTF(DataStore.readProfileValue("name") == null ? " " :  new String(DataStore.readProfileValue("name")));
    		out.writeUTF(DataStore.readProfileValue("surname") == null ? " " :  new String(DataStore.readProfileValue("surname")));
    		out.writeUTF(DataStore.readProfileValue("employment") == null ? " " :  new String(DataStore.readProfileValue("employment")));
    		out.writeUTF(DataStore.readProfileValue("school") == null ? " " :  new String(DataStore.readProfileValue("school")));
    		out.writeUTF(DataStore.readProfileValue("homepage") == null ? " " :  new String(DataStore.readProfileValue("homepage")));
    		//receive friend data
    		Friend friend = new Friend();
    		friend.createdAt = friendId;
    		friend.nickname = friendNickname;
    		friend.age = in.readInt();
    		friend.phoneNumber = in.readUTF();
			friend.email = in.readUTF();
			friend.gender = in.readUTF();
			// Exactly length bytes follow the prefix, and in the format sent above these include
			// the two dimension ints.
			int length = in.readInt();
			byte[] bytes = readBytes(in, length);
    		friend.pictureBytes = bytes;
    		friend.version = in.readInt();
    		friend.name = in.readUTF();
    		friend.surname = in.readUTF();
    		friend.employment = in.readUTF();
			friend.school = in.readUTF();
			friend.homepage = in.readUTF();
			friend.updatedAt = in.readLong();
    		if(FindMe.getInstance().isFriend(friend.createdAt))
    		{
    			//update
				DataStore.updateFriend(friend);
				// The cached copy with the same createdAt is dropped here; the reloaded record is
				// appended below, which keeps one entry per contact.
				Vector storageFriends = FindMe.getInstance().getStorageFriends();
				for(int i=0;i<storageFriends.size();i++)
				{
					Friend current = (Friend)storageFriends.elementAt(i);
					if(current.createdAt == friend.createdAt)
					{
						storageFriends.removeElementAt(i);
						break;
					}
				}
    		}
    		else
    		{
    			//add
        		try
        		{
	        		DataStore.saveFriend(friend);
	        		PopupElement element = new PopupElement(friend.name+" "+friend.surname+"("+friend.nickname+") has been added to your contacts list", true);
	        		FindMe.getInstance().eventOccured(element);
    			}
    			catch (StorageException exception)
    			{
    				// When storage is full, a stored storeImages value of "false" only warns.
    				// Otherwise the popup offers a DeleteImagesAction for this friend. Both paths
    				// return before the list is updated.
    				pngData = DataStore.readProfileValue("storeImages");
    				if(pngData != null && new String(pngData).equals("false"))
    				{
	    				PopupElement popup = new PopupElement("your contact storage space is full. This is common in older phones. You cannot add new contacts to your phone.", true);
	    				FindMe.getInstance().eventOccured(popup);
	    				return;
    				}
    				PopupElement popup = new PopupElement("your contact storage spce is full. Delete contact images to create more space?", true);
    				popup.listener = new DeleteImagesAction(friend);
    				FindMe.getInstance().eventOccured(popup);
    				return;
    			}
    		}
			// The list receives the record reloaded from storage and is re-sorted, then the friend
			// is passed to the client's removeFriend.
			Friend storedFriend = DataStore.loadFriend(friend.createdAt);
			FindMe.getInstance().getStorageFriends().addElement(storedFriend);
			Utils.sortVector(FindMe.getInstance().getStorageFriends());
			FindMe.getInstance().getClient().removeFriend(storedFriend);
	   		in.close();
    	}
    	catch (IOException exception)
    	{
    	}
    	catch (StorageException exception)
    	{
    	}
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException
    {
    	if(length < 0)
    	{
    		throw new IOException("negative length: " + length);
    	}
    	// Capacity starts at no more than 4096, so a large declared length isn't allocated up
    	// front. Reads take up to 4096 bytes each, so length 10000 needs at least three (4096,
    	// 4096, 1808). A stream that ends early throws EOFException.
    	ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 4096));
    	byte[] buffer = new byte[4096];
    	int remaining = length;
    	while(remaining > 0)
    	{
    		int read = in.read(buffer, 0, Math.min(remaining, buffer.length));
    		if(read < 0)
    		{
    			throw new EOFException();
    		}
    		bos.write(buffer, 0, read);
    		remaining -= read;
    	}
    	return bos.toByteArray();
    }

    public final void setData(byte[] data)
    {
    }
     
    public final void setDevice(RemoteDevice device)
    {
    }
}
