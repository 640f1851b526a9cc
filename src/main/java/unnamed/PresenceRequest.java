/*
 * Runs one profile exchange with a peer. attach builds the request body from the local profile,
 * contacts, groups and active friends' URLs. readReply parses the bytes stored by setReply: a
 * friend reply is handed to the client as a PendingPeer carrying the device from setDevice, and a
 * place reply becomes the client's current place. isDone returns valid, which any failed step sets
 * false, and getPayload sends back the slot worked out from the reply.
 */
package unnamed;

import findMe.ClientInterface;
import findMe.FindMe;
import findMe.Friend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Image;

/**
 * synchronizes friend object
 */
public final class PresenceRequest implements PeerRequest
{
	public String peerUrl;
	
	private byte[] receivedData;
	
	private byte[] data;
	
	private boolean valid;
	
	private ClientInterface client;
	
	/**
	 * Raised on every attach, even when building the body fails; isExhausted becomes true once it
	 * passes 7.
	 */
	private int ticks = 0;
	
	private RemoteDevice device;
	
	private PendingPeer pendingRequest;
	
	private int stamp;
	
	/**
	 * Stays 0 until a friend reply sets it; getPayload sends it as 8 bytes.
	 */
	private long slot;
	
	public final byte[] getPayload()
	{
		try
		{
			ByteArrayOutputStream sink = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(sink);
			
			dos.writeLong(slot);
			
			dos.close();
			sink.close();
			
			return sink.toByteArray();
		}
		catch (IOException e)
		{
			// Keeps the payload at the 8-byte length of a written long, with the value 0.
			return new byte[8];
		}
	}
	
	public final void setUrl(String url)
	{
		this.peerUrl = url;
	}
	
	public final void setReply(byte[] bytes)
	{
		this.receivedData = bytes;
	}
	
	public final void attach(ClientInterface client)
	{
		ticks++;
		try
		{
			this.client = client;
			
			ByteArrayOutputStream sink = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(sink);
			
			dos.writeInt(1);
						
			Friend me = FindMe.getInstance().getMe();
			dos.writeLong(me.createdAt);
			dos.writeUTF(me.nickname);
			dos.writeInt(me.version);
			// A missing server URL is sent as "none", which PresenceHandler.sync reads as nothing
			// to queue.
			String serverUrl = FindMe.getInstance().getServerUrl();
			if (serverUrl == null)
			{
				serverUrl = "none";
			}
			dos.writeUTF(serverUrl);
			
			Vector storageMembers = FindMe.getInstance().getStorageFriends();
			
			dos.writeInt(storageMembers.size());
			
			for (int i = 0; i < storageMembers.size(); i++)
			{				
				Friend f = (Friend) storageMembers.elementAt(i);
				
				dos.writeLong(f.createdAt);
			}
			
			try
			{
				long[] inGroup = DataStore.loadGroups();			
				dos.writeInt(inGroup.length);
				for (int i = 0; i < inGroup.length; i++)
				{
					dos.writeLong(inGroup[i]);
				}
			}
			catch (StorageException e1)
			{
				// A storage failure still writes a group count of 0, so the fields after it stay
				// in place.
				dos.writeInt(0);
			}
			
			Friend[] friends = client.getFriends();
			Vector activeFriends = new Vector();
			for (int i = 0; i < friends.length; i++)
			{
				if (friends[i].state == 2)
				{
					activeFriends.addElement(friends[i]);
				}
			}
			
			dos.writeInt(activeFriends.size());
	
			for (int i = 0; i < activeFriends.size(); i++)
			{
				// Concatenating with "" turns a null URL into the text "null" instead of making
				// writeUTF fail.
				String message = ((Friend) activeFriends.elementAt(i)).serverUrl + "";
				
				dos.writeUTF(message);
			}
			
			dos.writeInt(me.industryId);
			dos.writeUTF(me.getStatusText());
			
			this.stamp = Utils.randomId();
			dos.writeInt(this.stamp);
			
			dos.close();
			sink.close();
			
			data = sink.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			valid = false;
		}
	}

	public final boolean isDone()
	{
		return valid;
	}
	
