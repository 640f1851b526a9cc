package gps;

import java.io.IOException;

import unnamed.GpsLocationProvider;
import unnamed.BluetoothGpsProvider;
import unnamed.LocationOptions;
import unnamed.LocationError;

/**
 * Abstract location provider.
 * Use the factory create method to obtain an instance.
 */
public abstract class LocationProvider
{

    /**
     * Prefers the JSR 179 provider when the options enable it and the API is present. Falls back
     * to BluetoothGpsProvider otherwise or when that fails. If both fail, the first error is thrown.
     */
    public static LocationProvider create(LocationOptions options) throws LocationError, IOException, SecurityException
    {
        LocationProvider resultProvider = null;
        LocationError error = null;
        if(options.jsr179Enabled && isJsr179Available())
        {
            try
            {
                resultProvider = GpsLocationProvider.create(options);
            }
            catch(LocationError e)
            {
                error = e;
            }
        }
        if(resultProvider == null)
        {
            try
            {
                resultProvider = BluetoothGpsProvider.create(options);
            }
            catch(LocationError e)
            {
                if(error != null)
                    throw error;
                throw e;
            }
        }
  
        return resultProvider;
    }

    /**
     * Check is JSR 179 present.
     * @return
     */
    public static boolean isJsr179Available()
    {
        try
        {
             // Loading by name keeps the optional API unlinked on devices without it; any
             // Throwable, such as NoClassDefFoundError, means absent.
             Class.forName("javax.microedition.location.LocationProvider");
             return true;
        }
        catch(Throwable t)
        {
        }
        return false;
    }

    public abstract Location getLocation(int timeout) throws LocationError, InterruptedException;

    /**
     * Cancels a location update if one is pending
     */
    public abstract void cancel();
}
