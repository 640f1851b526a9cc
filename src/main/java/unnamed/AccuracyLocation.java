/*
 * Extends GeoPoint with an altitude and two accuracy values; the constructor fills the inherited
 * latitude and longitude itself.
 */
package unnamed;

/**
 * A position with its altitude and horizontal and vertical accuracy.
 */
public class AccuracyLocation extends GeoPoint
{
    public float altitude;
    public float accuracy;
    public float verticalAccuracy;

    /**
     * The only constructor, so every instance is built with all five values.
     */
    public AccuracyLocation(double latitude, double longitude, float altitude, float accuracy, float verticalAccuracy)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.verticalAccuracy = verticalAccuracy;
    }
}
