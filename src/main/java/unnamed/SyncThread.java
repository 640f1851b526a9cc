/*
 * A canvas whose worker thread animates and, in mode 2, posts one registered sync task per loop
 * pass to the sync server over HTTP. Each request is a header of user key, sync password and
 * language, followed by the task's own payload; the reply stream goes to the task's load. When the
 * task list runs out, the collected task labels are shown in a popup. The constructor starts the
 * thread in mode 1 with the start sound enabled. stop clears running and releases the player and
 * the sound stream, which run shares through fields inherited from its superclass.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
* shows an animation with a status line, plays the start sound and runs the registered synchronization tasks
*/
public final class SyncThread extends SyncCanvas
{
       /**
        * Created in run only when playStartSound is set; stop deallocates and stops it if present.
        */
       public Player player;
       /**
        * Constructor for thread with animation and status line
        * @param images images to show
        * @param statusText text to show
        */

       public SyncThread(Image[] images, String statusText, boolean cyclic)
       {
           this.images = images;
           this.statusText = statusText;
           this.cyclic = cyclic;
           this.taskIndex = 0;
           // Starts in animation-only mode; setting mode to 2 turns the loop into the task runner.
           mode = 1;
           playStartSound = true;
           // The worker starts here, so run may already be looping in mode 1 before the caller
           // sets tasks or switches the mode.
           worker = new Thread(this);
           worker.start();
       }

