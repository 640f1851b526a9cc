package findMe;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;

import unnamed.PeerRequest;
import unnamed.StoredItem;

/**
 * interface to the FindMe client
 */
public interface ClientInterface
{
    /**
     * Queues a request to send to a peer in reach.
     */
    public abstract void handleRequest(PeerRequest request);

    public void updateFriend(Friend friend);
    public void onDeviceFound(RemoteDevice rd);

    public StoredItem getProfile();
    public Friend[] getFriends();
    public Vector getFriendRequests();
    public Vector getDevices();

    /**
     * Takes the ids of the chosen entries as a plain int array.
     */
    public void setSelection(int[] selectedIds);
    public void setProfile(StoredItem item);
    public void startSearch();
    public void stopSearch();
    public void removeFriend(Friend f);
        
    public void sendMessage(String message);
    public void addFriend(Friend friend);

    public boolean isActive();

    /**
     * The friend the client is busy with, or null.
     */
    public Friend getFriend();

    public void connect();
    public void disconnect();
    public void refresh();

}
