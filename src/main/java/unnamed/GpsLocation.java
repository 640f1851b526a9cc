package unnamed;

import gps.Location;

/**
 * One fix: position, speed in m/s, course in degrees and time in ms since 1970 (UTC). The empty
 * one has no position.
 */
public class GpsLocation implements Location
{
    public AccuracyLocation position;
    public float speed;
    public float course;
    public long timestamp;

    public GpsLocation()
    {
    }

    public GpsLocation(AccuracyLocation position, float speed, float course, long timestamp)
    {
        this.position = position;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
    }

    public AccuracyLocation getPosition()
    {
        return position;
    }

    public String toString()
    {
        if (position == null)
            return "no position";
        return position.latitude + "," + position.longitude + " at " + timestamp;
    }
}
