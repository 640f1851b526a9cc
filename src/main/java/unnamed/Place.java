/*
 * A StoredItem with no added members, used as the place record type.
 */
package unnamed;

public class Place extends StoredItem
{
}