	public final void readReply()
	{		
		// A missing or empty reply fails the exchange without any parsing.
		if (receivedData == null || receivedData.length < 1)
		{
			valid = false;
			return;
		}

		try
		{
			
			// Set before parsing, so any reply that reaches the end counts as done, including one
			// with an unknown packet type.
			valid = true;
			
			ByteArrayInputStream bis = new ByteArrayInputStream(
					receivedData);

			DataInputStream dis = new DataInputStream(
					bis);	
			
			int version = dis.readInt();

			if (version != 1)
			{
				valid = false;
				return;
			}
			
			dis.readInt();
			
			int packetType = dis.readInt();
			
			if (packetType == 1)
			{
				// clients
				
				Friend f = new Friend();
				
				f.serverUrl = peerUrl;
				
				f.createdAt = dis.readLong();
				
				f.nickname = dis.readUTF();
				
				f.version = dis.readInt();
				
				int groupCount = dis.readInt();
				
				// Each id is an 8-byte long, so the count cannot be more than the bytes left
				// divided by 8; with 40 bytes left, at most 5 ids are accepted before the array is
				// made.
				if (groupCount < 0 || groupCount > bis.available() / 8)
				{
					throw new IOException("invalid group count");
				}
				
				// The ids are kept as commonContactIds only for a peer that is not already a
				// friend; for a known friend they are read and dropped to keep the stream aligned.
				if (!FindMe.getInstance().isFriend(f.createdAt))
				{
					// read in group members
					
					long[] inGroup = new long[groupCount];
					for (int i = 0; i < inGroup.length; i++)
					{
						inGroup[i] = dis.readLong();
						f.commonContactIds = inGroup;
					}
				}
				else 
				{
					// alternatively, discard data
					for (int i = 0; i < groupCount; i++)
					{
						dis.readLong();
					}
				}
				
				f.commonGroupCount = dis.readInt();
				
				int queCount = dis.readInt();
				
				for (int i = 0; i < queCount; i++)
				{
					String text = dis.readUTF();
					if (text != null && text.length() > 12)
					{
						client.addPeerUrl(text);
					}
				}
				
				f.industryId = dis.readInt();
				f.statusText = dis.readUTF();
				
				dis.readLong();
				
				Friend friend = FindMe.getInstance().getStorageFriend(f.createdAt);
				
				int buckets = dis.readInt();
									
				// buckets must be positive before the remainder is taken, which also avoids
				// division by zero; updatedAt 1000 with 7 buckets gives slot 6.
				if (friend != null && buckets > 0)
				{
					long diff = friend.updatedAt % buckets;
					
					this.slot = diff;
				}
				
				f.markSeen();
						
				if (this.pendingRequest == null)
				{
					// if necessary, make new request
					this.pendingRequest = new PendingPeer();
				}
				
				// Without a device the friend is not handed over, and the exchange counts as
				// failed.
				if (this.device != null)
				{
					this.pendingRequest.device = this.device;
					
					f.state = 2;
					this.pendingRequest.friend = f;
					
					this.client.handleRequest(this.pendingRequest);
				}
				else
				{
					this.valid = false;
				}					
			}
			else if (packetType == 2)
			{
				// places
				
				Place p = new Place();
				
				p.recordId = dis.readLong();
				p.url = peerUrl;
				p.title = dis.readUTF();
				p.text = dis.readUTF();
				p.flags = dis.readInt();
				
				boolean hasImage = dis.readBoolean();
				
				if (hasImage)
				{
					int imgLength = dis.readInt();
					// The length must fit in what is left of the reply before the buffer is
					// allocated.
					if (imgLength < 0 || imgLength > bis.available())
					{
						throw new IOException("invalid image length");
					}
					byte[] imgBytes = new byte[imgLength];
					dis.readFully(imgBytes);
									
					p.payload = imgBytes;
					
					ByteArrayInputStream bais = new ByteArrayInputStream(
							imgBytes);
					
					DataInputStream das = new DataInputStream(bais);
					
					int imgWidth = das.readInt();
					int imgHeight = das.readInt();
					
					// The pixel count is the bytes after the 8-byte width and height, divided by
					// 4; a 32-byte image gives 6 ints, enough for a 3 by 2 image.
					int rgb[] = new int[(imgBytes.length - 8) / 4];
					
					// The product is taken as a long, so large sizes cannot wrap around and pass
					// the check.
					if (imgWidth <= 0 || imgHeight <= 0
							|| (long) imgWidth * imgHeight > rgb.length)
					{
						throw new IOException("invalid image size");
					}
					
					for (int i = 0; i < rgb.length; i++)
					{
						rgb[i] = das.readInt();
					}
					
					Image img = Image.createRGBImage(rgb, imgWidth, imgHeight, true);
					das.close();
					bais.close();
					p.icon = img;
				}
				
				int queCount = dis.readInt();
				
				for (int i = 0; i < queCount; i++)
				{
					String text = dis.readUTF();
					
					if (text != null && text.length() > 12)
					{
						client.addPeerUrl(text);
					}
				}
				
				client.setCurrentPlace(p);
				
				client.onDeviceFound(device);
				
			}
			
			dis.close();
			bis.close();
			
		}
		catch (IOException e)
		{
			// Any read failure, including a reply that is cut short, marks the exchange as not
			// done.
			valid = false;
		}				
	}

	public final int getState()
	{
		return 1;
	}
	
	public final String getUrl()
	{
		return peerUrl;
	}	
	
	public final int getStatus()
	{
		return 1;
	}
	
	public final byte[] getBody()
	{
		return data;
	}
	
	public final int getQueryType()
	{
		return 1;
	}

	public final void detach(ClientInterface client)
	{
	}
	
	public final boolean isExhausted()
	{
		return ticks > 7;
	}

	public final void setDevice(RemoteDevice device)
	{
		this.device = device;
	}
}
