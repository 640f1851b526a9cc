/*
 * Draws an image centred in the clip width; its height is the image's height, or 0 without an
 * image.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class ImageBlock extends Drawable
{
    public Image image;

    public void layout(Font font, int preferredWidth)
    {
        height = image!=null ? image.getHeight() : 0;
    }

    public void paint(Graphics g)
    {
        int x = g.getClipX();
        int y = g.getClipY() - clippedTop;
        int w = g.getClipWidth();
        g.getClipHeight();

        if (image != null)
        {
            // E.g. a clip 100 wide and an image 60 wide start the image 20 pixels in.
            g.drawImage(image, x + (w - image.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
        }

        clippedTop = 0;
        g.setColor(0, 0, 0);
    }
}
