/*
 * Fetches the names of groups shared with the user from a sync server and shows them as a page.
 * execute takes the registered common-groups sync object, stores the group id in it and resets it.
 * It puts the user's identity and language in front of the sync object's request bytes, POSTs the
 * result over HTTP and lets the sync object parse the reply. Each name it leaves behind becomes
 * one text block under a heading. Any I/O or storage failure instead returns to the main list and
 * raises a connection popup.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class CommonGroupsTask implements Action
{
	private long groupId;
	
	public CommonGroupsTask(long groupId)
	{
		this.groupId = groupId;
	}

	public final void execute()
	{
		HttpConnection conn = null;
		OutputStream oss = null;
		InputStream iss = null;
		try
		{
			// The sync object is shared through the registry; the id is stored before reset() and
			// its data is read only afterwards.
			CommonGroupsSync sync = (CommonGroupsSync) DataSourceRegistry.forName("common groups");
			
			sync.timestamp = this.groupId;
			
			sync.reset();
			
			byte[] body = sync.data;
			
	
			// append user identification data
			
			ByteArrayOutputStream sink = new ByteArrayOutputStream();
			// Request layout: createdAt (8 bytes), the stored sync password parsed as a long (8
			// bytes), the language (4 bytes), then the body, so a 30-byte body yields a 50-byte
			// request.
			DataOutputStream dos = new DataOutputStream(sink);
			
			dos.writeLong(FindMe.getInstance().getMe().createdAt);
			dos.writeLong(Long.parseLong(new String(DataStore.readProfileValue("syncPass"))));
			dos.writeInt(FindMe.getInstance().LANGUAGE);
			
			dos.write(body);
			
			dos.close();
			sink.close();
			
			byte[] data = sink.toByteArray();
			
			if (data != null)
			{
				conn = (HttpConnection) Connector.open("http://www.exampleco.example/SyncServer/sync");
				
				conn.setRequestMethod(HttpConnection.POST);
				
				oss = conn.openOutputStream();
				
				oss.write(data);
				
				oss.flush();
				oss.close();
				
				iss = conn.openInputStream();
				
				// The reply is parsed into the sync object's own fields, which are read below
				// through names.
				sync.load(iss);
				
				iss.close();
				
				conn.close();
			}
			
			Vector names = sync.names;
			// load leaves names null when the reply is not one of kind 9 or cannot be read whole.
			if (names == null) throw new IOException("no groups in the reply");
			
			
			PageScreen list = new PageScreen();
			
			list.setCommandListener(FindMe.getInstance());
			list.addCommand(FindMe.getInstance().backCommand);
			list.backDisplayable = FindMe.getInstance().get_foundPeople();
			
			list.customLogo = FindMe.getInstance().logoFriends;
			
			HeadingBlock label = new HeadingBlock();
			label.text = "common groups";
			list.addItem(label);			
			
			if (names.size() > 0)
			{
				for (int i = 0; i < names.size(); i++)
				{
					TextBlock text = new TextBlock();
					text.text = (String) names.elementAt(i);
					
					list.addItem(text);
				}
			}
			else
			{
				TextBlock text = new TextBlock();
				text.text = "no common groups";
				list.addItem(text);
			}
			
			FindMe.getInstance().getDisplay().setCurrent(list);
			
		}
		catch (IOException e)
		{
			FindMe.getInstance().getDisplay().setCurrent(FindMe.getInstance().mainList);
			
			// connection broken
			PopupElement einf = new PopupElement("unable to connect to exampleco server, please check your internet configuration.", true);
			
			FindMe.getInstance().eventOccured(einf);
		}
		catch (StorageException e)
		{
			FindMe.getInstance().getDisplay().setCurrent(FindMe.getInstance().mainList);
			
			// connection broken
			PopupElement einf = new PopupElement("unable to connect to exampleco server, please check your internet configuration.", true);
			
			FindMe.getInstance().eventOccured(einf);
		}
		finally
		{
			// Also reached after success, when the streams are already closed; errors from closing
			// are ignored.
			try
			{
				if (oss != null) oss.close();
				if (iss != null) iss.close();
				if (conn != null) conn.close();
			}
			catch (IOException e)
			{
			}
		}
		
	}

	public final void onEnter()
	{
		
	}
}
