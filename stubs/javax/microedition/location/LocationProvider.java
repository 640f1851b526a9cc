// Stand-in for JSR-179 javax.microedition.location.LocationProvider: fixes come from a text file.
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * The file is named by the system property findme.gps.file. Each line is one fix,
 * "latitude longitude [altitude]" in decimal degrees and metres, e.g. "48.1173 11.5167 545.4";
 * a line "-" is a moment without a fix (an invalid Location), and lines starting with '#' are
 * skipped. Each getLocation returns the next line, stamped with the current time, and starts
 * over after the last one. Without the property there is no provider, as on a phone without GPS.
 */
public class LocationProvider
{
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private Vector lines = new Vector();
    private int next = 0;

    public static LocationProvider getInstance(Criteria criteria) throws LocationException
    {
        String file = System.getProperty("findme.gps.file");
        if (file == null)
            return null;
        LocationProvider provider = new LocationProvider();
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#"))
                    provider.lines.addElement(line);
            }
            in.close();
        }
        catch (IOException e)
        {
            throw new LocationException("cannot read " + file + ": " + e.getMessage());
        }
        if (provider.lines.isEmpty())
            throw new LocationException("no fixes in " + file);
        return provider;
    }

    public synchronized Location getLocation(int timeout) throws LocationException, InterruptedException
    {
        String line = (String) lines.elementAt(next);
        next = (next + 1) % lines.size();
        QualifiedCoordinates coordinates = null;
        if (!line.equals("-"))
        {
            String[] f = line.split("\\s+");
            float altitude = f.length > 2 ? Float.parseFloat(f[2]) : Float.NaN;
            coordinates = new QualifiedCoordinates(Double.parseDouble(f[0]), Double.parseDouble(f[1]), altitude, Float.NaN, Float.NaN);
        }
        return new Location(coordinates, System.currentTimeMillis());
    }

    public int getState()
    {
        return AVAILABLE;
    }

    /**
     * Fixes are only given on request (getLocation); a listener is never called.
     */
    public void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge)
    {
    }

    public void reset()
    {
    }
}
