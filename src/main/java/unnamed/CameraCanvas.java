/*
 * Shows a full-screen camera viewfinder, takes one still picture and hands it back to the
 * CameraPreviewItem that created it. startCamera must run before any command arrives, since it
 * creates the player and video control, adds the take and cancel commands and registers this
 * canvas as its own listener. Taking a picture first asks for a scaled JPEG, then falls back to
 * the device's default snapshot format. On each of these paths the player is released and
 * KEEP_COMMAND is forwarded to the owner; if both attempts fail, snapshot is null.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas extends Canvas implements CommandListener {

    private Player player;
    private VideoControl videoControl;
    /**
     * Result of the last take, read by CameraPreviewItem when it receives KEEP_COMMAND; null after
     * both snapshot attempts fail.
     */
    public Image snapshot;
    private CameraPreviewItem owner;
    private Command takeCommand = new Command("take", Command.SCREEN, 1);
    private Command newCommand = new Command("new", Command.SCREEN, 1);

    public CameraCanvas(CameraPreviewItem owner) {
        this.owner = owner;
    }

    /**
     * The MMAPI call order matters: the player must be realized before getControl, and
     * initDisplayMode must precede setDisplayFullScreen. Any failure is thrown to the caller.
     */
    public final void startCamera() throws Exception {
        player = Manager.createPlayer("capture://video");
        player.realize();

        player.prefetch();
        videoControl = (VideoControl) 
                ((Controllable) player).getControl("VideoControl");
        // USE_DIRECT_VIDEO makes the player draw the preview straight onto this canvas, which is
        // why paint draws nothing itself.
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
        addCommand(takeCommand);
        addCommand(CameraPreviewItem.CANCEL_COMMAND);
        setCommandListener(this);
        videoControl.setDisplayFullScreen(true);
        player.start();
        videoControl.setVisible(true);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == takeCommand) {
            String encodings; 
            int width; 
            int height;
            try {
                int sourceWidth = videoControl.getSourceWidth();
                int sourceHeight = videoControl.getSourceHeight();
                // scale the longer side to 170 pixels
                if (sourceWidth > sourceHeight) {
                    width = 170;
                    // Fixed-point thousandths keep the aspect ratio without floating point. For a
                    // 640x480 source: 170*1000/640 = 265, then 480*265/1000 = 127, giving 170x127.
                    height = sourceHeight * (width * 1000 / sourceWidth) / 1000;
                } else {
                    height = 170;
                    width = sourceWidth * (height * 1000 / sourceHeight) / 1000;
                }
                // MMAPI snapshot encoding string, in the form used by getSnapshot.
                encodings = "encoding=jpeg&width=" + width + "&height=" + height;
                String sysEnc = System.getProperty("video.snapshot.encodings");
                // If the device lists snapshot encodings that mention "width", the first
                // space-separated entry (or the only one) replaces the computed one.
                if ((sysEnc != null) && (sysEnc.length() > 10) && (sysEnc.indexOf("width") > -1)) {
                    int index = sysEnc.indexOf(" ");
                    encodings = index < 0 ? sysEnc : sysEnc.substring(0, index);
                }
                byte[] bytes = videoControl.getSnapshot(encodings);
                this.snapshot = Image.createImage(bytes, 0, bytes.length);
                System.gc();
                if (player != null) {
                    player.deallocate();
                    player.close();
                }
                player = null;
                videoControl = null;
                this.owner.commandAction(CameraPreviewItem.KEEP_COMMAND, this);
            } catch (Exception e) {
                // Fallback: a null encoding asks for the device's default snapshot format,
                // unscaled.
                try {
                    byte[] bytes = videoControl.getSnapshot(null);
                    this.snapshot = Image.createImage(bytes, 0, bytes.length);
                    if (player != null) {
                        player.deallocate();
                        player.close();
                    }
                    player = null;
                    videoControl = null;
                    this.owner.commandAction(CameraPreviewItem.KEEP_COMMAND, this);
                } catch (Exception ex) {
                    // Both attempts failed. The owner still gets KEEP_COMMAND, so it stores a null
                    // snapshot, and then a popup reports the failure. The logged exception is the
                    // first one, e.
                    if (player != null) {
                        player.deallocate();
                        player.close();
                    }
                    player = null;
                    videoControl = null;
                    System.gc();
                    snapshot = null;
                    FindMe.getInstance().log("error taking picture: " + e.toString());
                    this.owner.commandAction(CameraPreviewItem.KEEP_COMMAND, this);
                    FindMe.getInstance().eventOccured(new PopupElement("The device returned an invalid image.", false));
                }
            }
        } else if (command == newCommand) {
            // Shows the viewfinder again.
            FindMe.getInstance().getDisplay().setCurrent(this);
        } else if (command == CameraPreviewItem.KEEP_COMMAND || command == CameraPreviewItem.CANCEL_COMMAND) {
            // The player is released before forwarding, so the owner acts with the camera already
            // freed.
            if (player != null) {
                player.deallocate();
                player.close();
            }
            player = null;
            videoControl = null;
            System.gc();
            this.owner.commandAction(command, this);
        }

    }

    public final void paint(Graphics graphics) {
    }
	
    /**
     * FIRE triggers the same path as the take command, so a picture can be taken without the soft
     * key.
     */
    public final void keyPressed(int parameter) {
        super.keyPressed(parameter);
        if (getGameAction(parameter) == FIRE) {
            commandAction(takeCommand, this);
        }
    }
}
