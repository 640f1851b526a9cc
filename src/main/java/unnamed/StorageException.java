/*
 * Checked exception with a message; DataStore saves can throw it.
 */
package unnamed;

public class StorageException extends Exception {

	public StorageException(String message) {
		super(message);
	}
}
