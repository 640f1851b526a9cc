package unnamed;

/**
 * Receiver of location updates; the providers keep one but never call it.
 */
public interface LocationListener2
{
}
