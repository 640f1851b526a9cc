package unnamed;

public interface ObjectFilter
{
	public boolean accept(Object object)
		throws ComparisonException;	
}
