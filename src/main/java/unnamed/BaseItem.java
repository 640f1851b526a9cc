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
    
    public int cachedWidth;
    public int cachedHeight;
    
    public void setParent(SelectableCanvas parent)
    {
    	this.parent = parent;
    }           

    public Image getIcon()
    {
        return icon;
    }

    final public int measure(Font f, int w, boolean isHeight)
    {                
    	if(cachedWidth <=0 || cachedHeight<=0)
    	{
    		layout(f, w);
    	}
    		
    	return isHeight ? cachedHeight : cachedWidth;    	
    }

    abstract public void layout(Font f, int w);
    abstract public void paint(Graphics g);
}
