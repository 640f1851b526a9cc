/*
 * Builds and shows the profile editing form. Each stored profile value is loaded into a text field
 * whose text is the profile key it came from. When nothing is stored, a field starts empty, except
 * the GPS field, which starts as internal. Gender becomes a two-option selection list. The form
 * carries the register command, returns to the main list and reports its commands to the FindMe
 * instance. A storage failure while reading values exits the MIDlet, and so does onEnter.
 */
package unnamed;

import findMe.FindMe;

import javax.microedition.lcdui.TextField;

public final class EditProfileAction implements Action {

	public void onEnter() {
		FindMe.getInstance().exitMIDlet();
	}

	public void execute() {

		FormScreen profileScreen = new FormScreen();

		profileScreen.logo = FindMe.getInstance().logoProfile;

		// get_register supplies a command that appears on the form next to FormScreen's own select
		// command.
		profileScreen.addCommand(FindMe.getInstance().get_register());
		profileScreen.parentScreen = FindMe.getInstance().mainList;
		profileScreen.setCommandListener(FindMe.getInstance());

		try {

			ScreenItem nickNameField = new TextInputElement(TextField.ANY);
			nickNameField.setTitle("my nickname");
			byte[] val = DataStore.readProfileValue("nickname");
			((TextInputElement) nickNameField).setValue(val == null ? "" : new String(val));
			// Each item's text is set to the same key that was just read, here nickname.
			nickNameField.text = "nickname";
			profileScreen.addItem(nickNameField);

			ScreenItem nameField = new TextInputElement(TextField.ANY);
			nameField.setTitle("my name");
			val = DataStore.readProfileValue("name");
			((TextInputElement) nameField).setValue(val == null ? "" : new String(val));
			nameField.text = "name";
			profileScreen.addItem(nameField);

			ScreenItem surnameField = new TextInputElement(TextField.ANY);
			surnameField.setTitle("my surname");
			val = DataStore.readProfileValue("surname");
			((TextInputElement) surnameField).setValue(val == null ? "" : new String(val));
			surnameField.text = "surname";
			profileScreen.addItem(surnameField);

			ScreenItem phoneField = new TextInputElement(TextField.PHONENUMBER);
			phoneField.setTitle("my phone number");
			val = DataStore.readProfileValue("phoneNumber");
			((TextInputElement) phoneField).setValue(val == null ? "" : new String(val));
			phoneField.text = "phoneNumber";
			profileScreen.addItem(phoneField);

			ScreenItem emailField = new TextInputElement(TextField.EMAILADDR);
			emailField.setTitle("my email");
			val = DataStore.readProfileValue("email");
			((TextInputElement) emailField).setValue(val == null ? "" : new String(val));
			emailField.text = "email";
			profileScreen.addItem(emailField);

			// This field is prefilled with the stored password, and TextField.PASSWORD masks what
			// it shows.
			ScreenItem passwordField = new TextInputElement(TextField.PASSWORD);
			passwordField.setTitle("my password");
			val = DataStore.readProfileValue("password");
			((TextInputElement) passwordField).setValue(val == null ? "" : new String(val));
			passwordField.text = "password";
			profileScreen.addItem(passwordField);

			ScreenItem gpsField = new TextInputElement(TextField.ANY);
			gpsField.setTitle("my GPS: internal, off or the receiver's URL");
			val = DataStore.readProfileValue("gpsMethod");
			((TextInputElement) gpsField).setValue(val == null ? "internal" : new String(val));
			gpsField.text = "gpsMethod";
			profileScreen.addItem(gpsField);

			SelectionList list = new SelectionList(1);
			list.heading = "my gender";
			list.text = "gender";

			val = DataStore.readProfileValue("gender");
			// With no stored gender, neither option below is marked.
			String gender = "";
			if (val != null) {
				gender = new String(val);
			}

			ChoiceOption M = new ChoiceOption();
			M.setLabel("M");
			// marked controls the X drawn in ChoiceOption.paint; checked is left false here.
			M.marked = "M".equals(gender);

			list.addItem(M);

			ChoiceOption F = new ChoiceOption();
			F.setLabel("F");
			F.marked = "F".equals(gender);

			list.addItem(F);

			profileScreen.addItem(list);

			// The form is shown only after every value has loaded; a StorageException skips this
			// step and exits instead.
			FindMe.getInstance().getDisplay().setCurrent(profileScreen);

		} catch (StorageException ex) {
			FindMe.getInstance().exitMIDlet();
		}
	}
}
