package unnamed;

/**
 * A meeting: the friend and the place met (0 = none), and its start and end instants.
 */
public class TimedEntry implements Sortable {

	public long friendCreatedAt;
	public long placeCreatedAt;
	public long startTime;
	public long endTime;

	public boolean sortsBefore(Object object) throws ComparisonException {
		if (object instanceof TimedEntry) {
			return startTime <= ((TimedEntry) object).startTime;
		}
		throw new ComparisonException("cannot compare TimedEntry to " + object.getClass());
	}
}
