package unnamed;

import java.io.InputStream;

/**
 * A stored object that can be reset, turned into bytes and reloaded from a stream.
 */
public interface Persistable {

    void reset();

    byte[] toBytes();

    void load(InputStream inputStream) throws SyncException;

    void setEnabled(boolean enabled);

    int getVersion();

    String getName();

    String getLabel();
}
