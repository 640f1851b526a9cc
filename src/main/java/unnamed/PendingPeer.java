/*
 * Holds a peer's device and friend record until the client is told about them. attach does the
 * work: it copies the device's Bluetooth address into the friend and passes both to the client.
 * The request methods return fixed values.
 */
package unnamed;

import findMe.ClientInterface;
import findMe.Friend;

import javax.bluetooth.RemoteDevice;

/**
 * Peer device and friend data waiting to be handed to the client
 * @see PresenceHandler#setData(byte[])
 */
public final class PendingPeer implements PeerRequest {

    /**
     * The friend data read from the peer
     */
    public Friend friend;
    public RemoteDevice device;

    private int sendCount;


    public final void setDevice(RemoteDevice dev) {
        device = dev;
    }

    public final void readReply() {
    }

    public final void setReply(byte[] data) {
    }

    public final void setUrl(String url) {
    }

    public final int getQueryType() {
        return 7;
    }

    public final String getUrl() {
        return null;
    }

    public final int getState() {
        return 2;
    }

    public final int getStatus() {
        return 2;
    }

    public final byte[] getBody() {
        return null;
    }

    public final byte[] getPayload() {
        return null;
    }

    public final boolean isDone() {
        return true;
    }

    /**
     * sendCount is raised by every attach, so this becomes true after the eighth call to attach.
     */
    public final boolean isExhausted() {
        if (sendCount > 7)
            return true;
        return false;
    }

    public final void attach(ClientInterface req) {
        // When a device is set, friend must be set too, because its address field is written here.
        if (device != null) {
            friend.bluetoothAddress = device.getBluetoothAddress();
            req.onDeviceFound(device);
            req.updateFriend(friend);
        }
        sendCount++;
    }

    public final void detach(ClientInterface req) {
    }
}
