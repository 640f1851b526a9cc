/*
 * Pairwise order test used for sorting; may throw ComparisonException.
 */
package unnamed;

public interface Sortable
{
	public boolean sortsBefore(Object object)
		throws ComparisonException;	
}
