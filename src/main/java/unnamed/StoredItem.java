/*
 * Plain mutable record of one stored entry: id, texts, icon, raw payload, time span and flags.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class StoredItem
{
  public long recordId;
  public String title;
  public String url;
  public String text;
  public Image icon;
  public byte[] payload;
  public long startTime;
  public long endTime;
  public int flags;
}
