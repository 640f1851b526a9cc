package unnamed;

import findMe.FindMe;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list row whose drawing and size depend on the owning canvas's listStyle. With 2 it puts an
 * icon or a 60 px placeholder beside wrapped text. With 4 it shows a multi-line title, only its
 * first line when not highlighted. Other values draw wrapped text after an optional icon.
 */
public class ListItem extends BaseItem {

   public SelectableCanvas owner;

   public Image picture;
   public boolean checked;
   public boolean useOnlineBullet;
   
   public ListItem(String title) {
      this.title = title;
   }

   /**
    * Must be called before paint or layout, which both read owner without a null check.
    */
   public final void setParent(SelectableCanvas canvas) {
      this.owner = canvas;
   }
   
   public void paint(Graphics g) {
      g.setFont(highlighted ? SelectableCanvas.selectedFont : SelectableCanvas.normalFont);
      
      int x=g.getClipX();
      int y=g.getClipY();
      int w=g.getClipWidth();
      // Row height comes from the font matching the highlight state, so the box fits the text
      // drawn.
      int h=measure(g.getFont(), w, highlighted); 
      
      if (highlighted) {
         g.setColor(220, 220, 220);
         g.fillRect(x+1, y, w-3, h);
         
         g.setColor(20, 20, 20);
         g.drawRect(x+1, y, w-3, h);
      }//end if
      
      g.setColor(80, 80, 80);
      
      if (owner.listStyle == 1) {
         // nothing to draw for this list type
      } else if (owner.listStyle == 2) {
         if (highlighted) {
            if (picture != null) {
               if (useOnlineBullet && FindMe.getInstance().bulletOnlineUser != null) {
                  g.drawImage(FindMe.getInstance().bulletOnlineUser, x+3, y+(h-FindMe.getInstance().bulletOnlineUser.getHeight())/2, Graphics.LEFT | Graphics.TOP);
               } else {
                  g.drawImage(picture, x+3, y+(h-picture.getHeight())/2, Graphics.LEFT | Graphics.TOP);
               }
               
               // The text offset uses picture's width even when the online bullet is drawn in its
               // place.
               x += picture.getWidth() + 10;
            } else {
               g.setStrokeStyle(Graphics.DOTTED); 
               g.drawRect(x+3, y+(h-60)/2, 60, 60);
               
               g.setStrokeStyle(Graphics.SOLID);
               
               // The 60 px placeholder plus a 10 px gap.
               x += 70;
            }
            
            if (this.checked) {
               g.setColor(242, 101, 34);
            }//end if
            
            Vector lines = Utils.wrapText(title, w - x, g.getFont());
            for (int i=0; i<lines.size(); i++) {
               String elem = (String) lines.elementAt(i);
               
               // Centres the wrapped block vertically: the bottom of line i sits at y + (h +
               // fh*n)/2 - fh*(n-i-1). With h=40, fh=10 and n=2, the lines end at y+20 and y+30.
               g.drawString(elem, x, y + (h + g.getFont().getHeight()*lines.size())/2 - g.getFont().getHeight() * (lines.size() - i - 1) , Graphics.BOTTOM | Graphics.LEFT);
            }
            
         } else {
            g.setColor(80, 80, 80);
            
            // Starts 3 px from the left edge of the item, not from x.
            int textX = 3;
            if (owner.bullet != null) {
               if (useOnlineBullet && FindMe.getInstance().bulletOnlineUser != null) {
                  g.drawImage(FindMe.getInstance().bulletOnlineUser, x+3, y+(h-FindMe.getInstance().bulletOnlineUser.getHeight())/2, Graphics.LEFT | Graphics.TOP);
               } else {
                  g.drawImage(owner.bullet, x+3, y+h/2, Graphics.LEFT | Graphics.VCENTER);
               }
               
               textX += owner.bullet.getWidth() + 2;
            }
            
            if (this.checked) {
               g.setColor(242, 101, 34);
            }//end if
            
            g.drawString(selected?(">"+title+"<"):title, textX, y + (h + g.getFont().getHeight())/2, Graphics.BOTTOM | Graphics.LEFT);
         }
         
         g.setColor(0, 0, 0);
      } else if (owner.listStyle == 4) {
         if (this.checked) {
            g.setColor(242, 101, 34);
         }//end if
         
         int textX = 3;
         if (owner.bullet != null) {
            g.drawImage(owner.bullet, x+3, y+h/2, Graphics.LEFT | Graphics.VCENTER);
            textX += owner.bullet.getWidth() + 2;
         }
         
         if (highlighted) {
            Vector lines = Utils.split(title, "\n");
            
            // Header
            for (int i=0; i<lines.size(); i++) {
               if (i == 0) {
                  g.drawString((String) lines.elementAt(i), textX, y, Graphics.TOP | Graphics.LEFT); 
               } else {
                  // Lines after the first are indented 5 px, each drawn one font height lower.
                  g.drawString((String) lines.elementAt(i), textX+5, y, Graphics.TOP | Graphics.LEFT); 
               }
               y += g.getFont().getHeight();
            }//end for
         } else {
            // ListItem
            g.drawString((String) Utils.split(title, "\n").elementAt(0), textX, y + (h + g.getFont().getHeight())/2, Graphics.BOTTOM | Graphics.LEFT);
         }
         
         g.setColor(0, 0, 0);
      } else {
         int textX = 3;
         if (owner.bullet != null) {
            if (useOnlineBullet && FindMe.getInstance().bulletOnlineUser != null) {
               g.drawImage(FindMe.getInstance().bulletOnlineUser, x+3, y+(h-FindMe.getInstance().bulletOnlineUser.getHeight())/2, Graphics.LEFT | Graphics.TOP);
            } else {
               g.drawImage(owner.bullet, x+3, y+h/2, Graphics.LEFT | Graphics.VCENTER);
            }
            
            textX += owner.bullet.getWidth() + 2;
         }
         
         Vector lines = Utils.wrapText(title, w - textX, g.getFont());
         for (int i=0; i<lines.size(); i++) {
            // The colour is reset to black after every line, so the orange is set again inside the
            // loop.
            if (this.checked) {
               g.setColor(242, 101, 34);
            }//end if
            
            String elem = (String) lines.elementAt(i);
            
            g.drawString(selected?(">"+elem+"<"):elem, textX, y + (h + g.getFont().getHeight()*lines.size())/2 - g.getFont().getHeight() * (lines.size() - i - 1) , Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0, 0, 0);
         }//end for
      }
   }

