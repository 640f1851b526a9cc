// Stands in for a phone without FindMe (the invitation's target): a plain emulated Bluetooth device offering OBEX Object Push that appends what it receives to a file.
package obexreceiver;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

/**
 * java obexreceiver.ObexReceiver FILE: each object pushed to it is appended to FILE as its name on
 * one line followed by its content and a line break.
 */
public class ObexReceiver extends ServerRequestHandler
{
    private static String file;

    public static void main(String[] args) throws IOException
    {
        file = args[0];
        // the 128-bit form of 0x1105, so that a search for new UUID("1105", true) finds it
        SessionNotifier notifier = (SessionNotifier)Connector.open("btgoep://localhost:0000110500001000800000805F9B34FB;name=OBEX Object Push");
        System.out.println("OBEX receiver " + LocalDevice.getLocalDevice().getBluetoothAddress() + " writes to " + file);
        while(true)
            notifier.acceptAndOpen(new ObexReceiver());
    }

    public int onPut(Operation op)
    {
        try
        {
            InputStream in = op.openInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            for(int n; (n = in.read(buf)) > 0; )
                content.write(buf, 0, n);
            in.close();
            FileOutputStream out = new FileOutputStream(file, true);
            out.write((op.getReceivedHeaders().getHeader(HeaderSet.NAME) + "\n").getBytes());
            out.write(content.toByteArray());
            out.write('\n');
            out.close();
            op.close();
            return ResponseCodes.OBEX_HTTP_OK;
        }
        catch(IOException e)
        {
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }
}
