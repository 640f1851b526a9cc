/*
 * Synchronizes the user's status text. reset builds a request of the int 1, the sync id, and
 * either a true flag with the handler's value (in mode 2) or a false flag. load reads an id from
 * the reply; when it matches and a handler is set, it stores the trimmed status on the FindMe
 * singleton and shows it in the handler. getLabel returns a success text only after load has read
 * the reply without an I/O error.
 */
package unnamed;

import findMe.FindMe;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * synchronizes the user status
 *
 */
public final class StatusSync implements SyncTask
{
       /**
        * Serves both as the reply id that load must match and as the type that getType reports.
        */
       private int syncId;
       public int mode;
       public TextInputElement handler;
       private byte [] payload;
       private boolean synced = false;
      
       /**
        * Creates the status synchronization task
        * @param syncId id of this synchronization
        */
       public StatusSync( int syncId)
       {
           this.syncId = syncId;
       }
       
         
       public void load(InputStream is)
       {
           try
           {
               DataInputStream dr = new DataInputStream(is);
               int id = dr.readInt();                  
               if( id == syncId)
               {
                   if (handler != null)
                   {
                		FindMe.getInstance().status = dr.readUTF().trim();
 						handler.setValue(FindMe.getInstance().status);  
                   }
                                   
               }
               // Set whenever readInt succeeded, even if the id did not match or no handler was
               // set.
               synced = true;
               dr.close();
           } catch( IOException e ) {
           }
       }
       
       /**
        * Builds the request payload
        */
       public void reset()
       {
		try
		{ 
		   ByteArrayOutputStream baos = new ByteArrayOutputStream();
		   DataOutputStream dw = new DataOutputStream(baos);
		   
		   dw.writeInt(1);
		   dw.writeInt(syncId);
		   // The status is uploaded only in mode 2 with a handler holding a non-null value;
		   // otherwise a single false flag follows the id.
		   if (mode == 2 && handler != null &&  handler.getValue() != null)
		   {
			   dw.writeBoolean(true);
			   dw.writeUTF((String)handler.getValue());			   
		   }
		   else dw.writeBoolean(false);
		   		  		   		      
		   dw.close();      		         	      
		   baos.close();    
           // If building fails, payload keeps its value from the previous reset.
           payload = baos.toByteArray();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
       }

       
       public int getType()
       {
           return syncId;
       }
       
       public byte [] toBytes()
       {                  
           return payload;
       }
       
 
       public void setEnabled(boolean e)
       {      	
       }
       
       public String getName()
       {	
           return "cannot synchronize status" ;
       }
       
       
       /**
        * @return success message once the status was synchronized, else null
        */
       public String getLabel()
       {
    	   if (synced) return "status succesfully updated"; else return null;
       }
       
 
}
