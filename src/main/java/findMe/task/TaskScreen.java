/*
 * Full-screen busy canvas that shows an image and a message while a BackgroundTask runs its send
 * on a separate thread. startTask makes this canvas current and then calls send. It then moves to
 * successScreen when the task reports ready, otherwise to backScreen, otherwise it shows "error"
 * in place. The cancelled flag is shared between that worker thread and keyPressed. task and
 * successScreen must be set before startTask, and busyImage must be set before the first paint.
 */
package findMe.task;

import findMe.FindMe;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BackgroundTask;

/**
 * Busy screen shown while a task runs
 */
public class TaskScreen extends Canvas
{
    public Displayable backScreen;
    public Displayable successScreen;
    public String message = "busy...";
    /**
     * Static, so one image serves every busy screen; paint reads its height, so it must be set
     * before any paint.
     */
    public static Image busyImage;
    public BackgroundTask task;

    private boolean cancelled = false;

    public void paint(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0,getWidth(), getHeight());

        int w2 = getWidth() / 2;
        int h2 = getHeight() / 2;

        //try to center
        g.drawImage(busyImage, w2, h2, Graphics.HCENTER | Graphics.VCENTER);
        // The text top sits 5 px below the image's lower edge: a 200 px tall canvas with a 40 px
        // image gives 100 + 20 + 5 = 125.
        int y = h2 + (busyImage.getHeight() / 2 + 5);

        g.setColor(20, 20, 20);
        // Subtracting half the string width from the centre x centres the text while it keeps a
        // LEFT anchor.
        g.drawString(message, w2 - g.getFont().stringWidth(message) / 2, y,  Graphics.LEFT | Graphics.TOP);

    }

    public final void startTask()
    {
        // Clears any cancel left from an earlier run, so that cancel can't suppress this run's
        // result.
        cancelled = false;
        new Thread()
        {
            public TaskScreen canvas = TaskScreen.this;

            public void run()
            {
                //go to busy screen
                FindMe.getInstance().getDisplay().setCurrent(canvas);
                // send blocks this worker thread, not the thread that called startTask.
                task.send();


                // After a star press the display has already moved away, so the result is dropped
                // and no screen is changed.
                if(cancelled)
                {
                    return;
                }

                if(task.isReady())
                    FindMe.getInstance().getDisplay().setCurrent(successScreen);
                else
                {
                    if(backScreen != null)
                        FindMe.getInstance().getDisplay().setCurrent(backScreen);
                    else
                    {
                        // With no back screen the canvas stays shown and only its text changes,
                        // and repaint redraws it.
                        message = "error";
                        repaint();
                    }
                }
            }
        }.start();
    }

    public void keyPressed(int keyCode)
    {
        super.keyPressed(keyCode);
        // Star sets the flag that the worker checks after send and leaves at once, to the back
        // screen or else the main list; send itself keeps running. The next startTask clears it.
        if(keyCode == Canvas.KEY_STAR)
        {
            cancelled = true;
            Display display;
            Displayable next;
            if(backScreen != null)
            {
                display = FindMe.getInstance().getDisplay();
                next = backScreen;
            }
            else
            {
                display = FindMe.getInstance().getDisplay();
                next = FindMe.getInstance().mainList;
            }
            display.setCurrent(next);
        }
    }
}
