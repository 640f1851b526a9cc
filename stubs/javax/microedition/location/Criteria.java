// Stand-in for JSR-179 javax.microedition.location.Criteria; the stand-in provider meets any criteria.
package javax.microedition.location;

public class Criteria
{
    public static final int NO_REQUIREMENT = 0;
    public static final int POWER_USAGE_LOW = 1;
    public static final int POWER_USAGE_MEDIUM = 2;
    public static final int POWER_USAGE_HIGH = 3;

    /**
     * Each setter ignores its argument, while JSR-179 keeps it for the matching getter.
     */
    public void setAddressInfoRequired(boolean required) {}
    public void setAltitudeRequired(boolean required) {}
    public void setCostAllowed(boolean allowed) {}
    public void setHorizontalAccuracy(int metres) {}
    public void setPreferredResponseTime(int millis) {}
    public void setSpeedAndCourseRequired(boolean required) {}
    public void setVerticalAccuracy(int metres) {}
    public void setPreferredPowerConsumption(int level) {}
}
