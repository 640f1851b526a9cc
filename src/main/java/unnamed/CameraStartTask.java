/*
 * Runs a camera preview canvas's startup as a background task; isReady becomes true only after
 * startCamera returns without throwing, and failures are only logged.
 */
package unnamed;

import findMe.FindMe;

public final class CameraStartTask implements BackgroundTask
{
	public CameraCanvas camera;
	private boolean sent = false;
	
	public CameraStartTask(CameraPreviewItem item)
	{
		camera = new CameraCanvas(item);
	}
	
	public void send ()
	{
		try
		{			
			camera.startCamera();
			sent = true;
		}
		catch (Exception e)
		{
			FindMe.getInstance().log(e.getMessage());
		}
	}

	public boolean isReady ()
	{
		return sent;
	}
}
