/*
 * Adapts the platform location provider from javax.microedition.location to the app's
 * LocationProvider type. The platform listener callbacks never call the app callback directly.
 * Each one posts a location, or a non-AVAILABLE state boxed as an Integer, into the shared
 * ExchangeSlot. The worker thread takes those values, keeps state current and passes converted
 * locations to the registered callback. After a temporary outage, the worker waits one interval
 * and resets the platform provider if it is still unavailable. cancel resets the provider, removes
 * the listener and interrupts the worker.
 */
package unnamed;

import gps.Location;
import gps.LocationProvider;

import javax.microedition.location.Criteria;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.QualifiedCoordinates;

public final class GpsLocationProvider extends LocationProvider implements Runnable {

    private final javax.microedition.location.LocationProvider provider;
    /**
     * Hand-off between the platform listener callbacks and the worker thread; it carries either a
     * platform Location or an Integer provider state.
     */
    private final ExchangeSlot listenerQueue;
    private LocationUpdateListener callback;
    private final Thread worker;
    /**
     * Together with timeout and interval, this keeps the last listener parameters so restart can
     * register again with the same values.
     */
    private int maxAge;
    private int timeout;
    private int interval;
    /**
     * Provider state as seen by the worker thread; it starts as TEMPORARILY_UNAVAILABLE and
     * becomes AVAILABLE only when a valid location arrives.
     */
    private int state;
    /**
     * Set by the first location update, or by start when the provider already reports AVAILABLE;
     * run resets the provider after an outage only while this is true.
     */
    private boolean available;

    /**
     * Returns null when the platform finds no provider meeting the criteria. A LocationException
     * becomes a LocationError that keeps only its message.
     */
    public static LocationProvider create(LocationOptions options) throws LocationError {
        try {
            Criteria criteria = buildCriteria(options);
            javax.microedition.location.LocationProvider provider = javax.microedition.location.LocationProvider.getInstance(criteria);
            if (provider == null) {
                return null;
            }
            return new GpsLocationProvider(provider);
        } catch (LocationException e) {
            throw wrapException(e);
        }
    }

    /**
     * The worker thread is created here but not started; only start launches it, and only when a
     * listener is given.
     */
    private GpsLocationProvider(javax.microedition.location.LocationProvider provider) {
        this.available = false;
        this.state = javax.microedition.location.LocationProvider.TEMPORARILY_UNAVAILABLE;
        this.listenerQueue = new ExchangeSlot();
        this.worker = new Thread(this);
        this.provider = provider;
    }

    /**
     * Blocks in the platform call for up to timeoutSeconds. An invalid fix is raised as
     * LocationError rather than converted into an empty GpsLocation the way toLocation would.
     */
    public final Location getLocation(int timeoutSeconds) throws LocationError, InterruptedException {
        try {
            javax.microedition.location.Location location = this.provider.getLocation(timeoutSeconds);
            if (!location.isValid()) {
                throw new LocationError("no valid location");
            }
            return toLocation(location);
        } catch (LocationException e) {
            throw wrapException(e);
        }
    }

    /**
     * The parameters are stored before anything else so that restart can reuse them. A running
     * worker is interrupted, which makes run return. A null listener unregisters the platform
     * listener and returns before the worker is started.
     */
    private void start(LocationUpdateListener listener, int intervalSeconds, int timeout, int maxAge) {
        this.callback = listener;
        this.interval = intervalSeconds;
        this.timeout = timeout;
        this.maxAge = maxAge;
        if (this.provider.getState() == javax.microedition.location.LocationProvider.AVAILABLE) {
            this.available = true;
        }
        if (this.worker.isAlive()) {
            this.worker.interrupt();
        }
        if (listener == null) {
            this.provider.setLocationListener(null, intervalSeconds, timeout, maxAge);
            return;
        }
        // The state is set back to unavailable so that the first valid location switches it to
        // AVAILABLE in run.
        this.state = javax.microedition.location.LocationProvider.TEMPORARILY_UNAVAILABLE;
        this.provider.setLocationListener(new LocationListener() {
            public final void locationUpdated(javax.microedition.location.LocationProvider provider, javax.microedition.location.Location location) {
                GpsLocationProvider.setAvailable(GpsLocationProvider.this, true);
                GpsLocationProvider.getListenerQueue(GpsLocationProvider.this).swap(location);
            }

            public final void providerStateChanged(javax.microedition.location.LocationProvider provider, int state) {
                // AVAILABLE is not forwarded; run infers it from the arrival of a valid location
                // instead.
                if (state != javax.microedition.location.LocationProvider.AVAILABLE) {
                    GpsLocationProvider.getListenerQueue(GpsLocationProvider.this).swap(new Integer(state));
                }
            }
        }, intervalSeconds, timeout, maxAge);
        this.worker.start();
    }

    /**
     * Resets the platform provider and, while a callback is set, registers the same kind of
     * forwarding listener again with the stored interval, timeout and maxAge.
     */
    private void restart() {
        this.provider.reset();
        if (this.callback != null) {
            this.provider.setLocationListener(new LocationListener() {
                public final void locationUpdated(javax.microedition.location.LocationProvider provider, javax.microedition.location.Location location) {
                    GpsLocationProvider.setAvailable(GpsLocationProvider.this, true);
                    GpsLocationProvider.getListenerQueue(GpsLocationProvider.this).swap(location);
                }

                public final void providerStateChanged(javax.microedition.location.LocationProvider provider, int state) {
                    if (state != javax.microedition.location.LocationProvider.AVAILABLE) {
                        GpsLocationProvider.getListenerQueue(GpsLocationProvider.this).swap(new Integer(state));
                    }
                }
            }, this.interval, this.timeout, this.maxAge);
        }
    }

