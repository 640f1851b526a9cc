package unnamed;

import findMe.ClientInterface;
import findMe.Friend;

import javax.bluetooth.RemoteDevice;

/**
 * Peer device and friend data waiting to be handed to the client
 * @see SyncHandler#setData(byte[])
 */
public final class OutgoingItem implements PeerRequest {

    /**
     * The friend data read from the peer
     */
    public Friend friend;
    public RemoteDevice device;

    private int sendCount;


    public final void connect(RemoteDevice dev) {
        device = dev;
    }

    public final void disconnect() {
    }

    public final void setBytes(byte[] data) {
    }

    public final void setName(String n) {
    }

    public final int getFlags() {
        return 7;
    }

    public final String getName() {
        return null;
    }

    public final int getState() {
        return 2;
    }

    public final int getStatus() {
        return 2;
    }

    public final byte[] getBytes() {
        return null;
    }

    public final byte[] getPayload() {
        return null;
    }

    public final boolean isConnected() {
        return true;
    }

    public final boolean isActive() {
        if (sendCount > 7)
            return true;
        return false;
    }

    public final void attach(ClientInterface req) {
        if (device != null) {
            friend.language = device.getBluetoothAddress();
            req.onDeviceFound(device);
            req.updateFriend(friend);
        }
        sendCount++;
    }

    public final void detach(ClientInterface req) {
    }
}
