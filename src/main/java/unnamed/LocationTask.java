/*
 * Background task that gets one position fix and picks the screen the task screen moves to next.
 * With no shared provider it builds one from the stored gpsMethod profile value and calls
 * getLocation with 30. Otherwise it uses the shared provider with 20. The provider is cancelled
 * afterwards in either case. The fix, or null, is stored as the application's curLocation. A fix
 * leads to a silent SyncCanvas running a "location" request. No fix appends an explanation to the
 * PageScreen already set as successScreen.
 */
package unnamed;

import findMe.FindMe;
import findMe.task.TaskScreen;

import gps.Location;
import gps.LocationProvider;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class LocationTask implements BackgroundTask {

    /**
     * Its successScreen is read on the failure path and always replaced before send returns.
     */
    public TaskScreen taskScreen;

    public LocationTask(TaskScreen taskScreen) {
        this.taskScreen = taskScreen;
    }

    /**
     * Any exception is caught and leaves location null, so errors fall through to the failure
     * screen.
     */
    public final void send() {
        Location location = null;
        LocationProvider provider = FindMe.getInstance().provider;
        try {
            if (provider == null) {
                LocationOptions options = new LocationOptions();
                options.costAllowed = false;
                options.horizontalAccuracy = 30;
                boolean createProvider = true;
                String gpsMethod;
                // With no stored choice the phone's own GPS is used.
                byte[] method = DataStore.readProfileValue("gpsMethod");
                gpsMethod = method == null ? "internal" : new String(method);
                // "internal" enables the built-in receiver with no device URL. Any value other than
                // "internal" or "off" is passed on as the device URL.
                if (gpsMethod.equals("internal")) {
                    options.jsr179Enabled = true;
                    options.deviceUrl = null;
                    createProvider = true;
                } else if (gpsMethod.equals("off")) {
                    // With "off", provider stays null and no fix is obtained, so the failure
                    // screen follows.
                    createProvider = false;
                } else{
                    options.jsr179Enabled = false;
                    options.deviceUrl = gpsMethod;
                    createProvider = true;
                }
                if(createProvider){
                    provider = LocationProvider.create(options);
                    System.out.println("got provider");
                }
                location = provider.getLocation(30);
                System.out.println("got loaction: " + location);
                System.out.println("accuracy: " + location.getPosition().accuracy);
            } else {
                location = provider.getLocation(20);
                System.out.println("got loaction: " + location);
            }
            if (provider != null) {
                System.out.println("closing provider");
                // Runs in both branches, so the shared provider is cancelled too.
                provider.cancel();
                System.out.println("provider closed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (provider != null) provider.cancel();
        }
        // Stored even when null, which replaces any earlier fix.
        FindMe.getInstance().curLocation = location;
        FindMe.getInstance().log("cur loc: " + location);
        Canvas resultScreen = null;
        if (location != null) {
            // The registry entry named "location" must be a NearPlacesRequest, or this cast
            // throws.
            NearPlacesRequest request = (NearPlacesRequest) 
                    DataSourceRegistry.forName("location");
        	request.location = location;
            Vector requests = new Vector();
            requests.addElement(request);
            SyncCanvas syncCanvas = new SyncCanvas(
                    FindMe.getInstance().animatedStart[
                         FindMe.getInstance().animatedStart.length - 1], 
                            "location", requests, FindMe.getInstance().mainList);
            syncCanvas.silent = true;
            resultScreen = syncCanvas;
        } else {
            // The failure path needs successScreen to be a PageScreen and appends two items to
            // whatever it already holds.
            PageScreen screen = (PageScreen) taskScreen.successScreen;
            HeadingBlock header = new HeadingBlock();
            header.text = "unknown location";
            screen.addItem(header);
            TextBlock block = new TextBlock();
            block.text = "Unable to determin position. Make sure your GPS settings are correct and this application is allowed to connect to the GPS device.";
            screen.addItem(block);
            resultScreen = screen;
        }
        // The chosen screen replaces successScreen, so the task screen moves to the sync screen or
        // the error page.
        taskScreen.successScreen = resultScreen;
        System.gc();
    }
	
    /**
     * Always ready, so send can run at once.
     */
    public final boolean isReady() {
        return true;
    }
}
