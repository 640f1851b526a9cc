package unnamed;

/**
 * Thread safe
 * implementation of an object hanging in a middle
 */
public final class ExchangeSlot
{
	private Object value;
	
	public final synchronized Object swap(Object value)
	{
		Object old = this.value;
		
		this.value = value;
		
		notifyAll();
		
		return old;
	}
	
	public final synchronized Object take()
		throws InterruptedException
	{
		while (value == null)
		{
			wait();
		}
		
		Object value = this.value;
		
		this.value = null;
		
		return value;
	}
}