   /**
    * normalHeight receives the height for the normal font and highlightedHeight the height for the
    * selected font. Each is at least the icon height and padded by 4 px.
    */
   public void layout(Font font, int availW) {
      // Text is wrapped to the width right of the bullet, as paint draws it.
      int textW = availW - 3 - (owner.bullet != null ? owner.bullet.getWidth() + 2 : 0);
      Vector a = Utils.wrapText(title, textW, SelectableCanvas.normalFont); // Lines count for standart font.
      Vector b = Utils.wrapText(title, textW, SelectableCanvas.selectedFont); // Line count for bold font.
      if (owner.bullet != null) {
         normalHeight = Math.max(owner.bullet.getHeight(), SelectableCanvas.normalFont.getHeight() * a.size());
         highlightedHeight = Math.max(owner.bullet.getHeight(), SelectableCanvas.selectedFont.getHeight() * b.size());
      } else {
         normalHeight = SelectableCanvas.normalFont.getHeight() * a.size();
         highlightedHeight = SelectableCanvas.selectedFont.getHeight() * b.size();
      }//end if
      
      normalHeight += 4;
      highlightedHeight += 4;
      
      // For listStyle 2 only the selected height grows to fit picture or the 60 px placeholder, then
      // gets 4 px more.
      if (owner.listStyle == 2) {
         if (picture != null) {
            highlightedHeight = Math.max(highlightedHeight, picture.getHeight());
         } else {
            highlightedHeight = Math.max(highlightedHeight, 60); // 60x60 pixels
         }//end if
         highlightedHeight += 4;
      } else if (owner.listStyle == 4) {
         // Header size: line count x selected font height (+4 px).
         // ListItem size: normal font height (+4 px).
         Vector tmp = Utils.split(title, "\n");
         // Overrides both values: one normal line plus 4, and every title line in the selected
         // font plus 4. Three lines of a 15 px font give 49.
         normalHeight = SelectableCanvas.normalFont.getHeight() + 4;
         highlightedHeight = tmp.size() * SelectableCanvas.selectedFont.getHeight();
         highlightedHeight += 4;
      }
   }
   
   public final Image getIcon() {
      return picture;
   }

/**
 * Compares the lower-cased first letter after the first space of the title
 * (or its first letter if there is no space) with the given char.
 *
 * @param  ch char to compare with
 * @return difference of the two chars, or -1 if there is no title or no such letter
 */
   public final int distanceFromWordStart(char ch) {
   try {
      if (title == null) {
         return -1;
      }//end if
      
      // With no space indexOf gives -1, so the first letter is used. A title ending in a space
      // throws here and falls through to -1.
      return title.toLowerCase().charAt(title.indexOf(' ')+1) - ch ;
   } catch (Exception e) {}
   
   return -1;
}
}
