/*
 * Pushes a small HTML page containing a download link to a chosen Bluetooth device over OBEX.
 * searchDevice starts a service search on the device at the given index of the shared vector; the
 * discovery agent then calls servicesDiscovered, which keeps the first record, and
 * serviceSearchCompleted, which sends only if a record was kept. The send opens a client session
 * from that record's URL, writes one PUT and reports success through a popup.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

public final class ObexSender implements DiscoveryListener {

	private Vector devices;
	private ServiceRecord serviceRecord;

    /**
     * Only services carrying this one UUID are matched by the search.
     */
    private static UUID[] serviceUuids;

    static {
        serviceUuids = new UUID[] { RemoteServiceSearch.SERVICE_UUID };
    }

    public ObexSender(Vector devices) {
        this.devices = devices;
    }

    public final void searchDevice(int deviceIndex) {
    	FindMe.getInstance().log("obex sending app");
        try {
            LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(
                    null, serviceUuids, (RemoteDevice) devices.elementAt(deviceIndex),
                    this);
        } catch (BluetoothStateException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Device inquiry is not used here, only the service search, so the inquiry callbacks do
	 * nothing.
	 */
	public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
	}

	public final void inquiryCompleted(int discoveryType) {
	}

	public final void servicesDiscovered(int transactionId, ServiceRecord[] records) {
		serviceRecord = records[0];
	}

	public final void serviceSearchCompleted(int transactionId, int responseCode) {
		// without a record there is no push service to send to
		if (serviceRecord == null) {
	    	FindMe.getInstance().log("obex actual sending error: no service found");
			return;
		}
		sendApp();
	}

	private void sendApp() {
		Connection connection = null;
		Operation putOperation = null;
		try {
	    	FindMe.getInstance().log("obex do actual sending");
    		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    	DataOutputStream dos = new DataOutputStream(bytes);
	    	dos.write(("<html><head></head><body>follow the following link to download:<br>" +
	    			"<a href=http://www.wayfind.example/wayfind.jad>www.wayfind.example/wayfind.jad</a></body></html>").getBytes());
			// Closing the streams flushes the DataOutputStream so toByteArray returns the whole
			// page.
			dos.close();
			bytes.close();
    		
	    	byte[] content = bytes.toByteArray();
	    	
			connection = javax.microedition.io.Connector
				.open(serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
			ClientSession session = (ClientSession) connection;
			HeaderSet headers = session.createHeaderSet();
			// The same header set is connected empty and then filled for the PUT, giving the file
			// name, its MIME type and its byte count.
			session.connect(headers);
			headers.setHeader(HeaderSet.NAME, "wayfind.html");
			headers.setHeader(HeaderSet.TYPE, "text/html");
			headers.setHeader(HeaderSet.LENGTH, new Long(content.length));
			putOperation = session.put(headers);
			OutputStream outputData = putOperation.openOutputStream();
			outputData.write(content);
			outputData.close();

			putOperation.close();
			session.disconnect(null);
			connection.close();
			FindMe.getInstance().eventOccured(new PopupElement("application sent...", false));
		} catch (IOException e) {
			e.printStackTrace();
	    	FindMe.getInstance().log("obex actual sending error: " + e);
			// On failure the operation and connection are closed if they were opened; a second
			// failure while closing is ignored.
			try {
				if (putOperation != null) {
					putOperation.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e2) {
			}
		}
    }
}