       /**
        * Stops current animation and tasks
        */
       public synchronized void stop()
       {
           // Clearing running ends the loop only when it next checks the flag, so a task request
           // already in flight still completes.
           running = false;
           try
           {
		if (player != null)
		{
			player.deallocate();
			player.stop();
		}
                if (input != null) input.close();
		}
		catch (MediaException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
        }
       
       
 
        

        /**
        * Does the actual work
        */
       public void run()
       {
           try {
               if (playStartSound) {
                   try {
                       
                       // The sound stream is kept in input so that stop can close it.
                       input = getClass().getResourceAsStream("/urbian_sound.amr");
                       player = Manager.createPlayer(input, "audio/amr");
                       player.start();
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
               }
                   
         
               while( running ) {
                   repaint();
                   // The index advances on every pass, in mode 1 too, and is incremented before
                   // the lookup, so each mode 2 pass handles the task at the new index.
                   taskIndex++;
                   try {
                       // animation only
                       if( mode == 1 ) {
                           // Mode 1 repaints about ten times a second and does no network work.
                           Thread.sleep(100);
                       // one registered task per cycle
                       } else if( mode == 2 ) {
                           HttpConnection c = null;
                           InputStream is = null;
                           try
                             {
           
                               // Past the last task the run ends. The display goes to
                               // returnScreen, or to the main list when none is set, but only if
                               // images were given and this canvas is still showing.
                               if (taskIndex >= tasks.size())
                               {

                                 if (returnScreen == null)
                                 {
                                  
                                     if( images != null && FindMe.getInstance().getDisplay().getCurrent() == this )
                                     {
                                         FindMe.getInstance().getDisplay().setCurrent( FindMe.getInstance().mainList );
                                     }		
                                 }
                                 else if (images != null && FindMe.getInstance().getDisplay().getCurrent() == this)
                                 {
                                                     FindMe.getInstance().getDisplay().setCurrent( returnScreen );
                                 }

                                 // Collected success labels become one popup. Without any labels,
                                 // a generic success popup appears only while a client exists and
                                 // is not searching.
                                 if (taskLabels != null) FindMe.getInstance().eventOccured(new PopupElement(taskLabels, true));
                                 else
                                 {
                                     if (FindMe.getInstance().getClient() != null && !FindMe.getInstance().getClient().isSearching())
                                     {
                                         FindMe.getInstance().eventOccured(new PopupElement("successfully finished synchronization", true));
                                     }
                                 }
                                 // Returning ends the worker thread, so no later pass runs.
                                 return;


                               }

                               SyncTask p = (SyncTask)tasks.elementAt(taskIndex);
                               // The status line names the task by its type through the registry
                               // and is painted before the network call blocks.
                               statusText = "synchronizing " + DataSourceRegistry.nameOf(p.getType()) ;
                               repaint();
                               serviceRepaints();
                               // reset must come before toBytes, because tasks such as the status
                               // sync build their payload in reset.
                               p.reset();
                               byte [] payload = p.toBytes(); 

                               ByteArrayOutputStream baos = new ByteArrayOutputStream();
                               DataOutputStream dw = new DataOutputStream(baos);
                               // Both values stay -1 if the profile has no user or the stored sync
                               // password is not a number; if only the password fails, the user
                               // key already read is kept.
                               long userKey = -1L;
                               long syncPassWord = -1L;
                               try
                               {
                                   userKey = FindMe.getInstance().getMe().createdAt;                                                                
                                   syncPassWord = Long.parseLong(new String(DataStore.readProfileValue("syncPass")));
                               }
                               catch( Exception e )
                               {
                                       //missing values are sent as -1
                               }
                               // Request layout: an 8-byte user key, an 8-byte sync password and a
                               // 4-byte language code, then the task payload; so 20 header bytes
                               // precede, for example, the status task's int 1, sync id and flag.
                               dw.writeLong(userKey);
                               dw.writeLong(syncPassWord);
                               dw.writeInt(FindMe.getInstance().LANGUAGE);
                               dw.write(payload);                            
                               dw.close();
                               baos.close();    
       
                               byte [] packet = baos.toByteArray();
                               System.gc();
                                                                       
                               if ( packet != null )
                               {
                                   // Each task opens its own HTTP POST connection to the sync
                                   // server.
                                   c = (HttpConnection)Connector.open("https://www.acme.example/SyncServer/sync");
                                   System.out.println("connecting to mx1");
                                       c.setRequestMethod(HttpConnection.POST);
                                       OutputStream os = c.openOutputStream();
                                       os.write(packet);
                                       os.close();                            
                                   is = c.openInputStream();
                                       try {
                                           // The task parses the reply itself; a non-null label is
                                           // appended to taskLabels, separated by commas, for the
                                           // final popup.
                                           p.load(is);
                                           if (p.getLabel() != null)
                                           {                                  
                                               if (taskLabels == null) taskLabels = p.getLabel(); 
                                               else taskLabels = taskLabels + ", " + p.getLabel();        	                                    
                                           }
                                       }
                                       catch (SyncException se)
                                       {
                                           // A task that rejects its reply stops the whole run and
                                           // raises an error popup titled with the task's name,
                                           // whose listener wraps the task in a ToggleAdapter.
                                           PopupElement pe = new PopupElement(p.getName(), false);
                                           pe.listener = new ToggleAdapter(p);
                                           FindMe.getInstance().eventOccured(pe);           
                                           return;
                                       }
                                   is.close();
                                   c.close();
       
                               }
                                   
                           } catch( Exception e ) {
                               // Any other failure, such as a connection error, is logged in two
                               // pieces split after 15 characters (a 40-character message gives 15
                               // and 25), then ends the run with a connection-error popup.
                               FindMe.getInstance().log("opened c ex:");
                               FindMe.getInstance().log(e.toString().substring(0,Math.min(15,e.toString().length())));
                               FindMe.getInstance().log(e.toString().substring(Math.min(15,e.toString().length()),e.toString().length()));
                               FindMe.getInstance().eventOccured(new PopupElement("unable to connect to acme server, please check your internet configuration.", true));
                               return;
                           } finally {
                               // On every exit, including the early returns, whatever stream or
                               // connection is still non-null is closed, and close errors are
                               // ignored.
                               try {
                                   if (is != null) is.close();
                                   if (c != null) c.close();
                               } catch (IOException e) {
                               }
                           }
 
                          }
                   } catch( InterruptedException e ) {
                   }
                          	
   					// Garbage collection is requested after every pass in both modes.
   					System.gc();
               }	
           } catch (Exception ex) {
                   // An exception outside the per-task handling ends the thread and, if this
                   // canvas is showing, returns the display to the main list.
                   if (FindMe.getInstance().getDisplay().getCurrent() == this)  
                       FindMe.getInstance().getDisplay().setCurrent( FindMe.getInstance().mainList );
           }
       }        
 
    
}
