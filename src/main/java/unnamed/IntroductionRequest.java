/*
 * Handles a stored introduction for one friend id as a peer request. On attach it takes any
 * waiting introduction from DataStore, wraps it in a ContactRequest and lets that request talk to
 * the client; on detach it writes the waiting introduction back. While that ContactRequest exists,
 * most status and reply calls forward to it.
 */
package unnamed;

import findMe.ClientInterface;
import findMe.FindMe;
import findMe.Friend;

import javax.bluetooth.RemoteDevice;

public final class IntroductionRequest implements PeerRequest {
	private long friendId;
	public String url;
	private int counter;
	public Friend friend;
	/**
	 * Created at most once, by the first attach that finds a waiting introduction, and never
	 * cleared afterwards.
	 */
	private ContactRequest pending;
	private long introducedId;

	public IntroductionRequest(final long friendId) {
		this.friendId = friendId;
	}

	public final void setUrl(final String url) {
		this.url = url;
	}

	public final void setReply(final byte[] data) {
		if (this.pending != null) {
			this.pending.data = data;
		}
	}

	public final void setDevice(final RemoteDevice remoteDevice) {
	}

	public final void attach(final ClientInterface client) {
		// Every attach is counted, even while a request is pending. isExhausted turns true on the
		// ninth call.
		++this.counter;
		if (this.pending != null) {
			return;
		}
		try {
			// A negative id means nothing is waiting for this friend, and no ContactRequest is
			// created.
			long introducedBy = DataStore.getWaitingRequestIntroducer(this.friendId);
			if (introducedBy < 0L) {
				return;
			}
			introducedId = introducedBy;
			// Falls back to removed friends; if neither store has the introducer, the nickname
			// stays unset.
			Friend introducedByFriend = FindMe.getInstance().getStorageFriend(introducedBy);
			if (introducedByFriend == null) {
				introducedByFriend = DataStore.loadRemovedFriend(introducedBy);
			}
			this.pending = new ContactRequest();
			if (introducedByFriend != null) {
				this.pending.nickname = "(introduced by " + introducedByFriend.name + " " + introducedByFriend.surname + ")";
			}
			// url and friend are copied at this point, so they must be set before the attach that
			// creates the request.
			this.pending.address = this.url;
			this.pending.friend = this.friend;
			pending.attach(client);
			// A StorageException from the lookups above leaves pending null, so a later attach
			// tries again.
			DataStore.removeWaitingRequest(this.friendId);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With nothing pending there is nothing to wait for, so this reports done.
	 */
	public final boolean isDone() {
		if (this.pending != null) {
			return this.pending.accepted;
		}
		return true;
	}

	public final void readReply() {
		if (this.pending != null) {
			this.pending.readReply();
		}
	}

	public final byte[] getPayload() {
		return null;
	}

	public final int getState() {
		// 1 while a ContactRequest exists, 2 otherwise.
		if (this.pending != null) {
			return 1;
		}
		return 2;
	}

	public final String getUrl() {
		return this.url;
	}

	public final int getStatus() {
		return 1;
	}

	public final byte[] getBody() {
		if (this.pending != null) {
			return this.pending.payload;
		}
		return null;
	}

	public final int getQueryType() {
		return 3;
	}

	public final void detach(final ClientInterface client) {
		if (this.pending != null && this.friend != null) {
			try {
				// Stores the entry again with the friend's nickname and the remembered introducer,
				// so the introduction is kept when the peer goes away.
				DataStore.saveWaitingRequest(friendId, this.friend.nickname, introducedId);
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}
	}

	public final boolean isExhausted() {
		if (counter > 7) {
			return true;
		}
		return false;
	}
}
