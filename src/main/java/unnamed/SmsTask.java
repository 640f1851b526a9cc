/*
 * Sends one text message as a background task. The number is first stripped to digits and plus
 * signs, then an sms connection is opened to it and the text is sent. Failures are only logged,
 * and the connection is closed on every exit.
 */
package unnamed;

import findMe.FindMe;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsTask implements BackgroundTask
{
	private String number;
	private String text;

	public SmsTask (String number, String text)
	{
		this.number = number;
		this.text = text;	
	}
	
	
	public void send ()
	{
		FindMe.getInstance().log("sendtask1");
		// With a null number or text nothing is sent, and only the first marker is logged.
		if (number == null || text == null) return;
		
		// The stored number is replaced by its cleaned form, so a later send reuses the cleaned
		// value.
		number = sanitizeNumber(number);
		MessageConnection conn = null;	
		FindMe.getInstance().log("sendtask2");
		try
		{
			String destination = "sms://" + number;
			
			conn = (MessageConnection) Connector.open(destination);
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(text);
			conn.send(msg);
			FindMe.getInstance().log("sendtask3");
			FindMe.getInstance().log("message sent");
			
 
		}
		catch (Exception e) 
		{
			FindMe.getInstance().log("unable to send message");
		}
		finally
		{
			try
			{
				if (conn != null) conn.close();
			}
			catch (IOException ioe)
			{
			}
		}				
	}

	/**
	 * Always ready, so the task can be sent at once.
	 */
	public boolean isReady ()
	{
		return true;
	}


	/**
	 * Keeps only the digits and '+' of a phone number
	 * @param to phone number
	 * @return cleaned phone number
	 */
	public static String sanitizeNumber(String to)
	{
		StringBuffer tb = new StringBuffer();
		char c;
		for (int k = 0; k < to.length(); k++)
		{
			c = to.charAt(k);
			// '/' and ':' sit on either side of the ASCII digits, so this keeps 0 to 9 and '+';
			// for example "+49 (171) 12-34" becomes "+491711234".
			if ((c > '/' && c < ':') || c == '+') tb.append(c);
		}
		
		return tb.toString();
	}
	
}
