/*
 * Keeps the local list of group IDs in step with a server. reset must run before toBytes: it
 * writes the stored IDs into the request bytes that toBytes returns. load applies a reply only
 * when its first int equals the sync type given at construction, and records how many groups it
 * added for getLabel.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * Group membership sync. reset builds the request from the stored groups, and load applies the
 * reply's added and removed group IDs.
 */
public final class GroupMembershipSync
        implements SyncTask {
    private int syncType;
    private byte[] data;
    private int groupCount;

    public GroupMembershipSync(int syncType) {
        this.syncType = syncType;
    }

    public final void load(InputStream is) {
        try {
            DataInputStream dis = new DataInputStream(is);
            // Reply layout: sync type, added count, each added ID as a long, removed count, then
            // each removed ID.
            if (this.syncType == dis.readInt()) {
                this.groupCount = dis.readInt();

                for (int i = 0; i < this.groupCount; ++i) {
                    long groupID = dis.readLong();
                    DataStore.addGroup(groupID);
                }

                int removedCount = dis.readInt();

                for (int i = 0; i < removedCount; ++i) {
                    long groupID = dis.readLong();
                    DataStore.removeGroup(groupID);
                }
            }

            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void reset() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Request layout: 1, the sync type, the group count, then each ID as a long.
            dos.writeInt(1);
            dos.writeInt(this.syncType);
            long[] groupIDs = DataStore.loadGroups();
            dos.writeInt(groupIDs.length);

            for (int i = 0; i < groupIDs.length; ++i) {
                dos.writeLong(groupIDs[i]);
            }

            dos.close();
            bos.close();
            this.data = bos.toByteArray();
        } catch (Exception e) {
            // If building fails, data keeps its earlier value, which is null before the first
            // successful reset.
            e.printStackTrace();
        }

    }

    public final int getType() {
        return this.syncType;
    }

    public final byte[] toBytes() {
        return this.data;
    }

    public final void setEnabled(boolean enabled) {
    }

    public final String getName() {
        return "cannot synchronize groups";
    }

    public final String getLabel() {
        // No label when the last reply added no groups.
        return this.groupCount > 0 ? this.groupCount + " groups added" : null;
    }
}
