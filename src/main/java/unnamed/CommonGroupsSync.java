/*
 * A sync task for common groups: reset() packs the outgoing request into data, and load() reads
 * the reply's group names into names.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class CommonGroupsSync implements SyncTask {

  private int id;
  public long timestamp;
  public byte data[];
  public Vector names;

  public CommonGroupsSync(int id) {
    this.id = id;
  }

  public void load(InputStream in) {
    try {
      DataInputStream dis = new DataInputStream(in);

      // Names are read only when the reply's first int equals this task's id; otherwise names
      // keeps its earlier value, possibly null.
      if(this.id == dis.readInt()) {
        int totalGroups = dis.readInt();
        this.names = new Vector();

        String s;
        for(int i = 0; i < totalGroups; i++) {
          s = dis.readUTF();
          this.names.addElement(s.trim());
        }
      }

      dis.close();
    } catch (Exception ex) {
      ex.printStackTrace();
      // Any read failure leaves names null, even if some names were already added.
      this.names = null;
    }
  }

  public void reset() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      // The request is version 1, id, then timestamp: 4 + 4 + 8 = 16 bytes.
      dos.writeInt(1);
      dos.writeInt(this.id);
      dos.writeLong(this.timestamp);

      dos.close();
      baos.close();
      // If writing fails, data is left as it was, so toBytes may return an older array or null.
      this.data = baos.toByteArray();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public int getType() {
    return this.id;
  }

  public byte[] toBytes() {
    return this.data;
  }

  public void setEnabled(boolean s) {
  }

  public String getName() {
    return "cannot synchronize common groups";
  }

  public String getLabel() {
    return null;
  }
}
