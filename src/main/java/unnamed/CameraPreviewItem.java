/*
 * Form item that shows a captured picture, or the text "set Image" when it has none, and opens the
 * camera when FIRE is pressed on it. handleKey checks the supports.video.capture property, then
 * hands a CameraStartTask to the shared task screen, with the task's camera canvas as that
 * screen's success screen. The canvas reports back through commandAction: KEEP takes its snapshot
 * as the new image and marks the item for layout, while CANCEL only returns to the owning screen.
 * layout sizes the item from the image or font height plus 4 pixels, and paint draws within that
 * height.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CameraPreviewItem extends ScreenItem {

    /**
     * Shared with CameraCanvas, and both sides compare commands by identity.
     */
    public static final Command KEEP_COMMAND = new Command("keep", Command.OK, 1);
    public static final Command CANCEL_COMMAND = new Command("cancel", Command.CANCEL, 1);

    /**
     * Null until a picture is kept, and null again after a keep that fails.
     */
    public Image image;

    public CameraPreviewItem() {
    }

    public final void commandAction(Command command, Displayable displayable) {
        // cancel leaves the viewfinder and keeps the picture the item had
        if (command == CANCEL_COMMAND) {
            FindMe.getInstance().getDisplay().setCurrent(super.owner);
        } else if (command == KEEP_COMMAND) {
            try {
                // The cast throws if the displayable is not a CameraCanvas, and the catch then
                // clears the image. A null snapshot leaves the item showing "set Image".
                this.image = ((CameraCanvas) displayable).snapshot;
                super.needsLayout = true;
                FindMe.getInstance().getDisplay().setCurrent(super.owner);
                System.gc();
                return;
            } catch (Exception e) {
                this.image = null;
                System.gc();
                FindMe.getInstance().getDisplay().setCurrent(super.owner);
            }
        }
    }

    public final void handleKey(int parameter) {
        // MMAPI system property. If it is absent or holds any value other than "true", a popup
        // appears and no camera is opened.
        String supportVideo = System.getProperty("supports.video.capture");
        if ((supportVideo == null) || (!supportVideo.equals("true"))) {
            FindMe.getInstance().eventOccured(new PopupElement("cannot access the camera on this phone", false));
            return;
        }
        if (super.owner.getGameAction(parameter) == Canvas.FIRE) {
            // backScreen and successScreen are set before startTask runs. The current display
            // becomes the way back, and the task's camera becomes the success screen.
            CameraStartTask task = new CameraStartTask(this);
            FindMe.getInstance().get_taskScreen().task = task;
            FindMe.getInstance().get_taskScreen().backScreen = FindMe.getInstance().getDisplay().getCurrent();
            FindMe.getInstance().get_taskScreen().successScreen = task.camera;
            
            FindMe.getInstance().getDisplay().setCurrent(FindMe.getInstance().get_taskScreen());
            FindMe.getInstance().get_taskScreen().startTask();
        }
    }

    public final void paint(Graphics graphics) {
        int x = graphics.getClipX();
        int y = graphics.getClipY();
        int width = graphics.getClipWidth();
        int height = super.height;
        if (super.selected) {
            graphics.setColor(220, 220, 220);
            graphics.fillRect(x + 1, y, width - 3, height - 1);
            graphics.setColor(20, 20, 20);
            graphics.drawRect(x + 1, y, width - 3, height - 1);
        }
        // Content starts 2 pixels down, which is half of the 4-pixel padding that layout adds.
        y += 2;
        graphics.setColor(0, 0, 0);
        if (this.image != null) {
            // The image is drawn at its natural size, 10 pixels in from the left. No scaling
            // happens here.
            graphics.drawImage(this.image, x + 10, y, Graphics.LEFT | Graphics.TOP);
            return;
        }
        graphics.drawString("set Image", x + 3, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void layout(Font font, int parameter) {
        if (this.image != null) {
            super.height = this.image.getHeight();
        } else {
            super.height = font.getHeight();
        }
        super.height += 4;
    }

}
