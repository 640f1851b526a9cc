package unnamed;

/**
 * A location could not be had: no device, no fix in time, or an error from the location API.
 */
public class LocationError extends Exception
{
    public LocationError(String message)
    {
        super(message);
    }
}
