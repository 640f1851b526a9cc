package unnamed;

final public class LocationOptions
{
    public int left;
    public int top;
    public int height;
    public int width;
    public boolean visible;
    public boolean focusable;
    public boolean focused;
    public boolean pressed;
    public boolean enabled;
    public String label;

    public LocationOptions()
    {
        left = 0;
        top = 0;
        height = 0;
        width = 0;
        visible = true;
        focusable = false;
        focused = false;
        pressed = false;
        enabled = true;
        label = null;
    }
}
