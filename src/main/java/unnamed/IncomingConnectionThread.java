/*
 * Serves one incoming Bluetooth connection as a request and response exchange. run reads a paged
 * request and takes a client version and a query type from it. For types 1 to 5 it picks a
 * Syncable handler, which writes its answer into a buffer that is sent back in 800-byte pages. It
 * then reads one length-prefixed block, which goes to the handler through setData, and a final
 * int. Last, it closes the streams and the connection and clears running.
 */
package unnamed;

import findMe.FindMe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.StreamConnection;

/**
 * represents a means for responding to an incoming connection
 */
public final class IncomingConnectionThread extends Thread
{
	/**
	 * connection to client
	 */
	private StreamConnection conn;
	
	/**
	 * Set when run starts, while the thread holds its own lock.
	 */
	public long startTime;

	/**
	 * initializes a new incoming connection thread
	 * @param conn
	 */
	public IncomingConnectionThread(StreamConnection conn)
	{
		super();
		this.conn = conn;
	}
	
	public boolean running = true;
	
	public final void run()
	{
		InputStream iss = null;
		OutputStream oss = null;
		// The whole exchange holds this thread object's monitor, so other code synchronizing on it
		// waits until the exchange ends.
		synchronized(this)
		{
			startTime = System.currentTimeMillis();
			Syncable handler = null;
			try
			{
				FindMe.getInstance().log("incomming connection");
				RemoteDevice device = RemoteDevice.getRemoteDevice(conn);
				
				iss = conn.openInputStream();
				DataInputStream dis = new DataInputStream(iss);
				
				int packetCount = 0;
				int totalLength = dis.readInt();
				packetCount = dis.readInt();
				if (totalLength < 0 || packetCount < 0)
				{
					throw new IOException("invalid packet header");
				}
				// the packets are gathered as they arrive, so the header's total allocates nothing
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				byte[] packet = new byte[800];
				
				// reassemble the incoming packets
				for (int i = 0; i < packetCount; i++)
				{
					// Each length is checked against one page and against the header total,
					// counting every earlier packet as a full 800 bytes: for a total of 1000,
					// packets of 800 and 200 pass, while a second packet of 300 fails.
					int expected = dis.readInt();
					long offset = (long) i * 800;
					if (expected < 0 || expected > packet.length || offset + expected > totalLength)
					{
						throw new IOException("invalid packet length");
					}
					dis.readFully(packet, 0, expected);	
					received.write(packet, 0, expected);
				}
				if (received.size() != totalLength)
				{
					throw new IOException("incomplete transfer");
				}
				byte[] data = received.toByteArray();
				
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream das = new DataInputStream(bais);
				
				ByteArrayOutputStream sink = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(sink);
				
				FindMe.getInstance().log("SERVER: packets read");
				
				// The reply starts with status 1 and the shared version, the lower of the client's
				// and 1; an unknown query type leaves no handler, so the reply holds only these
				// two ints.
				dos.writeInt(1);
				
				
				int clientVersion = das.readInt();
				handler = null;
				int querytype = das.readInt();
				int ver = Math.min(clientVersion, 1);
				dos.writeInt(ver);		
				
				FindMe.getInstance().log("SERVER: command read");
				
				if (querytype == 0x01)
				{
					handler = new PresenceHandler();
				}
				else if (querytype == 0x02)
				{
					handler = new VersionSync();
				}
				else if (querytype == 0x03)
				{
					handler = new FriendRequestReceiver();
				}
				else if (querytype == 0x04)
				{
					handler = new MessageSyncHandler();
				}
				else if (querytype == 0x05)
				{
					handler = new IntroductionHandler();
				}
				
				if (handler != null)
				{
					handler.setDevice(device);
					handler.sync(dos, das);
				}
				
				FindMe.getInstance().log("SERVER: req handled");
				
				dos.close();
				
				sink.close();
				
				byte[] buf = sink.toByteArray();
				// the answer is sent in pages of this size
				int pageSize = 800;
				
				oss = conn.openOutputStream();
				
				// Ceiling division: a 1700-byte reply gives 2 full pages plus one, so three pages
				// of 800, 800 and 100 bytes, each sent after its own length.
				int totalPages = buf.length / pageSize;

				if (totalPages * pageSize < buf.length)
				{
					totalPages++;
				}
				
				oss.write(Utils.toBytes(buf.length));
				oss.write(Utils.toBytes(totalPages));
				
				for (int i = 0; i < totalPages; i++)
				{
					int high = (i + 1) * pageSize;
					if (high > buf.length)
					{
						high = buf.length;
					}
					
					int length = high - (i * pageSize);
					
					int pageStart = i * pageSize;
					
					oss.write(Utils.toBytes(high - (pageSize * i)));
					
					byte[] page = new byte[length];
					
					System.arraycopy(buf, pageStart, page, 0, length);
					
					oss.write(page);
				}
				
				oss.close();
				
				FindMe.getInstance().log("SERVER: out closed");
				int packetLength = 0;
				byte[] incoming = null;
				// After the reply the client sends one block, a length and then that many bytes; a
				// length of zero or less hands null to the handler.
				packetLength = dis.readInt();				
				
				FindMe.getInstance().log("SERVER: out closed1");
				
				if (packetLength > 0)
				{
					incoming = new byte[packetLength];
					dis.readFully(incoming);
				}
				
				FindMe.getInstance().log("SERVER: last answ");
				
				if (handler != null)
				{
					handler.setData(incoming);
				}
				
							
				FindMe.getInstance().log("SERVER: last answ2");
				// A trailing int from the client ends the exchange; its value is not used.
				dis.readInt();
				
				FindMe.getInstance().log("SERVER: done");
				
				das.close();
				bais.close();
				dis.close();
				iss.close();
				
				
			}
			catch (IOException e)
			{
			}
			catch (Exception e)
			{
				FindMe.getInstance().log("parallell server connection exception: " + e);
			}
		}
		
		// Runs after success or after any caught exception; running becomes false only if every
		// close succeeds.
		try
		{
			// the connection only shuts down once its streams are closed too
			if (iss != null)
			{
				iss.close();
			}
			if (oss != null)
			{
				oss.close();
			}
			conn.close();
			running = false;
		}
		catch (IOException e)
		{
			
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Closes only the connection, leaving the streams and running untouched.
	 */
	public final void closeConnection()
	{
		try
		{
			conn.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
