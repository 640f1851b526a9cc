/*
 * Drives one invitation attempt. It starts the service search, sleeps until sendInvitation
 * notifies it or 15 seconds pass, and then shows a popup chosen by the search status. Finally it
 * cancels any search still running.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;

/**
 * Runs the service search, waits up to 15 seconds for the invitation to be sent and tells the user the result.
 *
 * @see {@link RemoteServiceSearch}
 */
public final class SearchTimeoutThread extends Thread {

    private final RemoteServiceSearch search;

    SearchTimeoutThread(RemoteServiceSearch search) {
        this.search = search;
    }

    public final void run() {
        search.startSearch();

        synchronized (this) {
            try {
                // Waits at most 15000 ms. If the notify comes before this wait begins, the thread
                // waits the full time and still reads the final status.
                wait(1000 * 15);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Status 0 (still waiting or failed) and status 1 (no service found) give the same
        // message.
        if ((RemoteServiceSearch.getStatus(search) == 0) ||
                (RemoteServiceSearch.getStatus(search) == 1)) {
            FindMe.getInstance().eventOccured(new PopupElement("could not connect with device. Please use the 'Invite Friend' feature instead", false));
        } else if (RemoteServiceSearch.getStatus(search) == 2) {
            FindMe.getInstance().eventOccured(new PopupElement("no response from device. Please use the 'Invite Friend' feature instead", false));
        } else if (RemoteServiceSearch.getStatus(search) == 3) {
            FindMe.getInstance().eventOccured(new PopupElement("invitation sent.", false));
        }

        // A searchId other than -1 means the search is still running after the timeout. Cancel
        // errors are ignored.
        if (RemoteServiceSearch.getSearchId(search) != -1)
            try {
                LocalDevice.getLocalDevice().getDiscoveryAgent().cancelServiceSearch(RemoteServiceSearch.getSearchId(search));
            } catch (BluetoothStateException e1) {
            }
    }
}
