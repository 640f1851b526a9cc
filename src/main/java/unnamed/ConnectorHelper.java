/*
 * Opens a stream connection on a worker thread so that the caller can give up after a time limit.
 * open starts the thread and blocks in awaitConnection, which waits on the helper's monitor until
 * run calls notifyAll or the timeout passes. run and awaitConnection share connection, error and
 * timedOut, guarded by that monitor. A failure stored by run is rethrown to the caller as its own
 * type. An empty result becomes a ConnectionNotFoundException reporting a timeout.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ConnectorHelper extends Thread {

    private final String url;
    private final int mode;
    private final int timeout;
    private StreamConnection connection;
    private Exception error;
    private boolean timedOut;

    private ConnectorHelper(String url, int mode, int timeout) {
		super("ConnectorHelper");
        this.url = url;
        this.mode = mode;
        this.timeout = timeout;
    }

    public void run() {
        try {
			// The third argument asks Connector to raise timeout exceptions. A connection that is
			// not a StreamConnection fails the cast and lands in the general handler below.
			connection = (StreamConnection) Connector.open(url, mode, true);
		} catch (IOException ioe) {
			error = ioe;
		} catch (Exception ex) {
			error = ex;
		}
        synchronized (this) {
            // Wakes awaitConnection whether the open succeeded or failed, and closes a connection
            // that opened after awaitConnection gave up.
            notifyAll();
            if (timedOut && connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private synchronized StreamConnection awaitConnection()
        throws IOException, SecurityException {
        try {
            // Waits up to timeout milliseconds unless the open already ended, and 0 means no limit.
            // An interrupt simply ends the wait.
            if (connection == null && error == null) {
                wait(timeout);
            }
        } catch (InterruptedException e) {
			}
        if (error != null) {
            if (error instanceof ConnectionNotFoundException) {
                throw (ConnectionNotFoundException)error;
			}
            if (error instanceof SecurityException) {
                throw (SecurityException)error;
			}
            if (error instanceof IOException) {
                throw (IOException)error;
			}
            if (error instanceof IllegalArgumentException) {
                throw (IllegalArgumentException)error;
			}
            throw (RuntimeException)error;
        } else {
            // This is set under the monitor, so run either sees it later and closes a late
            // connection, or has already set connection before this check.
            timedOut = connection == null;
            return connection;
		}
	}


    public static Connection open(String name, int mode, int timeout)
        throws IllegalArgumentException, ConnectionNotFoundException,
            IOException, SecurityException {
        ConnectorHelper helper = new ConnectorHelper(name, mode, timeout);
        helper.start();
        StreamConnection connection = helper.awaitConnection();
        if (connection == null) {
            // The worker keeps running. If its open succeeds later, run closes that connection
            // because timedOut is set.
            helper.interrupt();
            throw new ConnectionNotFoundException(
                "Connection attempt timed out to " + name);
		}
        return connection;
	}

}
