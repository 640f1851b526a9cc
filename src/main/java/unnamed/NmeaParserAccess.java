package unnamed;

/**
 * Marker type of the NMEA handler constructors; NmeaParser passes null.
 */
class NmeaParserAccess
{
}
