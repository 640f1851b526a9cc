package unnamed;

import findMe.FindMe;
import findMe.Friend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Image;

/**
 * Exchanges public profile data with a peer device and hands what was received to the client.
 */
public final class PresenceHandler implements Syncable {

    /**
     * Random value sent at the end of the last reply
     */
    private int stamp;

    /**
     * Peer device and friend data waiting to be handed to the client
     */
    private PendingPeer pendingPeer;
    /**
     * The {@link Friend} read during the last sync
     */
    private Friend lastFriend;

    /**
     * Reads a peer's profile or card and answers with the local user's profile data.
     *
     * @param dou Output stream to the peer
     * @param di  Input stream from the peer
     */
    public final void sync(DataOutputStream dou, DataInputStream di) {

        try {

            Friend clientObj = null;
            long slot = -1;

            // 1: the peer sends its profile, 2: the peer sends a card
            int contactCode;
            if ((contactCode = di.readInt()) == 1) {

                // read in the peer's profile
                clientObj = new Friend();
                clientObj.createdAt = di.readLong();
                clientObj.nickname = di.readUTF();
                clientObj.version = di.readInt();

                String peerUrl = di.readUTF();

                // ids of the peer's contacts
                int numPendingFriends = di.readInt();
                if (!FindMe.getInstance().isFriend(clientObj.createdAt)) {

                    Vector validContacts = new Vector();
                    int validContactCount = 0;

                    for (int i = 0; i < numPendingFriends; i++) {
                        long date = di.readLong();
                        // keep at most 4 contacts that are known locally
                        if (validContactCount == 4) {
                            // skip the entries left after the one just read
                            di.skipBytes(((numPendingFriends - i) * 8) - 8);
                            break;
                        }
                        if (FindMe.getInstance().isFriend(date)) {
                            validContacts.addElement(new Long(date));
                            validContactCount++;
                        }
                    }

                    if (validContactCount > 0) {

                        long[] commonContacts = new long[validContactCount];

                        // copy the matching ids into an array
                        int num;
                        for (num = 0; num < validContactCount; num++) {
                            commonContacts[num] = ((Long) validContacts.elementAt(num)).longValue();
                        }
                        clientObj.commonContactIds = commonContacts;
                    }
                } else {
                    // already a friend: skip the contact ids
                    di.skipBytes(numPendingFriends * 8);
                }


                // group ids of the peer
                int numGroups = di.readInt();
                Vector groupList = new Vector();
                for (int i = 0; i < numGroups; i++) {
                    groupList.addElement(new Long(di.readLong()));
                }
                long[] peerGroups = new long[groupList.size()];
                for (int i = 0; i < peerGroups.length; i++) {
                    peerGroups[i] = ((Long) groupList.elementAt(i)).longValue();
                }

                // count the groups in common with the local groups
                try {
                    long[] sortedGroupsLocal = Utils.mergeSort(DataStore.loadGroups());

                    for (int i = 0; i < peerGroups.length; i++) {
                        if (Utils.binarySearch(sortedGroupsLocal, peerGroups[i]) > -1) {
                            clientObj.commonGroupCount++;
                        }
                    }
                } catch (StorageException e) {
                    clientObj.commonGroupCount = 0;
                }


                // strings longer than 12 characters are passed to the client
                int newMessages = di.readInt();
                for (int f = 0; f < newMessages; f++) {
                    String tempMsg = di.readUTF();
                    if ((tempMsg != null) && (tempMsg.length() > 12)) {
                        FindMe.getInstance().getClient().addPeerUrl(tempMsg);
                    }
                }

                // get the new industry id
                clientObj.industryId = di.readInt();
                clientObj.statusText = di.readUTF();

                // divisor for the stored update time
                int buckets = di.readInt();

                // check to see if we have prior friend information
                lastFriend = FindMe.getInstance().getStorageFriend(clientObj.createdAt);
                if (lastFriend != null) {
                    clientObj.updatedAt = lastFriend.updatedAt;
                    slot = lastFriend.updatedAt % buckets;
                }

                // a value other than "none" queues the peer for the client
                if (!peerUrl.equals("none")) {

                    clientObj.serverUrl = peerUrl;

                    clientObj.markSeen();

                    if (pendingPeer == null) {
                        pendingPeer = new PendingPeer();
                    }

                    clientObj.state = 2;
                    pendingPeer.friend = clientObj;
                }

                lastFriend = clientObj;
            } else if (contactCode == 2) {

                // read the peer's card
                StoredItem clientICard = new StoredItem();
                clientICard.recordId = di.readLong();
                clientICard.title = di.readUTF();
                clientICard.text = di.readUTF();
                clientICard.flags = di.readInt();
                if (di.readBoolean()) {
                    // image: width, height and ARGB pixels
                    int numIC = di.readInt();
                    byte[] cbyteArray = readBytes(di, numIC);
                    clientICard.payload = cbyteArray;
                    ByteArrayInputStream bais = new ByteArrayInputStream(cbyteArray);
                    DataInputStream icdis = new DataInputStream(bais);
                    int width = icdis.readInt();
                    int height = icdis.readInt();
                    // figure out # of ints
                    int[] colors = new int[(cbyteArray.length - 8) / 4];
                    for (int l = 0; l < colors.length; l++) {
                        colors[l] = icdis.readInt();
                    }
                    Image icImg = Image.createRGBImage(colors, width, height, true);
                    icdis.close();
                    bais.close();
                    clientICard.icon = icImg;
                }
                clientICard.url = di.readUTF();

                //process messages
                int newMessages = di.readInt();
                for (int f = 0; f < newMessages; f++) {
                    String tempMsg = di.readUTF();
                    if ((tempMsg != null) && (tempMsg.length() > 12)) {
                        FindMe.getInstance().getClient().addPeerUrl(tempMsg);
                    }
                }


                // hand the card to the client
                FindMe.getInstance().getClient().setCurrentPlace(clientICard);
            }


            // reply with the local profile
            dou.writeInt(1);
            Friend localFriend = FindMe.getInstance().getMe();
            dou.writeLong(localFriend.createdAt);
            dou.writeUTF(localFriend.nickname);
            dou.writeInt(localFriend.version);

            // contacts of the peer that are known locally
            if (clientObj != null && clientObj.commonContactIds != null) {
                dou.writeInt(clientObj.commonContactIds.length);
                for (int i = 0; i < clientObj.commonContactIds.length; i++) {
                    dou.writeLong(clientObj.commonContactIds[i]);
                }
            } else {
                dou.writeInt(0);
            }


            dou.writeInt((clientObj != null) ? clientObj.commonGroupCount : 0);


            // messages of all friends in state 2
            Friend[] acceptedFriends = FindMe.getInstance().getClient().getFriends();
            Vector activeFriends = new Vector();
            for (int f = 0; f < acceptedFriends.length; f++) {
                if (acceptedFriends[f].state == 2) {
                    activeFriends.addElement(acceptedFriends[f]);
                }
            }

            int activeCount = activeFriends.size();
            dou.writeInt(activeCount);
            for (int f = 0; f < activeCount; f++) {
                dou.writeUTF("" + ((Friend) activeFriends.elementAt(f)).serverUrl);
            }

            // industry id
            dou.writeInt(localFriend.industryId);
            dou.writeUTF(localFriend.getStatusText());

            dou.writeLong(slot);

            // send a fresh random value
            stamp = Utils.randomId();
            dou.writeInt(stamp);


        } catch (Exception anex) {
            FindMe.getInstance().log(anex.getMessage());
            FindMe.getInstance().log("exception(puplicProfileServer):" + anex);
        }
    }

    /**
     * Handles the peer's answer and passes the pending peer on to the client.
     *
     * @param inData Bytes received from the peer
     */
    public final void setData(byte[] inData) {

        try {

            final ByteArrayInputStream bais = new ByteArrayInputStream(inData);
            final DataInputStream dis = new DataInputStream(bais);

            dis.readLong();
            dis.close();
            bais.close();


            if (pendingPeer != null) {
                if (pendingPeer.device != null) {
                    if (pendingPeer.friend != null) {
                        FindMe.getInstance().getClient().handleRequest(pendingPeer);
                    }
                    // only the device is known
                    else {
                        FindMe.getInstance().getClient().onDeviceFound(pendingPeer.device);
                    }

                }
            }

        } catch (IOException ioe) {
            FindMe.getInstance().log("pp postrie: " + ioe.toString());
        } catch (Exception ex) {
            FindMe.getInstance().log("pp postr: " + ex.toString());
        }
    }

    public final void setDevice(RemoteDevice dev) {
        if (pendingPeer == null) {
            pendingPeer = new PendingPeer();
        }
        pendingPeer.device = dev;
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("negative length: " + length);
        }
        byte[] buf = new byte[Math.min(length, 1024)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }


}
