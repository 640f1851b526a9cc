package unnamed;

/**
 * Internal message used within the application
 *
 */
public final class Message implements Sortable {

    public int kind;
    public long authorId;
    public long senderId;
    public long sentTime;
    public long recipientId;
    public long timestamp;
    public long expiry;
    /**
     * The total message text, to form a preview portion.
     */
    public String text;
    public String subject;
    public String sender;
    public boolean isRead;
    public boolean isOpened;
    public boolean isDeleted;

    /**
     * Returns the first characters of the text as a preview
     */
    public final String getPreview() {
        return text.substring(0, Math.min(10, text.length())) + "...";
    }

    public final boolean sortsBefore(Object obj) throws ComparisonException {
        try {
            final Message message = (Message) obj;
            if (message.timestamp < timestamp) {
                return true;
            }
            return false;
        }
        catch (ClassCastException e) {
            throw new ComparisonException("cannot compare message with " + obj.getClass());
        }
    }

    public final String getSubject() {
        return (subject != null) ? subject : "";
    }

    public final String getSender() {
        return (sender != null) ? sender : "";
    }

}
