/*
 * Plain holder of fix values kept as unparsed strings and hemisphere characters, with a
 * constructor that copies another fix.
 */
package unnamed;

/**
 * The values of the newest RMC, GGA and GSA sentences, as sent.
 */
public final class NmeaFix
{
	public String altitude, date, time, hdop, latitude;
	public char latitudeHemisphere, longitudeHemisphere;
	public String longitude, fixQuality, satellites, vdop, speed, course;

	public NmeaFix() {};
	/**
	 * Copies every field one by one; as strings and chars cannot change, later writes to the other
	 * fix leave this copy as it was.
	 */
	public NmeaFix(NmeaFix another)
	{
		altitude = another.altitude;
		date = another.date;
		time = another.time;
		hdop = another.hdop;
		latitude = another.latitude;
		latitudeHemisphere = another.latitudeHemisphere;
		longitude = another.longitude;
		longitudeHemisphere = another.longitudeHemisphere;
		fixQuality = another.fixQuality;
		satellites = another.satellites;
		vdop = another.vdop;
		speed = another.speed;
		course = another.course;
	}
}
