package gps;

import unnamed.AccuracyLocation;

/**
 * Interface for unified gps location abstraction
 */
public interface Location
{
    /**
     * Returns the position together with its accuracy.
     */
    public abstract AccuracyLocation getPosition();
}
