/*
 * Holds a contact's profile as public fields that callers read and write directly. A few helpers
 * supply fallbacks for null fields: an empty picture array, "0" for the phone number and "unknown"
 * for the status. Through Sortable, friends order case-insensitively by surname, or else by
 * nickname. markSeen stamps the current time, and getLastSeenTime reads that stamp back, so
 * markSeen must run at least once before the time is read.
 */
package findMe;

import java.util.Date;

import javax.microedition.lcdui.Image;

import unnamed.ComparisonException;
import unnamed.Sortable;

/**
 * Represents friend data
 */
public class Friend implements Sortable
{
    public String nickname;
    public String name;
    public String gender;
    public String employment;
    public String phoneNumber;
    public String surname;
    public String bluetoothAddress;

    public String school, statusText, homepage, email, note;
    public Image photo;
    public int[] sharedIds;
    public boolean selected = false;

    /**
     * Starts at -1 rather than 0, so a distance that was never set differs from a distance of zero
     * metres.
     */
    public int distanceMeters = -1;
    public boolean online = false;
    public int state = 0, industryId, age;
    public long createdAt = 0, updatedAt = 0, expiresAt = 0;
    public long[] commonContactIds;
    public int commonGroupCount;

    public byte[] pictureBytes; 
    public boolean hidden;

    public String serverUrl;

    public int version, sortIndex;
    public boolean visible = true;//true by default.

    /**
     * Stays null until markSeen is first called.
     */
    private Date lastSeenDate;

    /////////////////////////////////////////////////////////////////////////
    // Helper methods

    public final void markSeen()
    {
        lastSeenDate = new Date();
    }

    public final long getLastSeenTime()
    {
        // Reads the stamp from markSeen, so it needs that call to have happened first.
        return lastSeenDate.getTime();
    }

    public final byte[] getPictureBytes()
    {
        // An empty array lets callers read the length or loop without a null check.
        if(pictureBytes == null)
            return new byte[0];

        return pictureBytes;
    }

    public final String getPhoneNumber()
    {
        // Falls back to "0" when no phone number is set.
        if(phoneNumber == null) return "0";
        return phoneNumber;
    }

    /**
     * True when this friend sorts before the other, ignoring case: by surname when both have
     * one, else by nickname. Throws when neither pair is complete or the object is not a Friend.
     */
    public final boolean sortsBefore(Object object) throws ComparisonException
    {
        try
        {
            Friend external = (Friend)object;
            if(surname != null && external.surname != null)
            {
                // Example: "Smith" and "adams" lowercase to "smith" and "adams", and "smith"
                // compares greater, so the result is false.
                if(surname.toLowerCase().compareTo(external.surname.toLowerCase()) < 0) return true;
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
            // A cast failure is turned into the Sortable comparison error, so callers handle a
            // single exception type.
            throw new ComparisonException("cannot compare friend to non friend");
        }
    }

    public final String getStatusText()
    {
        if(statusText != null) return statusText;
        return "unknown";
    }
}
