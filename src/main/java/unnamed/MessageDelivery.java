/*
 * On each attach, the request counts an attempt and then loads the friend's queued messages,
 * unless a previous attach already collected some. Messages addressed to this device are saved as
 * permanent messages with a fresh timestamp and announced in an inbox popup. Messages exchanged
 * with or about the friend are kept, flagged as read or unread, and packed into the byte body.
 * getState reports 1 while packed messages exist and 2 otherwise. The remaining request methods
 * return fixed values or do nothing.
 */
package unnamed;

import components.PopupElement;

import findMe.ClientInterface;
import findMe.FindMe;
import findMe.Friend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;

/**
 * Gathers the queued messages of one friend on attach and serialises them into the bytes returned
 * by getBody.
 */
public final class MessageDelivery implements PeerRequest {

    private long friendId;
    private Vector messages;
    private byte[] data;
    public String url;
    private int attempts;

    public MessageDelivery(long friendId) {
        this.friendId = friendId;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setReply(byte[] bytes) {
        this.data = bytes;
    }

    public final void setDevice(RemoteDevice device) {
    }

    public final void attach(ClientInterface client) {
        Message message;
        boolean read;
        // Every attach is counted, even once messages are loaded; isExhausted turns true after the
        // eighth.
        this.attempts++;
        // The messages list stays null when nothing matched, so a later attach loads the queue
        // again until isExhausted stops the retries.
        if (this.messages != null) {
            return;
        }
        try {
            Vector queuedMessages = DataStore.loadQueuedMessages(this.friendId, false);
            int newMessages = 0;
            for (int i = 0; i < queuedMessages.size(); i++) {
                Message m = (Message)queuedMessages.elementAt(i);
                Friend me = FindMe.getInstance().getMe();
                // This device is identified by its own Friend's createdAt value, which is compared
                // against the sender and recipient ids.
                if (m.recipientId == me.createdAt) {
                    // addressed to this device: kept and counted as new
                    m.timestamp = new Date().getTime();
                    DataStore.savePermanentMessage(m);
                    newMessages++;
                } else {
                    // For example, with friendId 5 and own createdAt 9: sender 9 and recipient 5
                    // matches here and is read. Sender 5 and recipient 7 matches the fourth case
                    // and is unread. Sender 7 and recipient 8 matches no case and is skipped.
                    if (m.recipientId == this.friendId && m.senderId == me.createdAt) {
                        message = m;
                        read = true;
                    } else if (m.senderId == this.friendId && m.recipientId == this.friendId) {
                        message = m;
                        read = true;
                    } else if (m.recipientId == this.friendId && m.senderId != me.createdAt && m.senderId != this.friendId) {
                        message = m;
                        read = false;
                    } else if (m.senderId == this.friendId && m.recipientId != this.friendId) {
                        message = m;
                        read = false;
                    } else {
                        continue;
                    }
                    message.isRead = read;
                    if (this.messages == null) {
                        this.messages = new Vector();
                    }
                    this.messages.addElement(m);
                }
            }
            // The popup appears only when at least one message was addressed to this device; its
            // listener opens the message list.
            if (newMessages > 0) {
                PopupElement popup = new PopupElement(new StringBuffer().append("you have ").append(newMessages).append(" new messages. Go to Inbox?").toString(), true);
                popup.listener = new ShowMessagesAction();
                FindMe.getInstance().eventOccured(popup);
            }
        } catch (StorageException e1) {
        } catch (Exception ex) {
            FindMe.getInstance().log(ex.getMessage());
        }
        if (this.messages != null && this.messages.size() > 0) {
            try {
                // Body layout: an int count, then for each message four longs (sender, recipient,
                // author, sent time), three UTF strings (text, sender, subject) and the read flag.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
                outputStream.writeInt(this.messages.size());
                for (int i = 0; i < this.messages.size(); i++) {
                    Message m = (Message)this.messages.elementAt(i);
                    outputStream.writeLong(m.senderId);
                    outputStream.writeLong(m.recipientId);
                    outputStream.writeLong(m.authorId);
                    outputStream.writeLong(m.sentTime);
                    outputStream.writeUTF(m.text);
                    outputStream.writeUTF(m.getSender());
                    outputStream.writeUTF(m.getSubject());
                    outputStream.writeBoolean(m.isRead);
                    // A message whose authorId equals the own createdAt is also saved as sent.
                    if (m.authorId == FindMe.getInstance().getMe().createdAt) {
                        DataStore.saveSentMessage(m);
                    }
                }
                outputStream.close();
                byteArrayOutputStream.close();
                // getBody returns null until this line succeeds or setReply stores bytes.
                this.data = byteArrayOutputStream.toByteArray();
            } catch (IOException e2) {
            } catch (Exception ex) {
                FindMe.getInstance().log(ex.getMessage());
            }
        }
    }

    public final void readReply() {
    }

    public final int getState() {
        if (this.messages != null && this.messages.size() > 0) {
            return 1;
        }
        return 2;
    }

    public final void detach(ClientInterface client) {
    }

    public final boolean isExhausted() {
        if (this.attempts > 7) {
            return true;
        }
        return false;
    }

    public final String getUrl() {
        return this.url;
    }

    public final byte[] getPayload() {
        return null;
    }

    public final int getStatus() {
        return 1;
    }

    public final byte[] getBody() {
        return this.data;
    }

    public final boolean isDone() {
        return true;
    }

    public final int getQueryType() {
        return 4;
    }
}