    /**
     * Order matters here. restart resets the provider first. start(null, ...) then clears
     * callback, so handleLocation drops anything still queued, and it removes the platform
     * listener. The final interrupt makes run exit even if it is blocked in take or sleep.
     */
    public final void cancel() {
        restart();
        start(null, -1, -1, -1);
        this.worker.interrupt();
    }

    public final void run() {
        do {
            try {
                // Blocks until a listener callback posts a value. An InterruptedException here or
                // in the sleep below ends the thread.
                Object result = this.listenerQueue.take();
                if (result instanceof Integer) {
                    int value = ((Integer) result).intValue();
                    setState(value);
                    // after a temporary outage the provider is reset once the interval has passed
                    if (this.available && value == javax.microedition.location.LocationProvider.TEMPORARILY_UNAVAILABLE) {
                        // The interval is in seconds, so an interval of 10 sleeps for 10000 ms
                        // before the provider state is checked again.
                        Thread.sleep((long) (this.interval * 1000));
                        if (this.provider.getState() != javax.microedition.location.LocationProvider.TEMPORARILY_UNAVAILABLE) {
                            continue;
                        } else {
                            restart();
                        }
                    } else {
                        continue;
                    }
                } else {
                    javax.microedition.location.Location location = (javax.microedition.location.Location) result;
                    // An invalid location does not change the state but is still delivered;
                    // toLocation turns it into an empty GpsLocation.
                    if (this.state != javax.microedition.location.LocationProvider.AVAILABLE && location.isValid()) {
                        setState(javax.microedition.location.LocationProvider.AVAILABLE);
                    }
                    handleLocation(location);
                    continue;
                }
            } catch (InterruptedException e) {
                return;
            }
        } while (true);
    }

    private void setState(int state) {
        this.state = state;
    }

    /**
     * Runs on the worker thread, not on the platform's listener thread.
     */
    private void handleLocation(javax.microedition.location.Location location) {
        if (this.callback != null) {
            this.callback.locationUpdated(toLocation(location));
        }
    }

    private static LocationError wrapException(LocationException e) {
        return new LocationError(e.getMessage());
    }

    /**
     * Maps the LocationOptions fields onto Criteria. Every powerConsumption value reaches
     * setPreferredPowerConsumption unchanged.
     */
    private static Criteria buildCriteria(LocationOptions options) {
        int value;
        Criteria criteria = new Criteria();
        criteria.setAddressInfoRequired(options.addressInfoRequired);
        criteria.setAltitudeRequired(options.altitudeRequired);
        criteria.setCostAllowed(options.costAllowed);
        criteria.setHorizontalAccuracy(options.horizontalAccuracy);
        criteria.setPreferredResponseTime(options.responseTime);
        criteria.setSpeedAndCourseRequired(options.speedAndCourseRequired);
        criteria.setVerticalAccuracy(options.verticalAccuracy);
        switch (options.powerConsumption) {
            case Criteria.NO_REQUIREMENT:
                value = Criteria.NO_REQUIREMENT;
                break;
            case Criteria.POWER_USAGE_LOW:
                value = Criteria.POWER_USAGE_LOW;
                break;
            case Criteria.POWER_USAGE_MEDIUM:
                value = Criteria.POWER_USAGE_MEDIUM;
                break;
            case Criteria.POWER_USAGE_HIGH:
                value = Criteria.POWER_USAGE_HIGH;
                break;
            default:
                value = options.powerConsumption;
                break;
        }
        criteria.setPreferredPowerConsumption(value);
        return criteria;
    }

    /**
     * Passes null through, so a location without coordinates yields a GpsLocation holding null
     * coordinates.
     */
    private static AccuracyLocation toCoordinates(QualifiedCoordinates coords) {
        if (coords == null) {
            return null;
        }
        double latitude = coords.getLatitude();
        double longitude = coords.getLongitude();
        float altitude = coords.getAltitude();
        float horizontalAccuracy = coords.getHorizontalAccuracy();
        float verticalAccuracy = coords.getVerticalAccuracy();
        return new AccuracyLocation(latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy);
    }

    /**
     * A valid fix copies the coordinates, speed, course and timestamp; an invalid one yields a
     * GpsLocation built with no arguments.
     */
    private static Location toLocation(javax.microedition.location.Location location) {
        GpsLocation result;
        if (location.isValid()) {
            AccuracyLocation coordinates = toCoordinates(location.getQualifiedCoordinates());
            result = new GpsLocation(coordinates, location.getSpeed(), location.getCourse(), location.getTimestamp());
        } else {
            result = new GpsLocation();
        }
        return result;
    }

    /**
     * Static accessor used by the anonymous listener classes to reach the queue.
     */
    public static ExchangeSlot getListenerQueue(GpsLocationProvider provider) {
        return provider.listenerQueue;
    }

    /**
     * Used by the listeners to mark the provider as having produced a location; it returns the
     * value it stored.
     */
    public static boolean setAvailable(GpsLocationProvider provider, boolean value) {
        provider.available = value;
        return value;
    }
}
