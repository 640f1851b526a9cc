package unnamed;

import gps.Location;
import gps.LocationProvider;

import java.io.IOException;

/**
 * Location provider over a GPS receiver that sends NMEA, such as a Bluetooth GPS; options.deviceUrl
 * is the receiver's connection URL.
 */
public class BluetoothGpsProvider extends LocationProvider
{
    // 1 = available, 2 = temporarily unavailable; written by the reader
    public int status = 2;
    private BluetoothGpsReader reader;

    public static LocationProvider create(LocationOptions options) throws LocationError, IOException
    {
        if (options.deviceUrl == null || options.deviceUrl.length() == 0)
            throw new LocationError("no GPS device");
        BluetoothGpsProvider provider = new BluetoothGpsProvider();
        provider.reader = new BluetoothGpsReader(provider, options.deviceUrl);
        provider.reader.start();
        return provider;
    }

    /**
     * Waits up to timeout seconds for a fix.
     */
    public Location getLocation(int timeout) throws LocationError, InterruptedException
    {
        long end = System.currentTimeMillis() + timeout * 1000L;
        while (reader.location == null || status != 1)
        {
            if (System.currentTimeMillis() > end)
                throw new LocationError("no GPS fix");
            Thread.sleep(200);
        }
        return reader.location;
    }

    public void cancel()
    {
        reader.stop();
    }
}
