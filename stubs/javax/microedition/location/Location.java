// Stand-in for JSR-179 javax.microedition.location.Location; speed and course are unknown (NaN).
package javax.microedition.location;

public class Location
{
    private QualifiedCoordinates coordinates;
    private long timestamp;

    /** coordinates null makes an invalid location (no fix). */
    Location(QualifiedCoordinates coordinates, long timestamp)
    {
        this.coordinates = coordinates;
        this.timestamp = timestamp;
    }

    public boolean isValid() { return coordinates != null; }
    public QualifiedCoordinates getQualifiedCoordinates() { return coordinates; }
    public float getSpeed() { return Float.NaN; }
    public float getCourse() { return Float.NaN; }
    public long getTimestamp() { return timestamp; }
}
