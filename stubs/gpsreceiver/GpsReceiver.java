// Stand-in for a Bluetooth GPS receiver: offers the serial-port service and sends NMEA sentences from a text file.
package gpsreceiver;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * java gpsreceiver.GpsReceiver FILE [PORT]
 *
 * FILE has one NMEA sentence a line, e.g. "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230309,003.1,W";
 * the "*XX" checksum is computed here (one given in the file is replaced), and lines starting with
 * '#' are skipped. The lines up to and including each $GPRMC are sent as one second's output, and
 * the file starts over at its end. The phone's reader needs $GPGGA, $GPGSA and $GPRMC.
 *
 * Without PORT it offers the serial-port service (SPP) on BlueCove (run with
 * -Dbluecove.stack=emulator and the emulator's RMI settings where there is no radio) and prints the
 * btspp URL to use as the phone's GPS. With PORT it serves TCP instead: socket://127.0.0.1:PORT.
 * One phone at a time; what the phone writes (its configuration sentences) is printed.
 */
public class GpsReceiver
{
    public static void main(String[] args) throws Exception
    {
        Vector lines = new Vector();
        BufferedReader file = new BufferedReader(new FileReader(args[0]));
        String line;
        while ((line = file.readLine()) != null)
        {
            line = line.trim();
            if (line.startsWith("$"))
                lines.addElement(withChecksum(line));
        }
        file.close();
        ServerSocket server = null;
        StreamConnectionNotifier notifier = null;
        if (args.length > 1)
        {
            server = new ServerSocket(Integer.parseInt(args[1]));
            System.out.println("GPS at socket://127.0.0.1:" + server.getLocalPort());
        }
        else
        {
            notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:1101;name=GPS;authenticate=false;encrypt=false");
            System.out.println("GPS at " + LocalDevice.getLocalDevice().getRecord(notifier).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
        }
        while (true)
        {
            InputStream in;
            OutputStream out;
            Socket socket = null;
            StreamConnection connection = null;
            if (server != null)
            {
                socket = server.accept();
                in = socket.getInputStream();
                out = socket.getOutputStream();
            }
            else
            {
                connection = notifier.acceptAndOpen();
                in = connection.openInputStream();
                out = connection.openOutputStream();
            }
            System.out.println("phone connected");
            try
            {
                for (int i = 0; true; i = (i + 1) % lines.size())
                {
                    while (in.available() > 0)
                        System.out.write(in.read());
                    System.out.flush();
                    out.write(((String) lines.elementAt(i)).getBytes());
                    out.flush();
                    if (((String) lines.elementAt(i)).startsWith("$GPRMC"))
                        Thread.sleep(1000);
                }
            }
            catch (IOException e)
            {
                System.out.println("phone gone: " + e.getMessage());
            }
            in.close();
            out.close();
            if (socket != null)
                socket.close();
            else
                connection.close();
        }
    }

    /** "$body[*XX]" becomes "$body*XX\r\n", XX being the XOR of the body's bytes in hex. */
    static String withChecksum(String sentence)
    {
        int star = sentence.indexOf('*');
        String body = sentence.substring(1, star < 0 ? sentence.length() : star);
        int sum = 0;
        for (int i = 0; i < body.length(); i++)
            sum ^= body.charAt(i);
        String hex = Integer.toHexString(sum).toUpperCase();
        return "$" + body + "*" + (hex.length() < 2 ? "0" + hex : hex) + "\r\n";
    }
}
