/*
 * Synchronizes the message store with a peer. reset builds the outgoing payload from DataStore in
 * three sections, each preceded by a marker int and a count: stored permanent messages, then sent
 * messages together with those of my own conversation whose author is also the sender, then the
 * messages held for other users. load parses the reply in three matching sections, replaces the
 * stored permanent and sent messages with the sorted results and adds the queued ones. Any read
 * error becomes a SyncException. getLabel reports how many unopened messages load has counted.
 */
package unnamed;

import findMe.FindMe;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

final public class MessageSync implements SyncTask
{
    public int type;
    private byte data[];
    /**
     * Counted in load from full permanent entries whose isOpened is false; getLabel reads it.
     */
    private int unread = 0;

    public MessageSync(int msgType)
    {
        type = msgType;
    }

    public void load(InputStream input) throws SyncException
    {
        try
        {
            DataInputStream in = new DataInputStream(input);
            int version = in.readInt();
            Message msg;
            Vector messages = null;
            int len = 0;
            // A reply whose leading int differs from type is read no further, and the store is not
            // touched.
            if (type == version)
            {
                messages = new Vector();
                // section marker of the permanent messages, not checked
                in.readInt();
                len = in.readInt();
                for (int i = 0; i < len; i++)
                {
                    // True means the entry refers by a small id to a permanent message already
                    // stored here, whose expiry is then updated; false means a full message
                    // follows, with its fields in the order read below.
                    if (in.readBoolean())
                    {
                        int verySmallId = in.readInt();
                        msg = DataStore.loadPermanentMessage(verySmallId);
                        if (msg != null)
                        {
                            msg.expiry = in.readLong();
                            messages.addElement(msg);
                        }
                    }
                    else
                    {
                        msg = new Message();
                        msg.expiry = in.readLong();
                        msg.text = in.readUTF();
                        msg.isOpened = in.readBoolean();
                        msg.sentTime = in.readLong();
                        msg.timestamp = msg.sentTime;
                        msg.authorId = in.readLong();
                        // Permanent messages are addressed to the local user, so the recipient is
                        // my own createdAt rather than a value from the stream.
                        msg.recipientId = FindMe.getInstance().getMe().createdAt;
                        msg.senderId = in.readLong();
                        msg.subject = in.readUTF();
                        msg.sender = in.readUTF();
                        if (!msg.isOpened)
                        {
                            unread++;
                        }
                        messages.addElement(msg);
                    }
                }
                // The stored permanent messages are cleared only after every entry is read, so the
                // references above still find their originals; the merged list is then sorted and
                // saved afresh.
                DataStore.clearPermanentMessages();
                Utils.sortVector(messages);
                for (int i = 0; i < messages.size(); i++)
                {
                    DataStore.savePermanentMessage((Message)messages.elementAt(i));
                }

                messages = new Vector();
                // section marker of the sent messages, not checked
                in.readInt();
                len = in.readInt();
                for (int i = 0; i < len; i++)
                {
                    if (in.readBoolean())
                    {
                        int verySmallId = in.readInt();
                        msg = DataStore.loadSentMessage(verySmallId);
                        if (msg != null)
                        {
                            msg.expiry = in.readLong();
                            messages.addElement(msg);
                        }
                    }
                    else
                    {
                        msg = new Message();
                        msg.expiry = in.readLong();
                        msg.text = in.readUTF();
                        msg.isOpened = in.readBoolean();
                        msg.sentTime = in.readLong();
                        msg.timestamp = msg.sentTime;
                        // In the sent section the local user is the author, so authorId comes from
                        // createdAt and recipientId comes from the stream.
                        msg.authorId = FindMe.getInstance().getMe().createdAt;
                        msg.recipientId = in.readLong();
                        msg.senderId = in.readLong();
                        msg.subject = in.readUTF();
                        msg.sender = in.readUTF();
                        messages.addElement(msg);
                    }
                }
                DataStore.clearSentMessages();
                Utils.sortVector(messages);
                for (int i = 0; i < messages.size(); i++)
                {
                    DataStore.saveSentMessage((Message)messages.elementAt(i));
                }

                // section marker of the queued messages, not checked
                in.readInt();
                len = in.readInt();
                for (int i = 0; i < len; i++)
                {
                    // Queued entries are always full messages with no reference flag and no
                    // expiry; each is saved as soon as it is read, and this section calls no clear
                    // first.
                    msg = new Message();
                    msg.text = in.readUTF();
                    msg.sentTime = in.readLong();
                    msg.recipientId = in.readLong();
                    msg.senderId = in.readLong();
                    msg.authorId = in.readLong();
                    msg.subject = in.readUTF();
                    msg.sender = in.readUTF();
                    DataStore.saveQueuedMessage(msg);
                }

            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, including a truncated stream, is rethrown as a SyncException carrying
            // the exception's toString; stores already changed before the failure are not rolled
            // back.
            throw new SyncException(e.toString());
        }
    }

    public void reset()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            Vector messages = DataStore.loadPermanentMessages();
            // Header: an int 1, then the type; load expects a reply whose first int equals type.
            dos.writeInt(1);
            dos.writeInt(type);

            dos.writeInt(1);
            dos.writeInt(messages.size());
            for (int i = 0; i < messages.size(); i++)
            {
                Message msg = (Message)messages.elementAt(i);
                dos.writeLong(msg.expiry);
                // Outgoing entries use a different field order from the full entries load reads,
                // and they carry kind and timestamp.
                dos.writeInt(msg.kind);
                dos.writeLong(msg.authorId);
                dos.writeLong(msg.recipientId);
                dos.writeLong(msg.senderId);
                dos.writeLong(msg.sentTime);
                dos.writeLong(msg.timestamp);
                dos.writeBoolean(msg.isOpened);
                dos.writeUTF(msg.text);
            }

            Vector sentmessages = DataStore.loadSentMessages();
            // Messages of my own conversation whose author is also the sender go out in section 2
            // with the sent messages; the rest are put into the queued store.
            Vector allMessages = DataStore.loadMessagesForFriend(FindMe.getInstance().getMe().createdAt, true);
            Vector sentboxMessages = new Vector();
            for (int i = 0; i < allMessages.size(); i++)
            {
                if (((Message)allMessages.elementAt(i)).authorId == ((Message)allMessages.elementAt(i)).senderId)
                {
                    sentboxMessages.addElement(allMessages.elementAt(i));
                }
                else
                {
                    DataStore.saveQueuedMessage((Message)allMessages.elementAt(i));
                }
            }
            dos.writeInt(2);
            // The count covers both lists written below; for example, 3 sent and 2 sentbox
            // messages give 5.
            dos.writeInt(sentmessages.size() + sentboxMessages.size());
            for (int i = 0; i < sentmessages.size(); i++)
            {
                Message msg = (Message)sentmessages.elementAt(i);
                dos.writeLong(msg.expiry);
                dos.writeInt(msg.kind);
                dos.writeLong(msg.authorId);
                dos.writeLong(msg.recipientId);
                dos.writeLong(msg.senderId);
                dos.writeLong(msg.sentTime);
                dos.writeLong(msg.timestamp);
                dos.writeBoolean(msg.isOpened);
                dos.writeUTF(msg.text);
            }
            for (int i = 0; i < sentboxMessages.size(); i++)
            {
                Message msg = (Message)sentboxMessages.elementAt(i);
                dos.writeLong(msg.expiry);
                dos.writeInt(msg.kind);
                dos.writeLong(msg.authorId);
                dos.writeLong(msg.recipientId);
                dos.writeLong(msg.senderId);
                dos.writeLong(msg.sentTime);
                dos.writeLong(msg.timestamp);
                dos.writeBoolean(msg.isOpened);
                dos.writeUTF(msg.text);
            }

            // Messages addressed to other users go out in section 3 in a shorter layout: ids, sent
            // time, text, subject and sender, with no expiry, kind or opened flag.
            Vector messagesForOthers = DataStore.takeMessagesNotFor(FindMe.getInstance().getMe().createdAt);
            dos.writeInt(3);
            dos.writeInt(messagesForOthers.size());
            for (int k = 0; k < messagesForOthers.size(); k++)
            {
                Message msg = (Message)messagesForOthers.elementAt(k);
                dos.writeLong(msg.authorId);
                dos.writeLong(msg.recipientId);
                dos.writeLong(msg.senderId);
                dos.writeLong(msg.sentTime);
                dos.writeUTF(msg.text);
                dos.writeUTF(msg.getSubject());
                dos.writeUTF(msg.getSender());
            }
            // data is assigned only here, so if an exception occurs earlier, the bytes from the
            // previous successful reset remain.
            data = bos.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setEnabled(boolean enabled)
    {}

    public int getType()
    {
        return type;
    }

    public byte[] toBytes()
    {
        return data;
    }

    public String getName()
    {
        return "cannot synchronize messages";
    }

    public String getLabel()
    {
        if (unread > 0)
        {
            return unread + " new messages";
        }
        else
        {
            return null;
        }
    }
}
