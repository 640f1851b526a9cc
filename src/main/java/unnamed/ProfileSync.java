/*
 * Requests and applies profile data, either for the local user or, when friendId is set to a
 * positive id, for one friend. reset writes an int 1, then type for the own profile or 14 for a
 * friend, then the locally known profile version, and for a friend the friend id. load checks the
 * reply's leading int. type means the own profile, whose fields go into DataStore profile values
 * before FindMe.updateMe is called. 14 means a friend profile, which updates the stored Friend and
 * its place in the sorted friend list. Errors are logged and swallowed.
 */
package unnamed;

import findMe.FindMe;
import findMe.Friend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

final public class ProfileSync implements SyncTask
{
    private int type;
    private byte[] data;
    /**
     * -1 selects the own profile; reset treats any value above zero as a friend request.
     */
    public long friendId;

    public ProfileSync(int msgType)
    {
        friendId = -1;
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
                boolean myProfile = in.readBoolean();
                // The id is read only when the flag is true, and the fields are applied only if it
                // matches the local user's createdAt; otherwise the rest of the reply is ignored.
                if (myProfile && FindMe.getInstance().getMe().createdAt == in.readLong())
                {
                    DataStore.writeProfileValue("nickname", in.readUTF().trim().getBytes());
                    DataStore.writeProfileValue("name", in.readUTF().trim().getBytes());
                    DataStore.writeProfileValue("surname", in.readUTF().trim().getBytes());
                    long birthday = in.readLong();
                    Calendar bday = Calendar.getInstance();
                    bday.setTime(new Date(birthday));
                    Calendar today = Calendar.getInstance();
                    today.setTime(new Date(System.currentTimeMillis()));
                    // Age is the year difference, less one if this year's birthday has not come
                    // yet: in the same month, with the birthday on day 20, today on day 10 and 30
                    // years apart, this gives 29.
                    int age = today.get(Calendar.YEAR) - bday.get(Calendar.YEAR);
                    if (today.get(Calendar.MONTH) < bday.get(Calendar.MONTH) ||
                            (today.get(Calendar.MONTH) == bday.get(Calendar.MONTH) &&
                            today.get(Calendar.DAY_OF_MONTH) < bday.get(Calendar.DAY_OF_MONTH)))
                    {
                        age--;
                    }
                    DataStore.writeProfileValue("age", new String("" + age).getBytes());
                    DataStore.writeProfileValue("phoneNumber", in.readUTF().trim().getBytes());
                    DataStore.writeProfileValue("email", in.readUTF().trim().getBytes());
                    DataStore.writeProfileValue("homepage", in.readUTF().trim().getBytes());
                    DataStore.writeProfileValue("gender", in.readUTF().trim().getBytes());
                    // The profile version is stored as decimal text; reset parses it back to send
                    // with the next request.
                    DataStore.writeProfileValue("version", new String("" + in.readInt()).getBytes());
                    DataStore.writeProfileValue("employment", in.readUTF().trim().getBytes());
                    DataStore.writeProfileValue("school", in.readUTF().trim().getBytes());
                    DataStore.writeProfileValue("industry_id", new String(in.readInt() + "").getBytes());
                    DataStore.writeProfileValue("industry", in.readUTF().trim().getBytes());
                    int numrels = in.readInt();
                    String related = "";
                    for (int i = 0; i < numrels; i++)
                    {
                        // Related industry ids are joined by commas with no trailing comma, so 4,
                        // 7 and 9 give "4,7,9"; zero ids store an empty value.
                        related = (i == 0 ? related : related + ",") + in.readInt();
                    }
                    DataStore.writeProfileValue("related_industries", related.getBytes());

                    boolean hasImage = in.readBoolean();
                    if (hasImage)
                    {
                        // The image arrives as width, height and W*H ints, which are copied into a
                        // new buffer headed by the same width and height.
                        int W = in.readInt();
                        int H = in.readInt();
                        ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos1);
                        dos.writeInt(W);
                        dos.writeInt(H);
                        for (int xx = 0; xx < W * H; xx++)
                        {
                            dos.writeInt(in.readInt());
                        }
                        dos.close();
                        bos1.close();
                        // An image narrower or shorter than 2 is read from the stream, but no
                        // image value is written.
                        if (W >= 2 && H >= 2)
                        {
                            DataStore.writeProfileValue("image", bos1.toByteArray());
                        }
                    }

                    FindMe.getInstance().updateMe();
                }
            }
            else if (version == 14)
            {
                boolean friend = in.readBoolean();
                // Applied only when the flag is set and the id read matches the friend this task
                // was built for; a reply for another friend is ignored.
                if (friend && friendId == in.readLong())
                {
                    // friendId must name a friend known to storage, since the result is used
                    // directly.
                    Friend f = FindMe.getInstance().getStorageFriend(friendId);
                    f.nickname = in.readUTF().trim();
                    f.name = in.readUTF().trim();
                    f.surname = in.readUTF().trim();
                    long birthday = in.readLong();
                    Calendar bday = Calendar.getInstance();
                    bday.setTime(new Date(birthday));
                    Calendar today = Calendar.getInstance();
                    today.setTime(new Date(System.currentTimeMillis()));
                    int age = today.get(Calendar.YEAR) - bday.get(Calendar.YEAR);
                    if (today.get(Calendar.MONTH) < bday.get(Calendar.MONTH) ||
                            (today.get(Calendar.MONTH) == bday.get(Calendar.MONTH) &&
                            today.get(Calendar.DAY_OF_MONTH) < bday.get(Calendar.DAY_OF_MONTH)))
                    {
                        age--;
                    }
                    f.age = age;
                    f.phoneNumber = in.readUTF().trim();
                    f.email = in.readUTF().trim();
                    f.homepage = in.readUTF().trim();
                    f.gender = in.readUTF().trim();
                    f.version = in.readInt();
                    f.employment = in.readUTF().trim();
                    f.school = in.readUTF().trim();
                    f.industryId = in.readInt();
                    // Unlike the own-profile branch, this one reads a status text in place of the
                    // industry name and the related industries list.
                    f.statusText = in.readUTF().trim();

                    boolean hasImage = in.readBoolean();
                    if (hasImage)
                    {
                        int W = in.readInt();
                        int H = in.readInt();
                        ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos1);
                        dos.writeInt(W);
                        dos.writeInt(H);
                        for (int xx = 0; xx < W * H; xx++)
                        {
                            dos.writeInt(in.readInt());
                        }
                        dos.close();
                        bos1.close();
                        // A picture smaller than 2 by 2 clears the friend's picture; without the
                        // picture flag the old bytes stay.
                        f.pictureBytes = W >= 2 && H >= 2 ? bos1.toByteArray() : null;
                    }
                    // The friend is written to DataStore, then the in-memory entry is swapped for
                    // a freshly loaded copy and the list is re-sorted, so screens see the stored
                    // state.
                    DataStore.updateFriend(f);
                    FindMe.getInstance().getStorageFriends().removeElement(f);
                    f = DataStore.loadFriend(f.createdAt);
                    FindMe.getInstance().getStorageFriends().addElement(f);
                    Utils.sortVector(FindMe.getInstance().getStorageFriends());
                    FindMe.getInstance().updateFriendDetails();
                }
            }
            in.close();
        }
        catch (Exception e)
        {
            FindMe.getInstance().log("error, ps: ");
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
            int version = 0;
            // A positive friendId switches the request to 14 and sends that friend's stored
            // version instead of the own one.
            if (friendId > 0)
            {
                dos.writeInt(14);
                version = FindMe.getInstance().getStorageFriend(friendId).version;
            }
            else
            {
                dos.writeInt(type);
                // No stored "version", or the "xy" RegistrationSync.setEnabled stores, asks for version 0.
                try
                {
                    version = Integer.valueOf(new String(DataStore.readProfileValue("version"))).intValue();
                }
                catch (RuntimeException e)
                {
                }
            }
            dos.writeInt(version);
            if (friendId > 0)
            {
                dos.writeLong(friendId);
            }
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
        return "cannot synchronize profile";
    }

    public String getLabel()
    {
        return null;
    }
}
