package unnamed;

import gps.Location;

/**
 * Receiver of location updates from the providers.
 */
public interface LocationUpdateListener
{
    public abstract void locationUpdated(Location location);
}
