/*
 * Runs one request/reply exchange with a remote Bluetooth device on its own thread and drives a
 * PeerRequest through it: the request supplies the URL, query type and body, receives the raw
 * reply through setReply and readReply, and then supplies the payload that is sent last. Each
 * framed message starts with a total length and a packet count, and each packet of up to 800 bytes
 * carries its own length. Callers can wait on the sender's monitor to learn when run ends, and
 * call close to release the connection.
 */
package unnamed;

import findMe.FindMe;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Worker thread for one exchange: opens provider.getUrl(), sends a framed request, reads a framed
 * reply into the provider, then writes the payload. Waiters on this object are notified on every
 * exit path, and failed is set only when opening fails.
 */
public final class BluetoothSender extends Thread
{
  /**
   * Set inside run while holding this object's lock, so close, which is also synchronized, sees
   * either null or the opened connection.
   */
  private StreamConnection connection = null;

  private OutputStream output;

  private DataInputStream input;

  private PeerRequest provider;

  /**
   * Waiters read this after being notified to tell an open failure apart; errors after opening
   * leave it false.
   */
  public boolean failed = false;

  public BluetoothSender(PeerRequest p)
  {
    provider = p;
  }

  /**
   * On success it clears connection and returns early, so the failure log and System.gc run only
   * when some close throws, which leaves connection set for another attempt; a second call after
   * success does nothing.
   */
  public final synchronized void close()
  {
    if (connection != null)
    {
      try
      {
        if (output != null)
        {
          output.close();
        }

        if (input != null)
        {
          input.close();
        }

        synchronized (connection)
        {
          connection.close();
        }

        connection = null;

        FindMe.getInstance().log("client: con closed");

        return;
      }
      catch (IOException ioe)
      {
        FindMe.getInstance().log("io on closing: " + ioe);
      }

      FindMe.getInstance().log("could not close connection");
      System.gc();
    }
  }

  public final void run()
  {
    try
    {
      synchronized (this)
      {
        try
        {
          connection = (StreamConnection) Connector.open(provider.getUrl());
          // Records the remote device of the open link on the request before any data moves.
          provider.setDevice(RemoteDevice.getRemoteDevice(connection));
        }
        catch (Exception e1)
        {
          FindMe.getInstance().log("CLIENT OPEN: could not");
          FindMe.getInstance().log(e1.getMessage());
          failed = true;

          // Wakes a waiter blocked on this object so it can check failed; the lock needed for
          // notify is held here.
          notify();

          return;
        }
      }
      output = connection.openOutputStream();
      input = connection.openDataInputStream();

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      // The request is the int 1, the query type, then the optional body bytes, all big-endian via
      // DataOutputStream.
      dos.writeInt(1);
      dos.writeInt(provider.getQueryType());

      if (provider.getBody() != null)
      {
        dos.write(provider.getBody());
      }

      dos.close();
      bos.close();

      byte[] toSend = bos.toByteArray();

      // data is sent in packets of at most 800 bytes
      int packets = toSend.length / 800;

      // Rounds up: 1700 bytes gives 1700 / 800 = 2, and 2 * 800 < 1700 makes it 3 packets; 1600
      // bytes stays at 2.
      if (packets * 800 < toSend.length)
      {
        packets++;
      }

      // The header is the total length and then the packet count, each written through
      // Utils.toBytes.
      output.write(Utils.toBytes(toSend.length));
      output.write(Utils.toBytes(packets));

      for (int i = 0; i < packets; i++)
      {
        int end = Math.min((i + 1) * 800, toSend.length);
        // Only the last packet can be shorter: for 1700 bytes, i = 2 gives end 1700, offset 1600
        // and length 100.
        int length = end - i * 800;
        int offset = i * 800;

        output.write(Utils.toBytes(end - i * 800));

        byte[] data = new byte[length];

        System.arraycopy(toSend, offset, data, 0, length);
        output.write(data);
      }

      output.flush();

      int totalToReceive = input.readInt();

      int packetsToReceive = input.readInt();

      // Rejects headers the same framing could not produce: a total of 1700 allows at most 1700 /
      // 800 + 1 = 3 packets.
      if (totalToReceive < 0 || packetsToReceive < 0
              || packetsToReceive > totalToReceive / 800 + 1)
      {
        throw new IOException("invalid transfer size");
      }

      ByteArrayOutputStream received = new ByteArrayOutputStream();
      byte[] packet = new byte[800];

      for (int i = 0; i < packetsToReceive; i++)
      {
        int toReceive = input.readInt();

        // Each packet must fit the 800-byte buffer and must not push the collected bytes past the
        // announced total.
        if (toReceive < 0 || toReceive > packet.length
                || toReceive > totalToReceive - received.size())
        {
          throw new IOException("invalid packet size");
        }

        // readFully blocks until the whole packet has arrived, or throws EOFException if the
        // stream ends first.
        input.readFully(packet, 0, toReceive);
        received.write(packet, 0, toReceive);
      }

      // Catches replies whose packets sum to less than the header total, such as zero packets
      // announced for a nonzero total.
      if (received.size() != totalToReceive)
      {
        throw new IOException("incomplete transfer");
      }

      byte[] receive = received.toByteArray();

      input.close();

      provider.setReply(receive);
      // readReply runs after setReply so it works on the bytes just received; the payload it
      // leaves decides what is sent next.
      provider.readReply();

      if (provider.getPayload() != null)
      {
        // The payload goes out as its length and then its bytes, or as a zero length when absent,
        // and the int 1 follows either way.
        output.write(Utils.toBytes(provider.getPayload().length));
        output.write(provider.getPayload());
      }
      else
      {
        output.write(Utils.toBytes(0));
      }

      output.write(Utils.toBytes(1));

      output.flush();

      synchronized (this)
      {
        try
        {
          // Pauses up to 1.5 seconds before closing output; a notify on this object ends the pause
          // early.
          this.wait(1500);
        }
        catch (InterruptedException ex1)
        {
          ex1.printStackTrace();
        }
      }

      this.output.close();

      FindMe.getInstance().log("gracefully finished transmition");

      synchronized (this)
      {
        notify();
      }

    }
    catch (Exception e)
    {
      // Streams are closed here, but the connection itself is left for close.
      FindMe.getInstance().log("could not get from remote device..." + e);
      // Logs the exception text in the pieces Utils.wrapText returns for width 200 in the normal
      // font.
      Vector text =
              Utils.wrapText(e.toString(), 200, SelectableCanvas.normalFont);

      for (int i = 0; i < text.size(); i++)
      {
        FindMe.getInstance().log((String) text.elementAt(i));
      }

      try
      {
        if (connection != null)
        {
          if (output != null)
          {
            output.close();
          }

          if (input != null)
          {
            input.close();
          }
        }
      }
      catch (Exception e1)
      {
        FindMe.getInstance().log("cannot close streams after exception");
      }

      synchronized (this)
      {
        // Waiters are also woken after failures that happen after opening, and failed stays false
        // in that case.
        notify();
      }
    }
  }
}
