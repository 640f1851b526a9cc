/*
 * Contract for deferred work: send performs it, isReady reports completion.
 */
package unnamed;

public interface BackgroundTask
{
	public void send();
	public boolean isReady();
}
