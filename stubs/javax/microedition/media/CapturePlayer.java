// Stand-in for a phone camera: the player of "capture://video", which is its own VideoControl.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/**
 * The camera sees the picture in the file named by the system property findme.camera.image
 * (PNG or JPEG), or else a generated 640x480 test picture. getSnapshot scales it to the width and
 * height asked for ("encoding=jpeg&width=170&height=127"; the source size if not given) and
 * encodes it as asked (jpeg, else png). The viewfinder itself shows nothing.
 */
class CapturePlayer implements Player, VideoControl
{
    private int state = UNREALIZED;
    private BufferedImage picture;

    public void realize() throws MediaException
    {
        String file = System.getProperty("findme.camera.image");
        try
        {
            picture = file == null ? null : ImageIO.read(new File(file));
        }
        catch (IOException e)
        {
            throw new MediaException("cannot read " + file);
        }
        if (picture == null)
        {
            picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            for (int x = 0; x < 640; x += 80)
            {
                g.setColor(Color.getHSBColor(x / 640f, 0.8f, 0.9f));
                g.fillRect(x, 0, 80, 480);
            }
            g.dispose();
        }
        state = REALIZED;
    }

    public void prefetch() { state = PREFETCHED; }
    /**
     * Only the state changes here, while JSR-135's start realizes and prefetches first; picture is
     * loaded only by realize, so realize must run before any size or snapshot call.
     */
    public void start() { state = STARTED; }
    public void stop() { state = PREFETCHED; }
    public void deallocate() { state = REALIZED; }
    public void close() { state = CLOSED; }
    public long setMediaTime(long now) { return 0; }
    public long getMediaTime() { return TIME_UNKNOWN; }
    public int getState() { return state; }
    public long getDuration() { return TIME_UNKNOWN; }
    public String getContentType() { return "video/rgb"; }
    public void setLoopCount(int count) {}
    /**
     * Listeners are dropped, so no player events reach them, unlike JSR-135.
     */
    public void addPlayerListener(PlayerListener listener) {}
    public void removePlayerListener(PlayerListener listener) {}

    public Control[] getControls()
    {
        return new Control[] { this };
    }

    public Control getControl(String type)
    {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) { return null; }
    public void setDisplayFullScreen(boolean fullScreen) {}
    public void setVisible(boolean visible) {}
    public int getSourceWidth() { return picture.getWidth(); }
    public int getSourceHeight() { return picture.getHeight(); }

    public byte[] getSnapshot(String imageType) throws MediaException
    {
        String type = imageType == null ? "" : imageType;
        int width = param(type, "width=", picture.getWidth());
        int height = param(type, "height=", picture.getHeight());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(picture, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // Any encoding other than jpeg gives PNG here, while JSR-135 throws MediaException for
            // a format it does not support.
            ImageIO.write(image, type.indexOf("encoding=jpeg") >= 0 ? "jpeg" : "png", out);
        }
        catch (IOException e)
        {
            throw new MediaException(e.getMessage());
        }
        return out.toByteArray();
    }

    private static int param(String type, String name, int otherwise)
    {
        int start = type.indexOf(name);
        if (start < 0)
            return otherwise;
        start += name.length();
        int end = type.indexOf('&', start);
        return Integer.parseInt(end < 0 ? type.substring(start) : type.substring(start, end));
    }
}
