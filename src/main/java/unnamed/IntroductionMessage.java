/*
 * Builds a peer request that introduces friends: the constructor writes the own createdAt and
 * nickname, each writeFriend adds one friend's createdAt and nickname, and getBody closes the
 * streams and returns the bytes, so all writeFriend calls must come first. setReply stores the
 * answer that isDone checks, and each attach counts an attempt toward isExhausted.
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

import javax.bluetooth.RemoteDevice;

/**
 * Introduces friends to a phone in reach: the own id and nickname, then each friend written with
 * writeFriend; the phone answers "ok".
 */
public final class IntroductionMessage implements PeerRequest {
	public String url;
	public ByteArrayOutputStream baos;
	public DataOutputStream dos;

	private int attempts;

	private byte[] bytes;

	public IntroductionMessage() {
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		// Write failures are ignored here and in writeFriend.
		try {
			dos.writeLong(FindMe.getInstance().getMe().createdAt);
			dos.writeUTF(FindMe.getInstance().getMe().nickname);
		} catch (IOException ioe) {
			
		}
			
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @see unnamed.PeerRequest#getUrl()
	 */
	public final String getUrl() {
		return url;
	}

	/**
	 * @see unnamed.PeerRequest#getQueryType()
	 */
	public final int getQueryType() {
		// Fixed query type 5; state and status are always 1.
		return 5;
	}

	/**
	 * @see unnamed.PeerRequest#getState()
	 */
	public final int getState() {
		return 1;
	}

	/**
	 * @see unnamed.PeerRequest#getStatus()
	 */
	public final int getStatus() {
		return 1;
	}

	/**
	 * @see unnamed.PeerRequest#getBody()
	 */
	public final byte[] getBody() {
		try {
			dos.close();
			baos.close();

			return baos.toByteArray();
		} catch (IOException ioe) {
			ioe.printStackTrace();

			return null;
		}
	}

	/**
	 * @see unnamed.PeerRequest#isDone()
	 */
	public final boolean isDone() {
		// No reply, or an empty one, means not done yet.
		if (bytes == null || bytes.length == 0)
			return false;
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);

			// The reply must open with 1; the next int is skipped, and only the text "ok" after it
			// counts as done. Any read error also gives false.
			if (dis.readInt() != 1)
				return false;
			
			dis.readInt();
			String in = dis.readUTF();
			dis.close();
			bais.close();

			return (in.equals("ok")) ? true : false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return false;
	}

	/**
	 * @see unnamed.PeerRequest#getPayload()
	 */
	public byte[] getPayload() {
		return null;
	}

	/**
	 * @see unnamed.PeerRequest#attach(findMe.ClientInterface)
	 */
	public void attach(ClientInterface owner) {
		// Counts tries; isExhausted turns true from the eighth attach on.
		attempts++;
	}

	/**
	 * @see unnamed.PeerRequest#detach(findMe.ClientInterface)
	 */
	public void detach(ClientInterface owner) {
		
	}
	
	public final void writeFriend(Friend f) {

		try {
			dos.writeLong(f.createdAt);
			dos.writeUTF(f.nickname);
		} catch (IOException ioe) {
		}
	}

	/**
	 * @see unnamed.PeerRequest#isExhausted()
	 */
	public boolean isExhausted() {
		return (attempts > 7) ? true : false;
	}

	/**
	 * @see unnamed.PeerRequest#setReply(byte[])
	 */
	public final void setReply(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * @see unnamed.PeerRequest#readReply()
	 */
	public void readReply() {
		
	}

	/**
	 * @see unnamed.PeerRequest#setDevice(javax.bluetooth.RemoteDevice)
	 */
	public void setDevice(RemoteDevice device) {
		
	}
	
}
