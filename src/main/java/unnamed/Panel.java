/*
 * Abstract base for drawable panels. startHour, timelineHeight and dayStart are static, so every
 * panel shares one timeline setting. The selected flag belongs to each instance, and subclasses
 * implement paint(Graphics).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Panel {
  public static int startHour;
  public static int timelineHeight;

  public boolean selected;

  public static void setStartHour(int hour) {
    Panel.startHour = hour;
  }
  public static void setTimelineHeight(int height) {
    Panel.timelineHeight = height;
  }
  public static void setDayStart(long dayStart) {
    Panel.dayStart = dayStart;
  }

  public static long dayStart;
  public abstract void paint(Graphics g);
}
