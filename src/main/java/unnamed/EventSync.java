/*
 * Builds a request for the current day's events and parses the reply into a Vector of event
 * strings. reset encodes the request into data, which toBytes hands out. load reads a reply and
 * fills events only when its leading int equals the type given at construction.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

final public class EventSync implements SyncTask
{
    private int type;
    public byte data[];
    public Vector events;

    public EventSync(int msgType)
    {
        type = msgType;
    }

    public void load(InputStream input)
    {
        try
        {
            DataInputStream in = new DataInputStream(input);
            int version = in.readInt();
            if (type == version)
            {
                int len = in.readInt();
                events = new Vector();
                for (int i = 0; i < len; i++)
                {
                    // Each event becomes five fields joined by semicolons, then "; " and the
                    // invitees, each followed by a space: fields a to e with invitees x and y give
                    // "a;b;c;d;e; x y ".
                    String event = "";
                    event += in.readUTF() + ";";
                    event += in.readUTF() + ";";
                    event += in.readUTF() + ";";
                    event += in.readUTF() + ";";
                    event += in.readUTF();
                    int inviteesLen = in.readInt();
                    String invitees = "; ";
                    for(int k=0;k<inviteesLen; k++){
                        invitees += in.readUTF() + " ";
                    }
                    event += invitees;
                    events.addElement(event);
                }

            }
            // A reply with another leading int is read no further and leaves events unchanged.
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void reset()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            dos.writeInt(1);
            dos.writeInt(type);
            Calendar c = Calendar.getInstance();
            // The date is year-month-day with a zero-padded month and day; MONTH is zero-based, so
            // month index 2 with DATE 7 gives "-03-07".
            dos.writeUTF(c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) < 9 ? "0" : "") + (c.get(Calendar.MONTH) + 1) + "-" + (c.get(Calendar.DATE) < 10 ? "0" : "") + (c.get(Calendar.DATE)));
            dos.close();
            bos.close();
            data = bos.toByteArray();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public int getType()
    {
        return type;
    }

    public byte[] toBytes()
    {
        return data;
    }

    public void setEnabled(boolean enabled)
    {
    }

    public String getName()
    {
        return "cannot get your events for today";
    }

    public String getLabel()
    {
        return null;
    }
}
