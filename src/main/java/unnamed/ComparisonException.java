/*
 * A checked exception that carries only a message.
 */
package unnamed;

public class ComparisonException extends Exception {

	public ComparisonException(String message) {
		super(message);
	}
}
