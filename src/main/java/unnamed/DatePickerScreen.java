/*
 * Lets the user pick a date in three stages, year, then month, then day, each drawn as a
 * horizontal strip of cells centered on the selected value of the shared calendar. keyPressed
 * changes that calendar or the stage and repaints, and paint reads both afresh each time,
 * recomputing cell sizes from the current font. LEFT and RIGHT step the field of the current
 * stage, UP and DOWN move between stages, and FIRE advances a stage or, in day view, hands the
 * select command to the registered listener.
 */
package unnamed;

import findMe.FindMe;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DatePickerScreen extends SelectableCanvas {
    private static final String[] monthNames = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    // 1 = year, 2 = month, 3 = day
    private int mode = 1;
    /**
     * Set by paint for the current stage: wide enough for a sample text of that stage, and one and
     * a half font heights tall.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * The selected date; keyPressed edits it in place, paint renders it, and callers may read or
     * replace it directly.
     */
    public Calendar calendar = Calendar.getInstance();
    private CommandListener listener;

    public DatePickerScreen() {
        // This same command is passed to the listener when FIRE is
        // pressed in day view.
        super.actionCommand = new Command("select", Command.OK, 1);
        this.addCommand(super.actionCommand);
    }

    public final boolean isDayView() {
        return this.mode == 3;
    }

    public final void paint(Graphics g) {
        g.setColor(super.popup != null ? 220 : 255, super.popup != null ? 220 : 255, super.popup != null ? 220 : 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        int y = 2;
        // The header is drawn only when the small logo exists; without it the content starts at y
        // = 2.
        if (FindMe.getInstance().logoSmall != null) {
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            SelectableCanvas.paintHeaderBackground(g);
            // An icon set through setLogo replaces the small logo.
            g.drawImage(super.logo != null ? super.logo : FindMe.getInstance().logoSmall, 1, 1, Graphics.TOP | Graphics.LEFT);
            if (super.headerImage != null) {
                // This icon sits against the right edge.
                g.drawImage(super.headerImage, this.getWidth() - 1, 1, Graphics.TOP | Graphics.RIGHT);
            }

            g.setColor(242, 101, 34);
            g.drawLine(0, FindMe.getInstance().logoSmall.getHeight() + 2, this.getWidth(), FindMe.getInstance().logoSmall.getHeight() + 2);
            // Content starts 7 pixels below the taller of the header icon and logo; for example a
            // 20 pixel logo and a 24 pixel icon give y = 2 + 24 + 7 = 33.
            y = 2 + ((super.headerImage != null ? Math.max(super.headerImage.getHeight(), FindMe.getInstance().logoSmall.getHeight()) : FindMe.getInstance().logoSmall.getHeight()) + 7);
        }

        // Pixels kept free across the width before it is split into cells.
        int cellBorderWidth = 10;
        int width = this.getWidth();
        g.setFont(SelectableCanvas.normalFont);
        g.setColor(0, 0, 0);
        String dateText = Utils.formatDate(this.calendar.getTime());
        // The centered date text starts one font height below y.
        g.drawString(dateText, (this.getWidth() - g.getFont().stringWidth(dateText)) / 2, y + g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        int cellCount;
        int x;
        int center;
        if (this.mode == 1) {
            this.cellWidth = g.getFont().stringWidth("000000");
            this.cellHeight = g.getFont().getHeight() + g.getFont().getHeight() / 2;
            // As many cells as fit, made odd so one sits exactly in the middle; e.g. a 200 pixel
            // screen with 30 pixel cells gives 190 / 30 = 6, lowered to 5.
            cellCount = (width - cellBorderWidth) / this.cellWidth;
            if (cellCount % 2 == 0) {
                --cellCount;
            }

            center = cellCount / 2;
            int gray = 180;
            // Cells darken from gray 180 at the edges toward the center and lighten again; with 5
            // cells, center 2 and delta 40 the grays are 180, 140, 100, 140, 180.
            int delta = 80 / center;
            x = (width - cellBorderWidth - cellCount * this.cellWidth) / 2;
            // The stages place their strips at different heights: the year strip half a cell width
            // above the middle of the space below y, the month strip at the middle and the day
            // strip half a cell width below it.
            int y2 = y + (this.getHeight() - y - this.cellWidth) / 2;

            for (int i = 0; i < cellCount; ++i) {
                g.setColor(gray, gray, gray);
                g.fillRect(x, y2, this.cellWidth, this.cellHeight);
                g.setColor(255, 255, 255);
                // Cell i shows the year offset from the selected one by i - center.
                g.drawString("" + (this.calendar.get(Calendar.YEAR) - (cellCount / 2 - i)), x + this.cellWidth / 2, y2 + (this.cellHeight + g.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.BOTTOM);
                if (center == i) {
                    delta = -delta;
                } else if (center + 1 == i) {
                    g.setColor(255, 0, 0);
                    g.drawRect(x - this.cellWidth - 5, y2 - 5, this.cellWidth + 10, this.cellHeight + 10);
                }

                x += this.cellWidth;
                gray -= delta;
            }
        } else if (this.mode == 2) {
            this.cellWidth = g.getFont().stringWidth("Novem");
            this.cellHeight = g.getFont().getHeight() + g.getFont().getHeight() / 2;
            cellCount = (width - cellBorderWidth) / this.cellWidth;
            if (cellCount % 2 == 0) {
                --cellCount;
            }

            center = cellCount / 2;
            int gray = 180;
            int delta = 80 / center;
            x = (width - cellBorderWidth - cellCount * this.cellWidth) / 2;
            int y2 = y + (this.getHeight() - y) / 2;

            for (int i = 0; i < cellCount; ++i) {
                g.setColor(gray, gray, gray);
                g.fillRect(x, y2, this.cellWidth, this.cellHeight);
                g.setColor(255, 255, 255);
                // Months left and right of the selection wrap around the year with one step of 12;
                // e.g. January (0) in the first of 5 cells gives 0 - 2 = -2, shown as Nov.
                int rest = this.calendar.get(Calendar.MONTH) - (cellCount / 2 - i);
                if (rest < 0) {
                    rest += 12;
                } else if (rest > 11) {
                    rest -= 12;
                }

                g.drawString(monthNames[rest], x + this.cellWidth / 2, y2 + (this.cellHeight + g.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.BOTTOM);
                if (center == i) {
                    delta = -delta;
                } else if (center + 1 == i) {
                    g.setColor(255, 0, 0);
                    g.drawRect(x - this.cellWidth - 5, y2 - 5, this.cellWidth + 10, this.cellHeight + 10);
                }

                x += this.cellWidth;
                gray -= delta;
            }
        } else if (this.mode == 3) {
            this.cellWidth = g.getFont().stringWidth("000.");
            this.cellHeight = g.getFont().getHeight() + g.getFont().getHeight() / 2;
            cellCount = (width - cellBorderWidth) / this.cellWidth;
            if (cellCount % 2 == 0) {
                --cellCount;
            }

            center = cellCount / 2;
            int gray = 180;
            int delta = 80 / center;
            x = (width - cellBorderWidth - cellCount * this.cellWidth) / 2;
            int y2 = y + (this.getHeight() - y + this.cellWidth) / 2;

            for (int i = 0; i < cellCount; ++i) {
                g.setColor(gray, gray, gray);
                g.fillRect(x, y2, this.cellWidth, this.cellHeight);
                g.setColor(255, 255, 255);
                // Each day cell moves whole days in milliseconds from the selected instant and
                // shows that day of month, so one cell left of the 1st shows the last day of the
                // previous month.
                Calendar dayCalendar = Calendar.getInstance();
                Date day = new Date(this.calendar.getTime().getTime());
                day.setTime(day.getTime() - (cellCount / 2 - i) * 86400000);
                dayCalendar.setTime(day);
                g.drawString(dayCalendar.get(Calendar.DATE) + ".", x + this.cellWidth / 2, y2 + (this.cellHeight + g.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.BOTTOM);
                if (center == i) {
                    delta = -delta;
                } else if (center + 1 == i) {
                    g.setColor(255, 0, 0);
                    g.drawRect(x - this.cellWidth - 5, y2 - 5, this.cellWidth + 10, this.cellHeight + 10);
                }

                x += this.cellWidth;
                gray -= delta;
            }
        }

        if (super.popup != null) {
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            super.popup.paint(g);
        }

    }

    public final void setLogo(Image Img) {
        super.logo = Img;
    }

    /**
     * Items are not supported here; nothing is stored and -1 is always returned.
     */
    public final int append(String stringPart, Image imagePart) {
        return -1;
    }

    public final void keyPressed(int keyCode) {
        if (this.getGameAction(keyCode) == LEFT) {
            if (this.mode == 1) {
                // Goes through setKeepingMonth so a 29 February moving to a non-leap year becomes
                // 28 February instead of 1 March.
                this.setKeepingMonth(Calendar.YEAR, this.calendar.get(Calendar.YEAR) - 1);
            } else if (this.mode == 2) {
                // From January the year drops and the month becomes December directly; December
                // has 31 days, so any day of month fits.
                if (this.calendar.get(Calendar.MONTH) - 1 < 0) {
                    this.calendar.set(Calendar.YEAR, this.calendar.get(Calendar.YEAR) - 1);
                    this.calendar.set(Calendar.MONTH, 11);
                } else {
                    this.setKeepingMonth(Calendar.MONTH, this.calendar.get(Calendar.MONTH) - 1);
                }
            } else if (this.mode == 3) {
                // The day stage moves the instant by 24 hours, so the calendar yields the
                // neighbouring date across month and year ends.
                Date date = new Date(this.calendar.getTime().getTime());
                date.setTime(date.getTime() - 86400000L);
                this.calendar.setTime(date);
            }
        }

        if (this.getGameAction(keyCode) == RIGHT) {
            if (this.mode == 1) {
                this.setKeepingMonth(Calendar.YEAR, this.calendar.get(Calendar.YEAR) + 1);
            } else if (this.mode == 2) {
                // From December the year rises and the month becomes January, which also has 31
                // days.
                if (this.calendar.get(Calendar.MONTH) + 1 > 11) {
                    this.calendar.set(Calendar.YEAR, this.calendar.get(Calendar.YEAR) + 1);
                    this.calendar.set(Calendar.MONTH, 0);
                } else {
                    this.setKeepingMonth(Calendar.MONTH, this.calendar.get(Calendar.MONTH) + 1);
                }
            } else if (this.mode == 3) {
                Date date = new Date(this.calendar.getTime().getTime());
                date.setTime(date.getTime() + 86400000L);
                this.calendar.setTime(date);
            }
        }

        if (this.getGameAction(keyCode) == UP) {
            // UP goes back one stage, never before the year stage; DOWN goes forward, never past
            // the day stage.
            this.mode = Math.max(1, --this.mode);
        }

        if (this.getGameAction(keyCode) == DOWN) {
            this.mode = Math.min(3, ++this.mode);
        }

        if (this.getGameAction(keyCode) == FIRE) {
            // Before the day stage FIRE acts like DOWN; in day view it reports the choice, and
            // does nothing when no listener is set.
            if (this.mode != 3) {
                this.mode = Math.min(3, ++this.mode);
            } else if (this.listener != null) {
                this.listener.commandAction(super.actionCommand, this);
            }
        }

        this.repaint();
    }

    /**
     * Sets the year (1) or month (2). A day the new month lacks, such as the 31st in April or the
     * 29th of February in another year, would roll over into the next month; it becomes the last
     * day of the intended month instead.
     */
    private void setKeepingMonth(int field, int value) {
        // The month the result must have: the new value when setting the month, otherwise the
        // month before the change.
        int month = field == Calendar.MONTH ? value : this.calendar.get(Calendar.MONTH);
        this.calendar.set(field, value);
        if (this.calendar.get(Calendar.MONTH) != month) {
            // Day 0 of the month the date rolled into is the last day of the intended month; e.g.
            // 31 January 2023 set to February rolls to 3 March, and DATE 0 then gives 28 February.
            this.calendar.set(Calendar.DATE, 0);
        }
    }

    /**
     * The listener goes to the superclass for ordinary commands and is kept here for FIRE in day
     * view.
     */
    public final void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        this.listener = listener;
    }
}
