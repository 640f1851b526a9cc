/*
 * Saves the form's inputs as profile values and then, if every text field passed its length check,
 * starts the "initial profile" registration sync on a new sync screen that returns to this form
 * afterwards. Text fields are stored under their text key, and a 60 by 60 camera image as packed
 * pixel ints. A selection list is stored as its marked option's label, or its first option's label
 * when none is marked. Failed checks give a popup that lists the fields, while storage, cast or
 * stream failures give a save error popup.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ProfileSaver implements BackgroundTask {
	/**
	 * Space-separated names of fields that failed validation in send; isReady is false while it is
	 * not empty.
	 */
	private String invalidFields = "";

	private FormScreen callback;
	
	public ProfileSaver(FormScreen callback) {
		this.callback = callback;
	}
	
	public final void send() {
		try {
			// With no form there is nothing to read, so no popup is shown and isReady stays true.
			if (callback == null) {
				return;
			}

			Vector items = callback.items;
			for (int i=0; i<items.size(); i++) {
				byte[] data = null;
				String key = "";
				if (items.elementAt(i) instanceof TextInputElement) {
					TextInputElement textBox = (TextInputElement)items.elementAt(i);
	
					// Minimum lengths are 3 characters for name, surname and password and 6 for
					// email and phone. A short value is still written below, and only the later
					// sync is held back.
					if (textBox.text.equals("name") && ((String)textBox.getValue()).length() < 3) {
						invalidFields += " name";
					} else if (textBox.text.equals("surname") 
												&& ((String)textBox.getValue()).length() < 3) {
						invalidFields += " surname";
					} else if (textBox.text.equals("email") 
												&& ((String)textBox.getValue()).length() < 6) {
						invalidFields += " email";
					} else if (textBox.text.equals("password") 
												&& ((String)textBox.getValue()).length() < 3) {
						invalidFields += " password";
					} else if (textBox.text.equals("phoneNumber") 
												&& ((String)textBox.getValue()).length() < 6) {
						invalidFields += " phone";
					}

					data = ((String)textBox.getValue()).getBytes();
					key = textBox.text;
				} else if (items.elementAt(i) instanceof CameraPreviewItem) {
					CameraPreviewItem imageItem = 
							(CameraPreviewItem)items.elementAt(i);
					Image image = imageItem.image;
					if (image != null && image.getWidth() == 60
                                                && image.getHeight() == 60) {
                                                // Only images of exactly 60 by 60 are stored. The
                                                // pixels are written row by row as 4-byte ARGB ints,
                                                // so the value is 60*60*4 = 14400 bytes.
                                                int[] value = new int[60*60];
						image.getRGB(value, 0, 60, 0, 0, 60, 60);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream daos = new DataOutputStream(baos);
						for (int j=0; j<value.length; j++) {
							daos.writeInt(value[j]);
						}
						// DataOutputStream does not buffer, so every int is already in baos, and
						// closing a ByteArrayOutputStream keeps its contents readable for
						// toByteArray.
						baos.close();
						daos.close();
						data = baos.toByteArray();
						key = imageItem.text;
					} else {
						continue;
					}
				} else if (items.elementAt(i) instanceof SelectionList) {
					SelectionList selectionList = (SelectionList)items.elementAt(i);
					Vector options = selectionList.items;
					boolean used = false;
					for (int j=0; j<options.size(); j++) {
						ChoiceOption option = (ChoiceOption)options.elementAt(j);
						if (option.marked) {
							// The marked option is written here directly, and used makes the item
							// skip the shared write at the end of the loop.
							DataStore.writeProfileValue(selectionList.text, option.label.getBytes());
							used = true;
							break;
						}
					}

					// Without a marked option the first one is stored.
					if (used || options == null || options.size() <= 0) {
						continue;
					}
					// Reached only when no option is marked and at least one exists; for example,
					// a list "a", "b" with nothing marked stores "a".
					ChoiceOption option = (ChoiceOption)options.elementAt(0);
					key = selectionList.text;
					data = option.label.getBytes();
				} else {
					continue;
				}

				// Each branch that reaches this write has set both key and data, and items with
				// nothing to store took continue.
				DataStore.writeProfileValue(key, data);
			}

			if (invalidFields.length() <= 0) {
				RegistrationSync task = 
					(RegistrationSync)DataSourceRegistry.forName("initial profile");
				// Both fields are set before the task goes onto the sync canvas, so the
				// registration runs in its alternate mode and then shows this form.
				task.alternateRequest = true;
				task.nextScreen = callback;
				Vector tasks = new Vector();
				tasks.addElement(task);
				SyncCanvas canvas = new SyncCanvas(FindMe.getInstance().animatedStart
												[FindMe.getInstance().animatedStart.length - 1],
											"starting synchronization", tasks);
				FindMe.getInstance().getDisplay().setCurrent(canvas);
			} else {
				FindMe.getInstance().eventOccured(new PopupElement(
								"there were problems with the following fields: "+invalidFields, false));
			}
		} catch (StorageException e) {
			FindMe.getInstance().eventOccured(new PopupElement("the profile could not be saved", false));
		} catch (ClassCastException e) {
			FindMe.getInstance().eventOccured(new PopupElement("the profile could not be saved", false));
		} catch (IOException e) {
			FindMe.getInstance().eventOccured(new PopupElement("the profile could not be saved", false));
		}
	}

	public final boolean isReady() {
		if (invalidFields.length() > 0) {
			return false;
		}
		return true;
	}
}
