/*
 * Sends an invitation text to one chosen Bluetooth device. A service search on that device looks
 * for the OBEX service. When the search completes, the first record found is used to open an OBEX
 * session and put a small text file. send() starts a SearchTimeoutThread, which starts the search
 * and then waits. The discovery callbacks end in sendInvitation, which records the outcome in
 * status and wakes that thread. The thread then reads status and searchId through the static
 * accessors.
 */
package unnamed;

import findMe.FindMe;

import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

/**
 * Action taken when the user invites a new friend via the device functionality
 */
public final class RemoteServiceSearch implements DiscoveryListener, BackgroundTask {


    public static final UUID SERVICE_UUID = new UUID(0x1105);

    /**
     * Thread waiting for the search to finish, notified when the invitation was sent
     * @see {@link SearchTimeoutThread}
     */
    private SearchTimeoutThread waitThread;


    /**
     * The service UUIDs searched for on the remote device.
     */
    private UUID[] searchUuids;
    private ServiceRecord serviceRecord;
    /**
     * The device the invitation is sent to
     */
    private RemoteDevice remoteDevice;

    // 0: waiting, 1: no service found, 2: no response, 3: sent
    private int status = 0;
    /**
     * Transaction id of the running service search, or -1 when no search is running or starting it
     * failed.
     */
    private int searchId = -1;

    public RemoteServiceSearch(RemoteDevice remote) {
        this.remoteDevice = remote;
        searchUuids = new UUID[2];

        searchUuids[0] = new UUID(0x1101);
        searchUuids[1] = SERVICE_UUID;

        // The array actually searched with is this one-element array, holding the short-form UUID
        // built from the hex string 1105.
        searchUuids = new UUID[1];
        searchUuids[0] = new UUID("1105", true);
    }

    public final void startSearch() {
        try {
            // A null attribute set asks only for the default service attributes. If a
            // BluetoothStateException is thrown, searchId stays -1 and status stays 0, so the
            // waiting thread later reports that it could not connect.
            searchId = LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(
                    null,
                    searchUuids,
                    remoteDevice,
                    this);
        } catch (BluetoothStateException e) {
            e.printStackTrace();
        }
    }

    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {

    }

    public final void inquiryCompleted(int discType) {

    }

    public final void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
        // Only the first record is kept, and a later callback overwrites it.
        serviceRecord = servRecord[0];
    }

    public final void serviceSearchCompleted(int transId, int respCode) {
        // Runs for every response code. A failed or empty search leaves serviceRecord null, which
        // sendInvitation turns into status 1.
        sendInvitation();
        // Cleared so the timeout thread does not try to cancel a search that has already ended.
        searchId = -1;
    }

    /**
     * Sends the invitation text to the found OBEX service
     */
    private void sendInvitation() {
        ClientSession session = null;
        Operation putOperation = null;
        try {
            if (serviceRecord == null) {
                status = 1;
                return;
            }

            String invitation = FindMe.getInstance().getMe().nickname +
                    " invited you to join the Sociable social utilities initiative. To accept, please follow this link: http://m.sociable.example." +
                    "  To download the software through your pc or laptop please visit www.sociable.example. Your invitation code is: ";


            invitation += FindMe.getInstance().getMe().createdAt;
            // The bytes use the platform default encoding, and the LENGTH header below is this
            // byte count, not the character count.
            byte[] content = invitation.getBytes();

            String url = serviceRecord.getConnectionURL(
                    ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
                    false);

            //
            // create session
            session = (ClientSession) Connector.open(url);

            //
            // connect session with the header set that then describes the object
            HeaderSet responseHeaders = session.createHeaderSet();
            session.connect(responseHeaders);
            // The same header set passed to connect is reused to describe the object for the put.
            responseHeaders.setHeader(HeaderSet.NAME, "sociable.txt");
            responseHeaders.setHeader(HeaderSet.TYPE, "text/plain");
            responseHeaders.setHeader(HeaderSet.LENGTH, new Long(content.length));

            //
            // create put operation
            putOperation = session.put(responseHeaders);

            //
            // send object
            OutputStream opStream = putOperation.openOutputStream();
            opStream.write(content);
            opStream.close();
            putOperation.close();

            //
            // disconnect and close
            session.disconnect(null);
            session.close();

            status = 3;

            // waitThread is only set by send(), so it is null when startSearch was called without
            // it.
            if (waitThread == null)
                return;

            synchronized (waitThread) {
                waitThread.notify();
            }
        } catch (IOException e) {
            // status is left as it was (0 here), so the waiting thread shows the could-not-connect
            // message.
            FindMe.getInstance().log(e + "");
            e.printStackTrace();
            try {
                if (putOperation != null)
                    putOperation.close();
                if (session != null)
                    session.close();
            } catch (IOException e2) {
            }
            return;
        }
    }

    public final void send() {
        waitThread = new SearchTimeoutThread(this);
        waitThread.start();
    }

    public final boolean isReady() {
        return true;
    }

    /**
     * Static accessors used by SearchTimeoutThread to read the outcome.
     */
    public static int getStatus(RemoteServiceSearch search) {
        return search.status;
    }

    public static int getSearchId(RemoteServiceSearch search) {
        return search.searchId;
    }


}
