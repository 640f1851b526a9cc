package unnamed;

/**
 * A point on the earth in decimal degrees.
 */
public class GeoPoint
{
    public double latitude;
    public double longitude;
}
