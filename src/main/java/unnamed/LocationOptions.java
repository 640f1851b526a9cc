/*
 * Holds the criteria for a location request as plain public fields. The defaults set the
 * accuracies, power consumption and response time to 0, allow cost, require no speed, altitude or
 * address, enable JSR-179 and set no device URL.
 */
package unnamed;

final public class LocationOptions
{
    public int horizontalAccuracy;
    public int verticalAccuracy;
    public int powerConsumption;
    public int responseTime;
    public boolean costAllowed;
    public boolean speedAndCourseRequired;
    public boolean altitudeRequired;
    public boolean addressInfoRequired;
    public boolean jsr179Enabled;
    public String deviceUrl;

    public LocationOptions()
    {
        horizontalAccuracy = 0;
        verticalAccuracy = 0;
        powerConsumption = 0;
        responseTime = 0;
        costAllowed = true;
        speedAndCourseRequired = false;
        altitudeRequired = false;
        addressInfoRequired = false;
        jsr179Enabled = true;
        deviceUrl = null;
    }
}
