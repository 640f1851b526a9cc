/*
 * Paints one time slot of a day timeline as a shaded band. paint turns the slot's start and end
 * clock times into vertical offsets, limits them to the clip, and fills the band with a generated
 * alpha image. The slot's place is loaded lazily for getPlaceName, and ordering defers to the
 * slot.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A PlaceBox portrays a time segment (as defined by a TimedEntry)
public final class PlaceBox extends Panel implements Sortable
{
	public TimedEntry slot;
	/**
	 * Cache for getPlace; stays null until a load succeeds.
	 */
	private Place place;
	
	public final void paint(Graphics g)
	{
		int x = g.getClipX();
		int y = g.getClipY();
		int width = g.getClipWidth();
		int height = g.getClipHeight();
		
		if(super.selected)
		{
			g.setColor(242,101,34);
		}
		else
		{
			g.setColor(127,226,214);
		}
		
		if(this.slot == null)
		{
			;
		}
		else
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date(this.slot.startTime));
			int beginHours = calendar.get(Calendar.HOUR_OF_DAY);
			int beginMinutes = calendar.get(Calendar.MINUTE);
			// Each hour past startHour is timelineHeight*4/24 pixels, and minutes use the same
			// scale. With timelineHeight 120 and startHour 8, a start of 9:30 gives 20*1 +
			// 480*30/1440 = 30.
			int beginSegments = (Panel.timelineHeight*4/24)*(beginHours - Panel.startHour) + (Panel.timelineHeight*4)*beginMinutes / (24*60);
			int beginY = Math.max(beginSegments,0);
			
			calendar.setTime(new Date(this.slot.endTime));
			int endHours = calendar.get(Calendar.HOUR_OF_DAY);
			int endMinutes = calendar.get(Calendar.MINUTE);
			int endSegments = (Panel.timelineHeight*4/24)*(endHours - Panel.startHour) + (Panel.timelineHeight*4)*endMinutes / (24*60);
					
			// The start is clamped at the top and the end at the clip height, so the band never
			// extends past the clip.
			int endY = Math.min(endSegments,height);
			
			if(beginY>=y+height)	//below?
			{
				return;
			}
			// endY is measured from the clip top, like beginY, so it is compared with 0.
			if(endY<=0)	//above?
			{
				return;
			}
			if((endY-beginY)*width > 0)
			{
				// create image
				int[] rgb = new int[(endY-beginY)*width];
				if(!super.selected)
				{
			    	for(int i=0;i<rgb.length;i++)
			    	{
			    		//translucent black
			    		rgb[i] = 0x55000000;
			    	}
				}
				else
				{
					for(int i=0;i<rgb.length;i++)
			    	{
			    		//mostly opaque highlight color
			    		rgb[i] = 0xCC457B75;
			    	}
				}
				// The final true makes the alpha channel count, so the band tints whatever lies
				// beneath it.
				Image image = Image.createRGBImage(rgb,width,endY-beginY,true);
				g.drawImage(image, x, y+beginY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	private Place getPlace()
	{
		if(this.place == null)
		{
			try
			{
				// A failed load leaves the cache null, so the next call tries again.
				this.place = DataStore.loadPlace(this.slot.placeCreatedAt);
			}
			catch (StorageException exception)
			{
				//nothing to do
			}
		}
		return this.place;
	}
	
	public final String getPlaceName()
	{
		if(getPlace() == null)
		{
			return "unknown";
		}
		return getPlace().title;
	}
	
	public final boolean sortsBefore(Object object) throws ComparisonException
	{
		if(object instanceof PlaceBox)
		{
			return this.slot.sortsBefore(((PlaceBox)object).slot);
		}
		throw new ComparisonException("cannot compare PlaceBox to "+object.getClass());
	}
}
