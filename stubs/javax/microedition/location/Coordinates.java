// Stand-in for JSR-179 javax.microedition.location.Coordinates.
package javax.microedition.location;

public class Coordinates
{
    private double latitude;
    private double longitude;
    private float altitude;

    /**
     * No range check on latitude or longitude here, while JSR-179 rejects values out of range.
     */
    public Coordinates(double latitude, double longitude, float altitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getAltitude() { return altitude; }
}
