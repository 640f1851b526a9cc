/*
 * Builds a nearby-places query from the current location and screen size, and turns the binary
 * reply into a screen. reset must run after location is set and before toBytes, which returns the
 * bytes reset stored. load reads the reply with a DataInputStream. The reply holds either a list
 * of places with optional ARGB icons, shown as a single place page or a choice list, or a URL
 * whose image is fetched over HTTP and shown on a page. Errors in either step are printed and
 * swallowed.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;

import gps.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import screens.ListScreen;

public final class NearPlacesRequest implements SyncTask {
	/**
	 * Written into the query and compared with the id at the head of each reply; getType also
	 * returns it.
	 */
	public int requestId;
	private byte[] requestData;
	public Location location;
	private int screenWidth;
	private int screenHeight;

	public NearPlacesRequest(int requestId) {
		this.requestId = requestId;
	}

	public final void load(InputStream input) {
		try {
			DataInputStream dataIn = new DataInputStream(input);
			int requestId = dataIn.readInt();
			// A reply carrying another request id is ignored, apart from closing the stream.
			if (this.requestId == requestId) {
				boolean hasPlaces = dataIn.readBoolean();
				if (hasPlaces) {
					// Each place record holds a long id, UTF title, UTF text, int flags, int
					// column and boolean hasIcon. When hasIcon is set, an int width, an int height
					// and width × height ARGB ints follow.
					int count = dataIn.readInt();
					Vector results = new Vector();
					for (int i = 0; i < count; i++) {
						Region place = new Region();
						place.recordId = dataIn.readLong();
						place.url = null;
						place.title = dataIn.readUTF();
						place.text = dataIn.readUTF();
						place.flags = dataIn.readInt();
						place.column = dataIn.readInt();
						boolean hasIcon = dataIn.readBoolean();
						if (hasIcon) {
							int width = dataIn.readInt();
							int height = dataIn.readInt();
							// Rejects negative sizes, and sizes whose pixel bytes plus the 8-byte
							// header would not fit in an int, before any pixel is read.
							if (width < 0 || height < 0 || (long) width * height > (Integer.MAX_VALUE - 8) / 4) {
								throw new IOException("invalid image size");
							}
							ByteArrayOutputStream pixelBytes = new ByteArrayOutputStream();
							DataOutputStream pixelOut = new DataOutputStream(pixelBytes);
							pixelOut.writeInt(width);
							pixelOut.writeInt(height);
							// Pixels are read even when the icon is later dropped, so the stream
							// stays aligned with the next record.
							for (int pixel = 0; pixel < width * height; pixel++) {
								pixelOut.writeInt(dataIn.readInt());
							}
							pixelOut.close();
							pixelBytes.close();
							// Icons smaller than 2 × 2 are discarded. Larger ones are read back
							// from the packed bytes, where length minus the 8-byte header, divided
							// by 4, gives the pixel count; 3 × 2 gives 32 bytes and 6 pixels.
							if (width >= 2 && height >= 2) {
								place.payload = pixelBytes.toByteArray();
								ByteArrayInputStream pixelSource = new ByteArrayInputStream(place.payload);
								DataInputStream pixelData = new DataInputStream(pixelSource);
								int w = pixelData.readInt();
								int h = pixelData.readInt();
								int[] pixels = new int[(place.payload.length - 8) / 4];
								for (int k = 0; k < pixels.length; k++) {
									pixels[k] = pixelData.readInt();
								}
								Image picture = Image.createRGBImage(pixels, w, h, true);
								pixelData.close();
								pixelSource.close();
								place.icon = picture;
							} else {
								place.payload = null;
							}
						}
						results.addElement(place);
					}
					// With a count of 0 no place is near, and the user is told so.
					if (count == 0) {
						FindMe.getInstance().eventOccured(new PopupElement("no places nearby", false));
						// This return skips the pause and the stream close below.
						return;
					}
					Region place = (Region) results.elementAt(0);
					System.out.println("distance from the first place: " + place.column);
					// The first record's column picks the screen. A value of 25 or less shows that
					// place alone and makes it the client's current place; a larger value stores
					// all results in nearPlaces and lists them.
					if (place.column <= 25) {
						if (FindMe.getInstance().getClient() != null) {
							FindMe.getInstance().getClient().setCurrentPlace(place);
						}
						PageScreen page = new PageScreen();
						page.customLogo = FindMe.getInstance().logoWhere;
						page.setCommandListener(FindMe.getInstance());
						page.backDisplayable = FindMe.getInstance().mainList;
						page.addCommand(FindMe.getInstance().backCommand);
						HeadingBlock titleItem = new HeadingBlock();
						titleItem.text = place.title;
						page.addItem(titleItem);
						ImageBlock imageItem = new ImageBlock();
						// A place without an icon shows the default place image.
						imageItem.image = (place.icon != null) ? place.icon : FindMe.getInstance().defaultPlaceImage;
						page.addItem(imageItem);
						TextBlock textItem = new TextBlock();
						textItem.text = place.text;
						page.addItem(textItem);
						page.addCommand(FindMe.getInstance().get_addToMyPlaces());
						FindMe.getInstance().getDisplay().setCurrent(page);
					} else {
						FindMe.getInstance().nearPlaces = results;
						ListScreen listScreen = new ListScreen();
						listScreen.listKind = 22;
						listScreen.setCommandListener(FindMe.getInstance());
						listScreen.addCommand(FindMe.getInstance().backCommand);
						listScreen.parentScreen = FindMe.getInstance().mainList;
						listScreen.addCommand(FindMe.getInstance().get_setCurrentGPSPlace());
						listScreen.logo = FindMe.getInstance().logoPlaces;
						listScreen.bullet = FindMe.getInstance().bulletSmall;
						listScreen.listStyle = 2;
						for (int i = 0; i < results.size(); i++) {
							listScreen.append(((Region) results.elementAt(i)).title, ((Region) results.elementAt(i)).icon != null ? ((Region) results.elementAt(i)).icon : FindMe.getInstance().defaultPlaceImage);
						}
						FindMe.getInstance().resultList = listScreen;
						FindMe.getInstance().getDisplay().setCurrent(listScreen);
						listScreen.repaint();
						listScreen.serviceRepaints();
						FindMe.getInstance().eventOccured(new PopupElement("Choose from nearby places.", false));
					}
				} else {
					// With no places the reply carries only a URL; the image there is loaded and
					// shown on its own.
					String url = dataIn.readUTF();
					HttpConnection httpConnection = (HttpConnection) Connector.open(url);
					InputStream imageStream = null;
					Image image;
					try {
						imageStream = httpConnection.openInputStream();
						image = Image.createImage(imageStream);
					} finally {
						if (imageStream != null) {
							imageStream.close();
						}
						httpConnection.close();
					}
					PageScreen page = new PageScreen();
					page.customLogo = FindMe.getInstance().logoWhere;
					page.setCommandListener(FindMe.getInstance());
					page.backDisplayable = FindMe.getInstance().mainList;
					page.addCommand(FindMe.getInstance().backCommand);
					ImageBlock imageItem = new ImageBlock();
					imageItem.image = image;
					page.addItem(imageItem);
					FindMe.getInstance().getDisplay().setCurrent(page);
				}
				// Holds the loading thread for up to two seconds after the screen changes, unless
				// this object is notified.
				synchronized (this) {
					try {
						this.wait(2000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			dataIn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The query holds int 1, requestId, latitude and longitude as doubles, then the usable width
	 * and height.
	 */
	public final void reset() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(1);
			out.writeInt(this.requestId);
			out.writeDouble(this.location.getPosition().latitude);
			out.writeDouble(this.location.getPosition().longitude);
			// These defaults stay when the current displayable is not a Canvas or is null, because
			// the failing cast or call throws before they are overwritten.
			this.screenWidth = 170;
			this.screenHeight = 200;
			try {
				Canvas current = (Canvas) FindMe.getInstance().getDisplay().getCurrent();
				// Ten pixels are taken off the width before it is sent.
				this.screenWidth = current.getWidth() - 10;
				this.screenHeight = current.getHeight();
			} catch (Exception e) {
				e.printStackTrace();
			}
			out.writeInt(this.screenWidth);
			out.writeInt(this.screenHeight);
			// A null location throws before this line, so requestData keeps its previous value.
			this.requestData = bytes.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setEnabled(boolean enabled) {
	}

	public final int getType() {
		return this.requestId;
	}

	public final byte[] toBytes() {
		return this.requestData;
	}

	public final String getName() {
		return "cannot synchronize location";
	}

	public final String getLabel() {
		// Gives a label only once a current place is set and at least one near place has been stored.
		if (FindMe.getInstance().getClient().getCurrentPlace() != null && FindMe.getInstance().nearPlaces != null && FindMe.getInstance().nearPlaces.size() > 0) {
			return "Choose from nearby places";
		}
		return null;
	}
}
