/*
 * A name paired with a long timestamp, used as a friend id by the Bluetooth form.
 */
package unnamed;

public final class TimestampedName {
	public long timestamp;
	public String name;
}
