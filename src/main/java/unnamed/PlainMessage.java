/*
 * Stored item subtype that adds no members of its own.
 */
package unnamed;

public final class PlainMessage extends StoredItem {
}
