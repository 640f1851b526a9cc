// Stand-in for a phone's SMS sender: MicroEmulator opens "sms://" with this class.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * send appends one line "number<TAB>text" (UTF-8, a newline in the text written as \n) to the
 * outbox file named by the system property findme.sms.outbox. Without it there is no SMS.
 */
public class Connection implements ConnectionImplementation, MessageConnection
{
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        if (System.getProperty("findme.sms.outbox") == null)
            throw new ConnectionNotFoundException("no SMS outbox (findme.sms.outbox)");
        number = name.substring("sms://".length());
        return this;
    }

    public Message newMessage(String type)
    {
        return new Text();
    }

    public void send(Message msg) throws IOException
    {
        String line = number + "\t" + ((Text) msg).text.replace("\n", "\\n") + "\n";
        FileOutputStream out = new FileOutputStream(System.getProperty("findme.sms.outbox"), true);
        out.write(line.getBytes("UTF-8"));
        out.close();
    }

    public void close()
    {
    }

    static class Text implements TextMessage
    {
        String text;

        public void setPayloadText(String data)
        {
            text = data;
        }
    }
}
