package unnamed;

import java.io.InputStream;

/**
 * A synchronization with the server: reset builds the request, toBytes returns it, and load reads
 * the reply.
 */
public interface SyncTask {

    void reset();

    byte[] toBytes();

    void load(InputStream inputStream) throws SyncException;

    void setEnabled(boolean enabled);

    int getType();

    String getName();

    String getLabel();
}
