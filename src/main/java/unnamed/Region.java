/*
 * A stored item placed on a grid by row and column.
 */
package unnamed;

final public class Region extends StoredItem
{
    public int row;
    public int column;
}
