/*
 * Checked exception with a message; SyncTask.load declares it.
 */
package unnamed;

public class SyncException extends Exception {

	public SyncException(String message) {
		super(message);
	}
}
