/*
 * Posts a text message, with an optional camera picture, to a uBlog as a SyncTask. reset must run
 * before toBytes, because it encodes the request into payload, which stays null until then. The
 * request goes to the place's blog when placeId is positive and to blogId otherwise. load reads
 * the reply's id and status int and shows a popup with the result.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class UBlogPost implements SyncTask {
	private int blogId; 

	public CameraPreviewItem image;
	public TextInputElement content;
	public long placeId;

	private byte[] payload;

	public UBlogPost (int blogId) {
		this.blogId = blogId;
	}

	public final String getName() {
		return "error posting to your uBlog";
	}

	public final String getLabel() {
		return null;
	}

	public final void setEnabled(boolean flag) {
	}

	/* (non-Javadoc)
	 * @see unnamed.SyncTask#load(java.io.InputStream)
	 */
	public final void load(InputStream in) {
	   try {
   		DataInputStream input = new DataInputStream(in);
   		int id = input.readInt();
   		// The reply starts with the id the post went to; a status of 1 means the post succeeded.
   		if (id == blogId && input.readInt() == 1) {
   			FindMe.getInstance().eventOccured(new PopupElement("successfully posted to your uBlog!", false));
   		} else if (id == 21 && input.readInt() == 1) {
   			FindMe.getInstance().eventOccured(new PopupElement("successfully posted to uBlog of this place!", false));
   		} else {
   			FindMe.getInstance().eventOccured(new PopupElement("error posting to your uBlog", false));
   		}//end if
   		input.close();
	   } catch (IOException e) {
	   }
	}

	/* (non-Javadoc)
	 * @see unnamed.SyncTask#reset()
	 */
	public final void reset() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(out);

			output.writeInt(1);
			
			// A positive placeId selects the place's blog, so marker 21 and the 8-byte id are
			// written instead of blogId.
			if (placeId > 0) {
				// post uBlog message for this place's uBlog
				output.writeInt(21);
				output.writeLong(placeId);
			} else {
				// post for yours uBlog
				output.writeInt(blogId);
			}//end if

			// With a null value, nothing follows the target id: no text and no image flag.
			if (content.getValue() != null) {
				output.writeUTF((String) content.getValue());
				if (image != null && image.image != null) {
					output.writeBoolean(true);
					Image image2 = image.image;

					// image size:
					output.writeInt(image2.getWidth());
					output.writeInt(image2.getHeight());

					// array:
					int[] data = new int[image2.getWidth() * image2.getHeight()];
					// The pixel count is width times height; a 120x90 picture gives 10800 ints,
					// 43200 bytes.
					output.writeInt(data.length);
					image2.getRGB(data, 0, image2.getWidth(), 0, 0, image2.getWidth(), image2.getHeight());
					for (int i=0; i<data.length; i++) {
						output.writeInt(data[i]);
					}//end for
				} else {
					output.writeBoolean(false);
				}
			}

			output.close();
			out.close();
			// If writing throws, payload keeps its previous value.
			this.payload = out.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

   public final int getType() {
      return blogId;
   }

   public final byte[] toBytes() {
      return payload;
   }
}
