package unnamed;

import findMe.FindMe;

public final class SenderTask implements BackgroundTask
{
	public CameraCanvas sender;
	private boolean sent = false;
	
	public SenderTask(CameraPreviewItem h)
	{
		sender = new CameraCanvas(h);
	}
	
	public void send ()
	{
		try
		{			
			sender.startCamera();
			// Set only if startCamera returns normally; after a failure the task never reports
			// ready.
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
