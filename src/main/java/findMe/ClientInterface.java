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

    public StoredItem getCurrentPlace();
    public Friend[] getFriends();
    public Vector getRequests();
    public Vector getDevices();

    /**
     * Takes the ids of the chosen entries as a plain int array.
     */
    public void setSelection(int[] selectedIds);
    public void setCurrentPlace(StoredItem item);
    public void startSearch();
    public void stopSearch();
    public void removeFriend(Friend f);
        
    public void addPeerUrl(String url);
    public void addFriend(Friend friend);

    public boolean isSearching();

    /**
     * The friend the client is busy with, or null.
     */
    public Friend getFriend();

    public void connect();
    public void backOff();
    public void resetInterval();

}
