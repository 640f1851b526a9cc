/*
 * Watches incoming connection threads from a background loop. addTask starts each thread and
 * queues it. About every 25 seconds, or when notified, run drains the queue, closes connections
 * running longer than 50 seconds, requeues the others still running and drops those not running.
 * stopAll closes everything and ends the loop, and the queue is touched only under the runner's
 * lock.
 */
package unnamed;

import java.util.Vector;

public final class TaskRunner extends Thread
{
    private Vector tasks;
    private boolean stopped;
    public TaskRunner()
    {
        this.stopped = false;
        this.tasks = new Vector();
    }

    public final void run()
    {
        while (!stopped)
        {
        	Vector toBeReturned = new Vector();
        	IncomingConnectionThread task = null;
            // Tasks are taken one at a time under the lock and put back together afterwards, so
            // addTask is not blocked for the whole pass.
            while ((task = takeNextTask()) != null)
            {
            	if(task.running)
            	{
            		if(System.currentTimeMillis()-task.startTime > 50000)
            		{
            			task.closeConnection();
            		}
            		else
            		{
            			toBeReturned.addElement(task);
            		}
            	}
            }
            returnTasks(toBeReturned);
            System.gc();
            // manage the thread
            synchronized (this)
            {
                try
                {
                    wait(25000);
                }
                catch (InterruptedException exception)
                {
                    exception.printStackTrace();
                }
            }
        }
    }

    public final synchronized void addTask(IncomingConnectionThread task)
    {
    	task.start();
        tasks.addElement(task);
    }

    private synchronized IncomingConnectionThread takeNextTask()
    {
        if (tasks.size() > 0)
        {
        	IncomingConnectionThread task = (IncomingConnectionThread) tasks.elementAt(0);
            tasks.removeElement(task);
            return task;
        }
        return null;
    }
    
    private synchronized void returnTasks(Vector vector)
    {
        for(int i=0;i<vector.size();i++)
        {
        	tasks.addElement(vector.elementAt(i));
        }

    }

    public final synchronized void stopAll()
    {
        for(int i=0;i<tasks.size();i++)
	    {
        	IncomingConnectionThread task = (IncomingConnectionThread)tasks.elementAt(i);
        	task.closeConnection();
	    }
        tasks.removeAllElements();
        stopped = true;
        // Wakes run from its wait so the loop sees stopped and exits.
        notify();
    }
}
