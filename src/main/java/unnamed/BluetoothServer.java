/*
 * Runs a Bluetooth server on its own thread. startServer, under the shared static lock, starts a
 * TaskRunner and makes the device discoverable. It then opens a connection notifier on the service
 * URL and records its connectable URL before starting the accept loop. run accepts clients one at
 * a time and hands each to the TaskRunner as an IncomingConnectionThread, so serving one client
 * does not hold up accepting the next. stopServer sets the stop flag, closes the notifier to break
 * the blocked accept, stops and joins the task runner, and wakes any thread waiting on this
 * object.
 */
package unnamed;

import findMe.FindMe;
import findMe.ServerInterface;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

final public class BluetoothServer extends Thread implements ServerInterface
{
    private StreamConnectionNotifier server;
    private StreamConnection conn;
    private LocalDevice local;
    private String url;
    private volatile boolean stopped = false;
    public static Object lock = new Object();
    private TaskRunner taskRunner;

    public BluetoothServer() {}

    public void startServer()
    {
        synchronized (lock)
        {
            // Once local is set, later calls do nothing; if getLocalDevice failed, local stays
            // null and a later call tries again.
            if (local == null)
            {
                try
                {
                    taskRunner = new TaskRunner();
                    taskRunner.start();
                    local = LocalDevice.getLocalDevice();
                    try
                    {
                        // Failing to become discoverable is ignored; the server still opens.
                        local.setDiscoverable(DiscoveryAgent.GIAC);
                    }
                    catch (Exception e)
                    {}

                    try
                    {
                        server = (StreamConnectionNotifier)Connector.open(ServerInterface.serviceUrl);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // One retry; if it fails again with an IOException, the handler below
                        // reports that no Bluetooth is available.
                        server = (StreamConnectionNotifier)Connector.open(ServerInterface.serviceUrl);
                    }

                    ServiceRecord record = local.getRecord(server);
                    url = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                    FindMe.getInstance().log("started parallel server");
                    start();
                }
                catch (BluetoothStateException e)
                {
                    FindMe.getInstance().noBluetoothAvailable(this);
                    System.err.println("BluetoothStateException: " + e.getMessage());
                }
                catch (IOException e)
                {
                    FindMe.getInstance().log("IOException: " + e.getMessage());
                    FindMe.getInstance().noBluetoothAvailable(this);
                }

            }
        }
    }

    public void stopServer()
    {
        synchronized (lock)
        {
            // Set before the notifier is closed, so the IOException that the closed notifier
            // raises in run sends the loop back to its check, which then exits.
            stopped = true;
            if (server != null)
            {
                try
                {
                    server.close();
                    taskRunner.stopAll();
                    taskRunner.join();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {}
            }
            else if (taskRunner != null)
            {
                // the notifier never opened, but the task runner was started
                taskRunner.stopAll();
            }
        }
        synchronized (this)
        {
            this.notifyAll();
        }
    }

    public synchronized String getServiceUrl()
    {
        return url;
    }

    public void run()
    {
        while (!stopped)
        {
            try
            {
                // Blocks until a client connects; a NullPointerException here stops the loop.
                conn = server.acceptAndOpen();
                FindMe.getInstance().log("SERVER: connection opened");
                IncomingConnectionThread ct = new IncomingConnectionThread(conn);
                taskRunner.addTask(ct);
            }
            catch (IOException e)
            {
            	continue;
            }
            catch (NullPointerException e)
            {
                stopped = true;
            }
            conn = null;
            
            FindMe.getInstance().log("SERVER: end of it all");
        }
    }
}
