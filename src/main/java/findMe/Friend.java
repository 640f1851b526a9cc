package findMe;

import java.util.Date;

import javax.microedition.lcdui.Image;

import unnamed.ComparisonException;
import unnamed.ObjectFilter;

/**
 * Represents friend data
 */
public class Friend implements ObjectFilter
{
    public String nickname;
    public String bluetoothAddress;
    public String country;
    public String phone;
    public String pin;
    public String displayName;
    public String language;

    public String email, statusText, photoUrl, description, note;
    public Image photo;
    public int[] sharedIds;
    public boolean selected = false;

    /**
     * Stays -1 until a distance is assigned.
     */
    public int distanceMeters = -1;
    public boolean online = false;
    public int state = 0, heading, age;
    public long createdAt = 0, updatedAt = 0, expiresAt = 0;
    public long[] timestamps;
    public int unreadCount;

    public byte[] pictureBytes; 
    public boolean hidden;

    public String message;

    public int rank, sortIndex;
    public boolean visible = true;//true by default.

    private Date lastSeenDate;

    /////////////////////////////////////////////////////////////////////////
    // Helper methods

    public final void markSeen()
    {
        lastSeenDate = new Date();
    }

    public final long getLastSeenTime()
    {
        // Call markSeen first; until then the date is null and this throws NullPointerException.
        return lastSeenDate.getTime();
    }

    public final byte[] getPictureBytes()
    {
        // Never returns null; an empty array stands for no picture.
        if(pictureBytes == null)
            return new byte[0];

        return pictureBytes;
    }

    public final String getPin()
    {
        // Falls back to "0" when no pin is set.
        if(pin == null) return "0";
        return pin;
    }

    /**
     * True when this friend sorts before the other, ignoring case: by display name when both have
     * one, else by nickname. Throws when neither pair is complete or the object is not a Friend.
     */
    public final boolean accept(Object object) throws ComparisonException
    {
        try
        {
            Friend external = (Friend)object;
            if(displayName != null && external.displayName != null)
            {
                if(displayName.toLowerCase().compareTo(external.displayName.toLowerCase()) < 0) return true;
                else return false;
            } else if(nickname != null && external.nickname != null)
            {
                if(nickname.toLowerCase().compareTo(external.nickname.toLowerCase()) < 0) return true;
                else return false;
            }
            else throw new ComparisonException("cannot compare friends, which do not have at least nickname set.");
        }
        catch(ClassCastException ex)
        {
            throw new ComparisonException("cannot compare friend to non friend");
        }
    }

    public final String getStatusText()
    {
        if(statusText != null) return statusText;
        return "unknown";
    }
}
