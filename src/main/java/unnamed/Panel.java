package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Panel {
  public static int width;
  public static int height;

  public boolean visible;

  public static void setWidth(int w) {
    Panel.width = w;
  }
  public static void setHeight(int h) {
    Panel.height = h;
  }
  public static void setLastUpdate(long lastUpdate) {
    Panel.lastUpdate = lastUpdate;
  }

  public static long lastUpdate;
  public abstract void paint(Graphics g);
}
