package components;

import findMe.FindMe;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import unnamed.Action;
import unnamed.PopupListener;
import unnamed.SelectableCanvas;
import unnamed.Utils;

/**
 * Drawable popup with a text message and OK/cancel commands.
 * It uses the entire screen canvas for drawing.
 */
public class PopupElement
{
    private Command okCommand, cancelCommand;
    private String message;
    /**
     * True only when the last command handled was this popup's own OK command; handleCommand sets
     * it.
     */
    public boolean accepted;
    public boolean cancellable;

    public PopupListener closeHandler; //notified when the popup is dismissed

    public Action listener; //on accepted calls execute, otherwise onEnter


    /**
     * Default constructor.
     * Default labels are <b>ok</b> for OK command and <b>cancel</b> for cancel command.
     * @param msg
     * @param cancellable
     */
    public PopupElement(String msg, boolean cancellable)
    {
        message = msg;
        okCommand = new Command("ok", Command.OK, 1);
        cancelCommand = new Command("cancel", Command.CANCEL, 2);
        this.cancellable = cancellable;
        this.closeHandler = closeHandler;
    }

    /**
     * Advanced constructor with command labels
     * @param msg
     * @param cancellable
     * @param okLabel
     * @param cancelLabel
     */
    public PopupElement(String msg, boolean cancellable, String okLabel, String cancelLabel)
    {
        message = msg;
        okCommand = new Command(okLabel, Command.OK, 1);
        cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
        this.cancellable = cancellable;
        this.closeHandler = closeHandler;
    }

     /**
     * Sets new label text for OK command.
     * Must be called before popup is showed
     * @param label
     */
    public final synchronized void setOkLabel(String label)
    {
        okCommand = new Command(label, Command.OK, 1);
    }

    /**
     * Sets new label for cancel command.
     * Must be called before popup is showed
     * @param label
     */
    public final synchronized void setCancelLabel(String label)
    {
        cancelCommand = new Command(label, Command.CANCEL, 2);
    }

    /**
     * Returns the OK and cancel commands of this popup
     * @return
     */
    public final synchronized Command[] getCommands()
    {
        // A new array on each call, with the OK command first and the cancel command second.
        return new Command[]{okCommand, cancelCommand};
    }

    /**
     * Paints the text message
     * @param g
     */
    public final void paint(Graphics g)
    {
        int clipX = 0, clipY = 0;
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        if (message == null) return;
        g.setFont(SelectableCanvas.normalFont);
        // Wraps to the box width less 24 pixels: 10 of outer margin and 2 of inner padding on each
        // side.
        Vector v = Utils.wrapText(message, clipWidth - 24, g.getFont());
        // One font line per wrapped line plus 4; e.g. 3 lines of a 14-pixel font give 46.
        int y = clipY, height = v.size()*g.getFont().getHeight() + 4;
        // Centres the box vertically in the clip; the box is later filled 4 pixels taller than
        // height.
        y = y + (clipHeight - height) / 2 - 2;
        g.setColor(255, 255, 255);
        g.fillRect(10, y, clipWidth - 20, height + 4);
        g.setColor(20, 20, 20);
        g.drawRect(10, y, clipWidth - 20, height + 4);
        g.setColor(0, 0, 0);
        y += 2;
        for (int i=0; i<v.size(); i++)
        {
            String line = (String)v.elementAt(i);
            // Centres the line within the text area; the +12 below moves it past the margin and
            // padding.
            int x = clipX + (clipWidth - 24 - g.getFont().stringWidth(line)) / 2;
            g.drawString(line, x + 12, y, Graphics.TOP | Graphics.LEFT );
            y+= g.getFont().getHeight();
        }
    }

    /**
     * Handles command click event.
     * @param c
     */
    public final void handleCommand(Command c)
    {
        // Any other command, including null, counts as a decline and runs onEnter instead of
        // execute.
        accepted = (c == okCommand);
        if (listener != null && accepted)
        {
            listener.execute();
        }
        else if(listener!=null && !accepted)
        {
            listener.onEnter();

        }
        // Wakes a thread waiting on this popup only after the listener has run.
        synchronized (this)
        {
            notify();
        }

        // Reported last, after the listener and the wake-up.
        FindMe.getInstance().eventCompleted(this);
    }

    /**
     * Closes this object
     */
    public final void dismiss()
    {
        if(closeHandler != null)
        {
            closeHandler.show(null);
        }
    }
}
