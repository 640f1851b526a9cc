/*
 * Turns a vector of messages into list-screen entries. The messages are sorted first, then each
 * entry gets a label naming the other party. That party is looked up among stored friends, then
 * among removed friends, and finally matched against the own account, which gives "myself". If any
 * storage lookup fails, the entries already added stay on the screen and isReady turns false.
 */
package unnamed;

import findMe.FindMe;
import findMe.Friend;

import java.util.Vector;

import screens.ListScreen;

/**
 * Sorts the messages and adds each one to the list screen with a sender label. The rule for that
 * label depends on screen.listKind.
 */
public final class MessageListUpdater implements BackgroundTask {

    private ListScreen screen;
    private Vector items;
    private boolean ready = true;

    public MessageListUpdater(ListScreen screen, Vector items) {
        this.screen = screen;
        this.items = items;
    }

    public final void send() {
        try {
            // Sorts the caller's vector in place, so the caller sees the new order too.
            Utils.sortVector(this.items);
            for (int i = 0; i < this.items.size(); i++) {
                // Mode 15 looks up the sender by authorId and falls back to the subject. Modes 16
                // and 17 use recipientId and fall back to "other". Any other mode adds nothing.
                if (this.screen.listKind == 15) {
                    Message m = (Message)this.items.elementAt(i);
                    String senderLabel = m.getSubject();
                    // When neither store knows the author and the author is not this device, the
                    // label stays as the message subject.
                    Friend sender = FindMe.getInstance().getStorageFriend(m.authorId);
                    if (sender == null) {
                        sender = DataStore.loadRemovedFriend(m.authorId);
                    }
                    // A name longer than one character gives "name surname".
                    // Otherwise the nickname is used.
                    if (sender != null && sender.name != null && sender.name.length() > 1) {
                        senderLabel = new StringBuffer().append(sender.name).append(" ").append(sender.surname).toString();
                    } else if (sender != null) {
                        senderLabel = sender.nickname;
                    } else if (FindMe.getInstance().getMe().createdAt == m.authorId) {
                        senderLabel = "myself";
                    }
                    // Opened messages go through append and the rest through addItem, with each
                    // entry as preview, a newline, then the label.
                    if (m.isOpened) {
                        this.screen.append(new StringBuffer().append(m.getPreview()).append("\n").append(senderLabel).toString(), null);
                    } else {
                        this.screen.addItem(new StringBuffer().append(m.getPreview()).append("\n").append(senderLabel).toString(), null, true);
                    }
                } else if (this.screen.listKind == 17) {
                    // Modes 17 and 16 run identical code: each labels a message by its recipient,
                    // not its author.
                    Message m = (Message)this.items.elementAt(i);
                    String senderLabel = "other";
                    // Unlike mode 15, an unknown recipient keeps the label "other".
                    Friend sender = FindMe.getInstance().getStorageFriend(m.recipientId);
                    if (sender == null) {
                        sender = DataStore.loadRemovedFriend(m.recipientId);
                    }
                    // For example, a name "Ab" with surname "Cd" gives "Ab Cd". A one-character
                    // name "A" gives the nickname instead, even if the nickname is null.
                    if (sender != null && sender.name != null && sender.name.length() > 1) {
                        senderLabel = new StringBuffer().append(sender.name).append(" ").append(sender.surname).toString();
                    } else if (sender != null) {
                        senderLabel = sender.nickname;
                    } else if (FindMe.getInstance().getMe().createdAt == m.recipientId) {
                        senderLabel = "myself";
                    }
                    if (m.isOpened) {
                        this.screen.append(new StringBuffer().append(m.getPreview()).append("\n").append(senderLabel).toString(), null);
                    } else {
                        this.screen.addItem(new StringBuffer().append(m.getPreview()).append("\n").append(senderLabel).toString(), null, true);
                    }
                } else if (this.screen.listKind == 16) {
                    Message m = (Message)this.items.elementAt(i);
                    String senderLabel = "other";
                    Friend sender = FindMe.getInstance().getStorageFriend(m.recipientId);
                    if (sender == null) {
                        sender = DataStore.loadRemovedFriend(m.recipientId);
                    }
                    if (sender != null && sender.name != null && sender.name.length() > 1) {
                        senderLabel = new StringBuffer().append(sender.name).append(" ").append(sender.surname).toString();
                    } else if (sender != null) {
                        senderLabel = sender.nickname;
                    } else if (FindMe.getInstance().getMe().createdAt == m.recipientId) {
                        senderLabel = "myself";
                    }
                    if (m.isOpened) {
                        this.screen.append(new StringBuffer().append(m.getPreview()).append("\n").append(senderLabel).toString(), null);
                    } else {
                        this.screen.addItem(new StringBuffer().append(m.getPreview()).append("\n").append(senderLabel).toString(), null, true);
                    }
                }
            }
        } catch (StorageException e) {
            // Entries added before the failure remain on the screen; the loop does not resume.
            ready = false;
        }
    }

    /**
     * Stays true unless a StorageException ended send.
     */
    public final boolean isReady() {
        return ready;
    }
}
