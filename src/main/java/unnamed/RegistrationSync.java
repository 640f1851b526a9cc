/*
 * Registers the stored user profile with a server. reset writes the profile into request bytes
 * held for toBytes; load then checks the reply and, on any failure, raises SyncException with a
 * user-facing message that getName returns. Request, reply and getType all use one code: the
 * constructor's, or 20 when alternateRequest is set. setEnabled marks the stored profile version
 * and then shows nextScreen, or exits the application when none is set.
 */
package unnamed;

import findMe.FindMe;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RegistrationSync
        implements SyncTask {
    public boolean alternateRequest = false;
    private int expectedCode;
    private byte[] data;
    /**
     * Null until a failure; getName then returns it instead of the default text.
     */
    private String errorMessage;
    public FormScreen nextScreen;

    public RegistrationSync(int expectedCode) {
        this.expectedCode = expectedCode;
    }

    public final void load(InputStream is) throws SyncException {
        DataInputStream dis = new DataInputStream(is);

        try {
            int code = dis.readInt();
            int answerCode;
            // Reply layout: code, answer, and for code 20 also the id and sync password as longs.
            // With a code equal to the constructor's only the answer is checked.
            if (code == this.expectedCode) {
                System.out.println("here");
                answerCode = dis.readInt();
                if (answerCode != 1) {
                    // Answer 1 is success, 5 means the email is taken, and any other value is a
                    // generic error.
                    if (answerCode == 5) {
                        this.errorMessage = "this email address is already registered with exampleco";
                        throw new SyncException("email used");
                    }

                    this.errorMessage = "problems connecting to the exampleco server, please try again later";
                    throw new SyncException("internal error");
                }
            } else {
                // A code that is neither the constructor's nor 20 is an error.
                if (code != 20) {
                    this.errorMessage = "problems connecting to the exampleco server, please try again later";
                    throw new SyncException("internal error");
                }

                answerCode = dis.readInt();
                if (answerCode != 1) {
                    if (answerCode == 5) {
                        this.errorMessage = "this email address was already registered with exampleco";
                        throw new SyncException("email used");
                    }

                    this.errorMessage = "problems connecting to the exampleco server, please try again later";
                    throw new SyncException("internal error");
                }

                long id = dis.readLong();
                long syncPw = dis.readLong();
                System.out.println("id: " + id);

                try {
                    // Both are stored as decimal text, e.g. id 42 as the bytes of "42"; a storage
                    // failure is reported as a generic error.
                    DataStore.writeProfileValue("id", new String("" + id).getBytes());
                    DataStore.writeProfileValue("syncPass", new String("" + syncPw).getBytes());
                } catch (StorageException e) {
                    this.errorMessage = "problems connecting to the exampleco server, please try again later";
                    throw new SyncException("internal error");
                }
            }

            dis.close();
        } catch (IOException e) {
            // Read failures, including a reply cut short, become the generic error.
            this.errorMessage = "problems connecting to the exampleco server, please try again later";
            throw new SyncException("internal error");
        }
    }

    public final void reset() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(1);
            // Request header: 1, then the request code. getType must report the code the same
            // way.
            dos.writeInt(!this.alternateRequest ? this.expectedCode : 20);
            // Each profile value is written as modified UTF-8 in a fixed order; a missing gender
            // is sent as "F".
            dos.writeUTF(new String(DataStore.readProfileValue("nickname")));
            dos.writeUTF(new String(DataStore.readProfileValue("name")));
            dos.writeUTF(new String(DataStore.readProfileValue("surname")));
            dos.writeUTF(new String(DataStore.readProfileValue("phoneNumber")));
            dos.writeUTF(new String(DataStore.readProfileValue("email")));
            dos.writeUTF(new String(DataStore.readProfileValue("password")));
            dos.writeUTF(DataStore.readProfileValue("gender") != null ? new String(DataStore.readProfileValue("gender")) : "F");
            // The stored version is set to "0" each time the request is built; setEnabled later
            // sets it to "xy".
            DataStore.writeProfileValue("version", new String("" + 0).getBytes());
            // An int 0 and the application's PROMOTION value close the request.
            dos.writeInt(0);
            dos.writeLong(FindMe.getInstance().PROMOTION);
            dos.close();
            bos.close();
            this.data = bos.toByteArray();
        } catch (Exception e) {
            // Build failures are printed, and data keeps its earlier value, null before the first
            // successful reset.
            e.printStackTrace();
        }

    }

    public final int getType() {
        return !this.alternateRequest ? this.expectedCode : 20;
    }

    public final byte[] toBytes() {
        return this.data;
    }

    /**
     * The argument is ignored; a storage failure is printed and navigation still happens.
     */
    public final void setEnabled(boolean enabled) {
        try {
            DataStore.writeProfileValue("version", new String("xy").getBytes());
        } catch (StorageException e) {
            e.printStackTrace();
        }

        if (this.nextScreen != null) {
            FindMe.getInstance().getDisplay().setCurrent(this.nextScreen);
        } else {
            FindMe.getInstance().exitMIDlet();
        }

    }

    public final String getName() {
        return this.errorMessage != null ? this.errorMessage : "cannot synchronize initial profile";
    }

    public final String getLabel() {
        return null;
    }
}
