package unnamed;

import gps.Location;

/**
 * Receiver of location updates from the providers.
 */
public interface LocationListener2
{
    public abstract void locationUpdated(Location location);
}
