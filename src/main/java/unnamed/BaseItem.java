/*
 * Base for list entries that draw a title and icon inside a SelectableCanvas and cache a normal
 * and a highlighted height, which subclasses fill in layout and measure returns.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseItem implements ListElement
{
    public String title;
    public Image icon;
    
    public boolean highlighted = false;
    public boolean selected = false;
    public SelectableCanvas parent;
    
    public int normalHeight;
    public int highlightedHeight;
    
    public void setParent(SelectableCanvas parent)
    {
    	this.parent = parent;
    }           

    public Image getIcon()
    {
        return icon;
    }

    /**
     * Layout runs only while either cached height is zero or negative, so later calls with another
     * width reuse the old heights.
     */
    final public int measure(Font f, int w, boolean whenHighlighted)
    {                
    	if(normalHeight <=0 || highlightedHeight<=0)
    	{
    		layout(f, w);
    	}
    		
    	return whenHighlighted ? highlightedHeight : normalHeight;    	
    }

    abstract public void layout(Font f, int w);
    abstract public void paint(Graphics g);
}
