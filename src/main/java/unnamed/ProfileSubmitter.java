/*
 * Reads the fields of a profile form and writes each one to the DataStore under its item text.
 * Text fields are length-checked as they are read, and the names of short fields are collected. If
 * every field passes, the "initial profile" registration sync runs on a SyncCanvas that returns to
 * the form. Otherwise a popup lists the failing fields. Storage, cast and I/O failures are
 * reported as a generic "could not be saved" popup.
 */
package unnamed;

import components.PopupElement;

import findMe.FindMe;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ProfileSubmitter implements BackgroundTask {

    private FormScreen source;
    /**
     * Space-prefixed list of failing field names, for example " name email"; while it is
     * non-empty, isReady returns false.
     */
    private String invalidFields;

    public ProfileSubmitter(FormScreen source) {
        this.invalidFields = "";
        this.source = source;
    }

    public final void send() {
        try {
            if (this.source == null) {
                return;
            }
            Vector items = this.source.items;
            for (int i = 0; i < items.size(); i++) {
                String name;
                byte[] value;
                if (items.elementAt(i) instanceof TextInputElement) {
                    TextInputElement elem = (TextInputElement)items.elementAt(i);
                    ScreenItem item = elem;
                    if (item.text.equals("name") && ((String)elem.getValue()).length() < 3) {
                        this.invalidFields = new StringBuffer().append(this.invalidFields).append(" name").toString();
                    } else if (item.text.equals("surname") && ((String)elem.getValue()).length() < 3) {
                        this.invalidFields = new StringBuffer().append(this.invalidFields).append(" surname").toString();
                    } else if (item.text.equals("email") && ((String)elem.getValue()).length() < 6) {
                        this.invalidFields = new StringBuffer().append(this.invalidFields).append(" email").toString();
                    } else if (item.text.equals("password") && ((String)elem.getValue()).length() < 3) {
                        this.invalidFields = new StringBuffer().append(this.invalidFields).append(" password").toString();
                    } else if (item.text.equals("phoneNumber") && ((String)elem.getValue()).length() < 6) {
                        this.invalidFields = new StringBuffer().append(this.invalidFields).append(" phone").toString();
                    }
                    // A value is stored even when it fails its check.
                    name = item.text;
                    value = ((String)elem.getValue()).getBytes();
                } else if (items.elementAt(i) instanceof CameraPreviewItem) {
                    CameraPreviewItem elem = (CameraPreviewItem)items.elementAt(i);
                    ScreenItem item = elem;
                    Image image = elem.image;
                    if (image.getWidth() == 60 && image.getHeight() == 60) {
                        // only a 60x60 picture is stored, as its raw ARGB pixels
                        int[] rgb = new int[3600];
                        image.getRGB(rgb, 0, 60, 0, 0, 60, 60);
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
                        for (int i2 = 0; i2 < rgb.length; i2++) {
                            outputStream.writeInt(rgb[i2]);
                        }
                        byteArrayOutputStream.close();
                        outputStream.close();
                        name = item.text;
                        value = byteArrayOutputStream.toByteArray();
                    } else {
                        continue;
                    }
                } else if (items.elementAt(i) instanceof SelectionList) {
                    SelectionList selElem = (SelectionList)items.elementAt(i);
                    ScreenItem item = selElem;
                    Vector optionsVector = selElem.items;
                    boolean found = false;
                    for (int c = 0; c < optionsVector.size(); c++) {
                        ChoiceOption option = (ChoiceOption)optionsVector.elementAt(c);
                        if (option.marked) {
                            // A marked option is written at once. The found flag then sends
                            // control to the continue below, so the shared write after the
                            // branches does not run a second time.
                            DataStore.writeProfileValue(item.text, option.label.getBytes());
                            found = true;
                            break;
                        }
                    }
                    // with nothing marked, the first option is stored
                    if (!found && optionsVector != null && optionsVector.size() > 0) {
                        ChoiceOption option = (ChoiceOption)optionsVector.elementAt(0);
                        name = item.text;
                        value = option.label.getBytes();
                    } else {
                        // This continue is also reached when the option list is empty, in which
                        // case nothing is stored for that item.
                        continue;
                    }
                } else {
                    continue;
                }
                DataStore.writeProfileValue(name, value);
            }
            if (this.invalidFields.length() <= 0) {
                // The ClassCastException handler covers a registry entry that is not a
                // RegistrationSync. The sync canvas shows the last animatedStart frame and returns
                // to this form once it is done.
                RegistrationSync task = (RegistrationSync)DataSourceRegistry.forName("initial profile");
                task.nextScreen = this.source;
                Vector tasks = new Vector();
                tasks.addElement(task);
                FindMe.getInstance().getDisplay().setCurrent(new SyncCanvas(FindMe.getInstance().animatedStart[FindMe.getInstance().animatedStart.length - 1], "starting synchronization", tasks));
                return;
            }
            FindMe.getInstance().eventOccured(new PopupElement(new StringBuffer().append("there were problems with the following fields: ").append(this.invalidFields).toString(), false));
        } catch (StorageException e) {
            FindMe.getInstance().eventOccured(new PopupElement("the profile could not be saved", false));
        } catch (ClassCastException e) {
            FindMe.getInstance().eventOccured(new PopupElement("the profile could not be saved", false));
        } catch (IOException e) {
            FindMe.getInstance().eventOccured(new PopupElement("the profile could not be saved", false));
        }
    }

    public final boolean isReady() {
        if (this.invalidFields.length() > 0) {
            return false;
        }
        return true;
    }
}
