/*
 * Reads a count-prefixed batch of messages from a sync stream and files each one, then writes "ok"
 * back. If any message for the own user was counted, it raises a popup offering the inbox. The
 * field read order in the loop is the wire format, so the sender must write fields in the same
 * order. A StorageException ends processing silently, before "ok" is written; IOExceptions are
 * printed.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;
import findMe.Friend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.bluetooth.RemoteDevice;

public final class MessageSyncHandler implements Syncable {

    public final void sync(DataOutputStream outputStream, 
            DataInputStream inputStream) {
        try {
            // Wire layout: an int count, then per message four longs (senderId, recipientId,
            // authorId, sentTime), three UTF strings (text, sender, subject) and one boolean.
            int numMessages = inputStream.readInt();
            int numUnread = 0;
            for (int i = 0; i < numMessages; i++) {
                Message message = new Message();
                message.senderId = inputStream.readLong();
                message.recipientId = inputStream.readLong();
                message.authorId = inputStream.readLong();
                message.sentTime = inputStream.readLong();
                message.text = inputStream.readUTF();
                message.sender = inputStream.readUTF();
                message.subject = inputStream.readUTF();
                message.isRead = inputStream.readBoolean();
                Friend me = FindMe.getInstance().getMe();
                // A recipientId other than the own createdAt always goes to the queue, ignored or not.
                if(message.recipientId !=me.createdAt){
                    DataStore.saveQueuedMessage(message);
                } else if (message.isRead && !DataStore.isIgnored(message.authorId)) {
                    ++numUnread;
                    message.timestamp = new Date().getTime();
                    // The author is unknown in every local store. The message is saved permanently
                    // unless the author is the client's current friend; in that case it is neither
                    // saved nor counted.
                    if (FindMe.getInstance().getStorageFriend(message.authorId) == null && FindMe.getInstance().getMe().createdAt != message.authorId 
                            && DataStore.loadRemovedFriend(message.authorId) == null && DataStore.loadPlace(message.authorId) == null) {
                        if (FindMe.getInstance().getClient().getFriend() == null || FindMe.getInstance().getClient().getFriend().createdAt != message.authorId) {
                            DataStore.savePermanentMessage(message);
                            continue;
                        } else {
                            --numUnread;
                            continue;
                        }
                    } else {
                        DataStore.savePermanentMessage(message);
                        continue;
                    }
                } else if(!DataStore.isIgnored(message.authorId)){
                    DataStore.saveQueuedMessage(message);
                }
            }
            outputStream.writeUTF("ok");
            // The popup appears only if at least one message was counted after the friend check.
            if (numUnread > 0) {
                PopupElement newMsgPopup = new PopupElement("you have " + numUnread + " new messages. Go to Inbox?", true);
                newMsgPopup.listener = new ShowMessagesAction();
                FindMe.getInstance().eventOccured(newMsgPopup);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (StorageException e) {
        }
    }
    public final void setDevice(RemoteDevice device) { }
    public final void setData(byte[] data) { }
}
