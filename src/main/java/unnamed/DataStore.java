package unnamed;

import findMe.FindMe;
import findMe.Friend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * DataStore handles all access to the record stores
 *
 */
public final class DataStore {

    // Represents current preference for images storage
    private static boolean useImages;

    /**
     * Loads the imaging settings from profile
     */
    public static void loadImageSetting() {
        // Sets useImages from the "storeImages" profile entry: a missing entry gives true, the
        // exact bytes of "false" give false, and any other value gives true. If the profile cannot
        // be read, the flag keeps its current value, which is false before the first successful
        // load because that is a static boolean's default.
        byte[] b;
        try {
            if ((b = readProfileValue("storeImages")) == null) {
                useImages = true;
            }
            else {
                // The bytes are decoded with the platform's default encoding, which matches the
                // "false".getBytes() call that switchToNoImageMode uses to write them. With this
                // check, "FALSE" or "no" would still turn images on.
                if (new String(b).equals("false")) {
                    useImages = false;
                }
                else {

                    useImages = true;
                }
            }
        } catch (StorageException e) {
            // The failure is only printed, so callers cannot tell a failed load from a stored
            // default.
            e.printStackTrace();
        }
    }

    /**
     * Closes recordStore
     * @param store RecordStore to be colsed
     */
    private static void closeStore(RecordStore store) {
        // Closes a store without throwing. It ignores null and swallows a RecordStoreException, so
        // the error-path callers can close stores and still throw their own StorageException.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (javax.microedition.rms.RecordStoreException rex) {

        }
    }

    /**
     * Finds a value from a profile
     * @param label name of the value
     * @return value of the value
     * @throws StorageException
     */
    public static byte[] readProfileValue(String label) throws StorageException {
        // Each profile record holds a UTF name, an int length and that many value bytes. The scan
        // returns the bytes of the first record whose name equals label, or null when no record
        // matches, including on a fresh, empty store.
        RecordStore store = null;
        RecordEnumeration profileRE = null;
        byte[] profileval = null;
        try {
            // Passing true creates the "profile" store on first use, so a device that has never
            // saved a setting reads null instead of failing.
            store = RecordStore.openRecordStore("profile", true);
            profileRE = store.enumerateRecords(null, null, false);
            ByteArrayInputStream bain = null;
            DataInputStream din = null;

            // With a null comparator the enumeration order is left to the platform.
            // writeProfileValue deletes the first matching record before adding the new one, so
            // that each label keeps a single record.
            while (profileRE.hasNextElement()) {
                bain = new ByteArrayInputStream(profileRE.nextRecord());
                din = new DataInputStream(bain);

                final String name = din.readUTF();
                if (name.equals(label)) { // found
                    // readFully needs exactly len bytes. If the record is shorter, it raises an
                    // EOFException, which is reported as a StorageException by the IOException
                    // handler.
                    final int len = din.readInt();
                    profileval = new byte[len];
                    din.readFully(profileval);
                    break;
                }
            }

            // close all streams
            if (bain != null) {
                // Only the streams of the last record visited are closed here. These are in-memory
                // streams, so nothing else stays open.
                bain.close();
            }
            if (din != null) {
                din.close();
            }

            if (profileRE != null) {
                profileRE.destroy();
            }

            if (store != null) {
                store.closeRecordStore();
            }
            return profileval;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access profile data");
        } catch (IOException e) {
            throw new StorageException("could not access profile data");
        }
    }

    /**
     * Saves a value to storage
     * @param label name of the value
     * @param value value of the value
     * @throws StorageException
     */
    public static void writeProfileValue(String label, byte[] value) throws StorageException {
        // Replaces a profile value in two steps: it deletes the first record carrying label and
        // then appends a fresh record. As a result, the record id of a setting changes on every
        // write, and the new record sits wherever the enumeration puts it.
        try {
            RecordStore store = null;
            RecordEnumeration profileRE = null;
            store = RecordStore.openRecordStore("profile", true);
            profileRE = store.enumerateRecords(null, null, false);
            ByteArrayInputStream bain = null;
            DataInputStream din = null;

            while (profileRE.hasNextElement()) {
                // The record is fetched by id, not through nextRecord, because the same id is
                // needed to delete it.
                final int nextId = profileRE.nextRecordId();
                bain = new ByteArrayInputStream(store.getRecord(nextId));
                din = new DataInputStream(bain);

                final String name = din.readUTF();
                if (name.equals(label)) { // found
                    // The loop breaks right after the delete, so the enumeration is not advanced
                    // past a record that no longer exists.
                    store.deleteRecord(nextId);
                    break;
                }
            }

            // close all streams
            if (bain != null) {
                bain.close();
            }
            if (din != null) {
                din.close();
            }

            // create new record
            ByteArrayOutputStream bout = null;
            DataOutputStream dout = null;

            bout = new ByteArrayOutputStream();
            dout = new DataOutputStream(bout);

            // This is the same layout readProfileValue expects. For label "storeImages" and value
            // "false", it is a 13-byte UTF string (2-byte length plus 11 chars), a 4-byte length
            // of 5 and the 5 value bytes, for 22 bytes in total. value must be non-null because
            // its length is written.
            dout.writeUTF(label);
            dout.writeInt(value.length);
            dout.write(value);

            dout.close();
            bout.close();

            byte[] record  = bout.toByteArray();
            // The store is closed only after the add succeeds. An IOException here leaves without
            // a StorageException.
            store.addRecord(record, 0, record.length);

            if (store != null) {
                store.closeRecordStore();
            }


        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access profile data");
        } catch (IOException e) {
        }
    }

    /**
     * Determines if a given id belongs to a friend that is currently in the confirmed friends list
     * @param createdAt id of a friend
     * @return <code>true</code> if the friend exists in the guaranteed friends list, </code>false<code> otherwise
     * @throws StorageException
     */
    private static boolean hasFriend(long createdAt) throws StorageException {
        // Answers whether a friends record with this createdAt exists by reading only the leading
        // long of each record and stopping at the first match. The finally block runs on both
        // success and failure. If closing fails, its if1 exception replaces any exception already
        // leaving the try.
        RecordStore store = null;
        RecordEnumeration re = null;
        boolean has = false;
        try {
            store = RecordStore.openRecordStore("friends", true);
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);

                // The first field of every friends record is createdAt, as written by saveFriend,
                // so it can be compared without decoding the rest.
                final long ca = dis.readLong();
                if (ca == createdAt) {
                    has = true;
                    break;
                }
            }

        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("if1: could not access friends data");
        } catch (IOException e) {
            throw new StorageException("if2: could not access friends data");
        } finally {
            // close all streams, also when a short record ends the scan
            try {
                if (re != null) {
                    re.destroy();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (javax.microedition.rms.RecordStoreException e) {
                throw new StorageException("if1: could not access friends data");
            }
        }
        return has;
    }

    /**
     * Loads a detailed information of a friend
     * @param createdAt id of a friend
     * @return returns an instance of Friend that represents the details of the requested friend, <code>null</code> if the friend does not exist
     * @throws StorageException
     */
    public static Friend loadFriend(long createdAt) throws StorageException {
        // Finds the friend in the friends store by createdAt, then reads its details record from
        // friendsDetails, using sortIndex as the record id. It returns null without opening
        // friendsDetails when no friends record matches. When several records share the createdAt,
        // the first one met in the enumeration wins.
        RecordStore store = null;
        RecordEnumeration re = null;
        RecordStore fds = null;
        Friend f = null;
        try {
            store = RecordStore.openRecordStore("friends", true);
            re = store.enumerateRecords(null, null, false);

            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            // enumerate
            while (re.hasNextElement()) {
                bais = new ByteArrayInputStream(re.nextRecord());
                dis = new DataInputStream(bais);

                final long ca = dis.readLong();
                // Records of other friends are skipped after reading only their leading long.
                if (ca != createdAt) {
                    continue;
                }
                f = new Friend();
                f.createdAt = ca;
                f.bluetoothAddress = dis.readUTF();
                f.nickname = dis.readUTF();
                f.name = dis.readUTF();
                f.surname = dis.readUTF();
                f.visible = dis.readBoolean();
                f.version = dis.readInt();
                f.updatedAt = dis.readLong();
                // sortIndex receives the id of the details record that saveFriend obtained from
                // addRecord, not a display position.
                f.sortIndex = dis.readInt();
                break;
            }
            // close all streams
            if (bais != null) {
                bais.close();
            }
            if (dis != null) {
                dis.close();
            }

            // get details record
            if (f != null) {
                // The details store is opened only for a found friend, and the finally block
                // closes it with the others.
                fds = RecordStore.openRecordStore("friendsDetails", true);
                // A sortIndex that names no existing record makes getRecord throw an
                // InvalidRecordIDException, which is a RecordStoreException and so surfaces as
                // gf1.
                ByteArrayInputStream fdbais = new ByteArrayInputStream(fds.getRecord(f.sortIndex));
                DataInputStream fddis = new DataInputStream(fdbais);

                f.phoneNumber = fddis.readUTF();

                if(useImages) {
                    // The image block is an int byte count followed by that many bytes, which hold
                    // an int width, an int height and then one ARGB int per pixel. Any exception
                    // inside, such as an EOFException from a short block, is swallowed and leaves
                    // photo and pictureBytes unset. If some block bytes were already consumed, the
                    // field reads below continue from the point where reading stopped.
                    try {
                        // we have to try to read an image
                        int amount = fddis.readInt();
                        byte[] b = new byte[amount];
                        fddis.readFully(b);

                        ByteArrayInputStream bais_image = new ByteArrayInputStream(b);
                        DataInputStream dis_image = new DataInputStream(bais_image);

                        int w = dis_image.readInt();
                        int h = dis_image.readInt();
                        // The pixel count comes from the byte count, not from w times h. For a 2x2
                        // image, the block is 8 header bytes plus 16 pixel bytes, so amount is 24
                        // and (24-8)/4 gives 4 ints. An amount of 0 already fails when the width
                        // is read.
                        int[] rgb = new int[(amount-8)/4];
                        for (int j = 0; j < rgb.length; j++) {
                            rgb[j] = dis_image.readInt();
                        }
                        // Passing true for processAlpha keeps each pixel's alpha byte instead of
                        // treating the image as opaque.
                        Image img = Image.createRGBImage(rgb, w, h, true);

                        // The raw block is kept in pictureBytes so that saveFriend can write it
                        // back unchanged when the friend is saved again.
                        f.photo = img;
                        f.pictureBytes = b;

                        // close streams
                        dis_image.close();
                        bais_image.close();
                    } catch (Exception e) {}
                } else {
                    // Without images, the details record has no image block, so the shared default
                    // picture from the FindMe instance is shown instead.
                    f.photo = FindMe.getInstance().defaultProfileImage;
                }

                // Only a NullPointerException is absorbed here. A record that ends early throws an
                // EOFException, which is an IOException, so it escapes to the outer handler and
                // becomes gf2.
                try {
                    f.age = fddis.readInt();
                    f.email  = fddis.readUTF();
                    f.gender = fddis.readUTF();
                    f.employment = fddis.readUTF();
                    f.school = fddis.readUTF();
                    f.homepage = fddis.readUTF();
                    f.statusText = fddis.readUTF();
                    f.industryId = fddis.readInt();
                } catch (NullPointerException npe) {
                }
                // These in-memory streams are closed only on the success path. The stores and the
                // enumeration are released in the finally block either way.
                fdbais.close();
                fddis.close();
            }

        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("gf1: could not access friends data");
        } catch (IOException e) {
            throw new StorageException("gf2: could not access friends data");
        } finally {
            // close all stores, also when a bad details id or a short record ends the read
            try {
                if (re != null) {
                    re.destroy();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
                if (fds != null) {
                    fds.closeRecordStore();
                }
            } catch (javax.microedition.rms.RecordStoreException e) {
                throw new StorageException("gf1: could not access friends data");
            }
        }
        return f;
    }

    /**
     * Stores friend in storage
     * @param f friend to be saved
     * @throws StorageException
     */
    public static void saveFriend(Friend f) throws StorageException {
        // we need to check if we already have that friend
        try {
            // saveFriend never overwrites an existing friend: a known createdAt returns at once,
            // so changes must go through updateFriend, which deletes the old records first. If the
            // existence check itself fails, its exception is dropped and the save goes ahead.
            if (hasFriend(f.createdAt)) {
                return; // we have that friend!
            }
        } catch (StorageException e) {}

        // remove friend from removedfriends list in case it is saved there
        deleteRemovedFriend(f.createdAt);

        // The details record is written before the friends record because addRecord returns the
        // details id, and that id is stored as the last field of the friends record.
        RecordStore store = null;
        RecordStore fds = null;
        try {
            ByteArrayOutputStream details_bout = new ByteArrayOutputStream();
            DataOutputStream details_dout = new DataOutputStream(details_bout);

            // Both stores stay open until both records are added and are closed together below.
            store = RecordStore.openRecordStore("friends", true);
            fds = RecordStore.openRecordStore("friendsDetails", true);

            // The details layout is phoneNumber, then the image block only when useImages is set, then
            // age, email, gender, employment, school, homepage, statusText and industryId.
            // loadFriend and loadFriendDetails read the same order under the same flag, so a
            // record can only be read under the setting it was written with.
            details_dout.writeUTF(f.getPhoneNumber());

            // check if pictureBytes should be written
            if (useImages) {
                // The picture bytes are written exactly as given, after their length. loadFriend
                // later parses them as width, height and ARGB pixels, so they must already have
                // that shape.
                details_dout.writeInt(f.getPictureBytes().length);
                details_dout.write(f.getPictureBytes());
            }

            // age is written right after the image block, or right after phoneNumber without
            // images. This is why the readers' offsets depend on useImages.
            details_dout.writeInt(f.age);
            // writeUTF throws NullPointerException on a null string, so these fields and the ones
            // below must be non-null. Only bluetoothAddress has a fallback.
            details_dout.writeUTF(f.email);
            details_dout.writeUTF(f.gender);
            details_dout.writeUTF(f.employment);
            details_dout.writeUTF(f.school);
            details_dout.writeUTF(f.homepage);
            details_dout.writeUTF(f.getStatusText());
            details_dout.writeInt(f.industryId);

            details_dout.close();
            details_bout.close();

            byte[] details_record  = details_bout.toByteArray();
            // In a new details store, the first record gets id 1, because MIDP record ids start at
            // 1. loadFriendDetails relies on this and treats a sortIndex below 1 as having no
            // details.
            int fds_index = fds.addRecord(details_record, 0, details_record.length);

            // create new record int db
            ByteArrayOutputStream bout = null;
            DataOutputStream dout = null;

            bout = new ByteArrayOutputStream();
            dout = new DataOutputStream(bout);

            // The friends layout is createdAt, bluetoothAddress, nickname, name, surname,
            // visible, version, updatedAt, then the details record id. updateFriend and removeFriend
            // skip four strings, a boolean, an int and a long to reach the id, so the order and
            // types here must match them. loadFriend and loadFriends read this second string into
            // bluetoothAddress.
            dout.writeLong(f.createdAt);

            // write the Bluetooth address. NullpointerException prevention
            String address = "";
            if (f.bluetoothAddress != null) {
                address = f.bluetoothAddress;
            }
            dout.writeUTF(address);

            dout.writeUTF(f.nickname);
            dout.writeUTF(f.name);
            dout.writeUTF(f.surname);
            dout.writeBoolean(f.visible);
            dout.writeInt(f.version);
            dout.writeLong(f.updatedAt);
            // This is the details record id that loadFriend and loadFriends read back into
            // sortIndex. saveFriend does not write it into f.sortIndex itself.
            dout.writeInt(fds_index);

            dout.close();
            bout.close();

            byte[] record  = bout.toByteArray();
            store.addRecord(record, 0, record.length);

            // On success, both stores are closed here. The catch blocks below use closeStore so
            // that a failed close does not hide the original error.
            fds.closeRecordStore();
            store.closeRecordStore();

        } catch (javax.microedition.rms.RecordStoreException e) {
            // Each failure path closes both stores before rethrowing with a code: sf1 for record
            // store failures and sf2 for stream failures.
            closeStore(fds);
            closeStore(store);
            throw new StorageException("sf1: could not access friends data");
        } catch (IOException e) {
            closeStore(fds);
            closeStore(store);
            throw new StorageException("sf2: could not access friends data");
        }
    }

    /**
     * Loads a vector of all currently trusted friends in storage
     * @return List of friends in storage
     * @throws StorageException
     */
    public static Vector loadFriends() throws StorageException {
        // Returns one Friend per friends record, in enumeration order, filled only with the
        // summary fields of that store. Phone number, photo and the other details stay unset until
        // loadFriendDetails reads them through sortIndex. An empty or new store yields an empty
        // Vector.
        RecordStore store = null;
        RecordEnumeration re = null;
        Vector v = new Vector();
        try {
            // open database for reading
            store = RecordStore.openRecordStore("friends", true);
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);

                // A fresh Friend is created for every record, so no state carries over between
                // entries.
                Friend f = new Friend();
                f.createdAt = dis.readLong();
                f.bluetoothAddress = dis.readUTF();
                f.nickname = dis.readUTF();
                f.name = dis.readUTF();
                f.surname = dis.readUTF();
                f.visible = dis.readBoolean();
                f.version = dis.readInt();
                f.updatedAt = dis.readLong();
                // The last field is the details record id, which later drives loadFriendDetails.
                f.sortIndex = dis.readInt();
                v.addElement(f);
            }
            // close streams
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }

        } catch (javax.microedition.rms.RecordStoreException e) {
            // The message of an IOException is added to the text, which makes a truncated record
            // easier to find than in the other loaders.
            closeStore(store);
            throw new StorageException("could not access friends data (RecordStore)");
        } catch (IOException e) {
            closeStore(store);
            throw new StorageException("could not access friends data (IOE): "+e);
        }
        return v;
    }

    /**
     * loads further details for friend
     * @param f friend detials of which we want to load
     * @throws StorageException
     */
    public static void loadFriendDetails(Friend f) throws StorageException {
        // Record ids start at 1, so a sortIndex of 0, such as the default of a Friend that was
        // never read from the friends store, means there is no details record. f is then left
        // unchanged.
        if (f.sortIndex < 1) {
            return; // no details record to load
        }

        RecordStore store = null;
        try {
            // get details record back into the object
            store = RecordStore.openRecordStore("friendsDetails", true);
            // The buffer is sized to the record first and filled in place, which yields the same
            // bytes as getRecord(id).
            byte[] payload = new byte[store.getRecordSize(f.sortIndex)];
            store.getRecord(f.sortIndex, payload, 0);

            ByteArrayInputStream fdbais = new ByteArrayInputStream(payload);
            DataInputStream fddis = new DataInputStream(fdbais);

            // read phoneNumber
            f.phoneNumber = fddis.readUTF();

            // read image
            try {
                // Unlike loadFriend, this try also encloses the useImages test and the
                // default-image branch, so a failure while fetching the default picture is
                // swallowed too.
                if(useImages) {
                    // we have to try to read an image
                    int amount = fddis.readInt();
                    byte[] b = new byte[amount];
                    fddis.readFully(b);

                    ByteArrayInputStream bais_image = new ByteArrayInputStream(b);
                    DataInputStream dis_image = new DataInputStream(bais_image);

                    int w = dis_image.readInt();
                    int h = dis_image.readInt();
                    // The pixel count comes from the block size, as in loadFriend: a block of 24
                    // bytes gives (24-8)/4 = 4 pixels, enough for a 2x2 image.
                    int[] rgb = new int[(amount-8)/4];
                    for (int i = 0; i < rgb.length; i++) {
                        rgb[i] = dis_image.readInt();
                    }
                    Image img = Image.createRGBImage(rgb, w, h, true);

                    f.photo = img;
                    f.pictureBytes = b;

                    // close streams
                    dis_image.close();
                    bais_image.close();
                } else {
                    f.photo = FindMe.getInstance().defaultProfileImage;
                }
            } catch (Exception e) {}

            // As in loadFriend, only a NullPointerException is absorbed. A record that ends before
            // industryId throws an EOFException, which the outer handler turns into ff2.
            try {
                // read additional fields
                f.age = fddis.readInt();
                f.email  = fddis.readUTF();
                f.gender = fddis.readUTF();
                f.employment = fddis.readUTF();
                f.school = fddis.readUTF();
                f.homepage = fddis.readUTF();
                f.statusText = fddis.readUTF();
                f.industryId = fddis.readInt();
            } catch (NullPointerException npe) {
            }

            // close streams
            fdbais.close();
            fddis.close();
            // The store is closed on the success path only after both streams are closed. The
            // failure paths close it through closeStore.
            store.closeRecordStore();

        } catch (javax.microedition.rms.RecordStoreException e) {
            closeStore(store);
            throw new StorageException("ff1: could not access friendsDetails data");
        } catch (IOException e) {
            closeStore(store);
            throw new StorageException("ff2: could not access friendsDetails data");
        }
        // Asks the VM to collect garbage after the temporary image byte array and pixel array
        // become unreachable. The VM may ignore the request.
        System.gc();
    }

    /**
     * Updates a friends details
     * @param f updated friend
     * @throws StorageException
     */
    public static void updateFriend(Friend f) throws StorageException {
        // Replaces a stored friend. It finds the friends record by createdAt, deletes both its
        // details record and the record itself, closes the store and then calls saveFriend to
        // write both again. Because the old record is gone, saveFriend's duplicate check passes. A
        // friend that is not found is simply added. The new details id is not written back into
        // f.sortIndex, so the new id is seen only after reloading from the store.
        RecordStore store = null;
        RecordEnumeration re = null;
        RecordStore fds = null;
        try {
            store = RecordStore.openRecordStore("friends", true);
            re = store.enumerateRecords(null, null, false);
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            while (re.hasNextElement()) {
                final int index = re.nextRecordId();
                bais = new ByteArrayInputStream(store.getRecord(index));
                dis = new DataInputStream(bais);

                // Only the leading createdAt decides the match. Other records are skipped without
                // closing their streams, which are plain in-memory buffers.
                final long ca = dis.readLong();
                if (ca != f.createdAt) {
                    continue;
                }
                // skip the remaining fields up to the details record id
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readBoolean();
                dis.readInt();
                dis.readLong();
                // k is the details record id stored at the end of the friends record. It is read
                // only after the preceding fields are skipped in their written order.
                int k = dis.readInt();
                fds = RecordStore.openRecordStore("friendsDetails", true);
                // The details record is deleted before the friends record. If the second delete
                // failed, a friends record would be left pointing at a missing details id.
                fds.deleteRecord(k);
                fds.closeRecordStore();

                // delete record!
                store.deleteRecord(index);
                // The matched record's streams are closed here, and the break leaves the
                // enumeration before it moves past the deleted record.
                dis.close();
                bais.close();
                break;
            }

            // close all streams
            if (dis != null) {
                dis.close();
            }
            if (bais != null) {
                bais.close();
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }

            // saveFriend reopens the stores itself, so it is called only after this method has
            // closed them.
            saveFriend(f);

        }  catch (javax.microedition.rms.RecordStoreException e) {
            // The failure paths close both stores through closeStore, which skips a store that was
            // never opened. This holds for fds even though it may already have been closed inside
            // the loop.
            closeStore(store);
            closeStore(fds);
            throw new StorageException("uf1: could not access friends data");
        } catch (IOException e) {
            closeStore(store);
            closeStore(fds);
            throw new StorageException("uf2: could not access friends data");
        }
    }

    /**
     * Converts all stored friends to the image-free details layout. It reads every friend's
     * details into memory while useImages still has the old value, so that existing image blocks
     * are parsed correctly. It then deletes the friends and friendsDetails stores, stores "false"
     * under storeImages, reloads the flag and saves each friend again without an image block. Only
     * friends in the FindMe storage list are written back, and a failure after the stores are
     * deleted leaves the rest unsaved.
     */
    public static void switchToNoImageMode() throws StorageException {
        // This Vector is the only copy of the friends once the stores are deleted below, so it
        // must hold every friend that should survive the switch.
        Vector v = FindMe.getInstance().getStorageFriends();

        for(int i=0;i<v.size();i++) {
            // Each Friend object is filled in place with its phone number, profile fields and,
            // under the old flag, its picture, so that saveFriend can write them out again.
            loadFriendDetails((Friend) v.elementAt(i));
        }

        try {
            // deleteRecordStore throws if the store does not exist or is still open. The loads
            // above have already closed their stores, so the delete can proceed.
            RecordStore.deleteRecordStore("friends");
            RecordStore.deleteRecordStore("friendsDetails");
            // The flag is stored before it is reloaded, so that loadImageSetting reads the new
            // value back from the profile.
            DataStore.writeProfileValue("storeImages", "false".getBytes());
            // From here on useImages is false, so the saveFriend calls below leave out the image
            // block.
            loadImageSetting();

            for(int i=0;i<v.size();i++) {
                Friend f = (Friend) v.elementAt(i);
                // The stores are empty, so saveFriend's duplicate check finds no match and each
                // friend gets a new friends record and a new details id.
                DataStore.saveFriend(f);
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            // Only record store failures are caught here. A StorageException from loading or
            // saving passes straight through to the caller.
            throw new StorageException("cannot shwitch to noImageMode: "+e);
        }

    }

    /**
     * Removes friends from the truted friends storage
     * @param f
     * @throws StorageException
     */
    public static void removeFriend(Friend f) throws StorageException {
        // Moves a friend out of the trusted list. It first deletes any nearby Bluetooth entries
        // with this createdAt, then deletes the friend's details record and friends record, and
        // finally adds the friend to removedFriends. When no friends record matches, the friend is
        // still added to the removed list.
        RecordStore store = null;
        RecordEnumeration re = null;
        RecordStore fds = null;
        try {
            // This runs before the friends store is opened. Its StorageException is not caught
            // below, so if it fails, nothing else is changed.
            deleteBluetoothFriendById(f.createdAt);

            store = RecordStore.openRecordStore("friends", true);
            re = store.enumerateRecords(null, null, false);
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            while (re.hasNextElement()) {
                final int index = re.nextRecordId();
                bais = new ByteArrayInputStream(store.getRecord(index));
                dis = new DataInputStream(bais);

                final long ca = dis.readLong();
                if (ca != f.createdAt) {
                    // Streams of non-matching records are closed before the loop moves on.
                    dis.close();
                    bais.close();
                    continue;
                }
                // skip the remaining fields up to the details record id
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readUTF();
                dis.readBoolean();
                dis.readInt();
                dis.readLong();
                int k = dis.readInt();
                fds = RecordStore.openRecordStore("friendsDetails", true);
                fds.deleteRecord(k);
                fds.closeRecordStore();

                // delete record!
                store.deleteRecord(index);
                dis.close();
                bais.close();
                break;
            }
            // The store is closed here, and the enumeration is released only afterwards.
            if (store != null) {
                store.closeRecordStore();
            }
            if (re != null) {
                re.destroy();
            }

            // saveRemovedFriend skips the write if the friend is still in the friends store.
            // Because the friends record was deleted above, the write now goes ahead.
            saveRemovedFriend(f);

        }  catch (javax.microedition.rms.RecordStoreException e) {
            closeStore(store);
            closeStore(fds);
            throw new StorageException("rf1: could not access friends data");
        } catch (IOException e) {
            closeStore(store);
            closeStore(fds);
            throw new StorageException("rf2: could not access friends data");
        }
    }

    /**
     * Loads a details a friend from removed friends storage, uses frendCreatedAt as the key
     * @param createdAt
     * @throws StorageException
     */
    public static Friend loadRemovedFriend(long createdAt) throws StorageException {
        // The removedFriends layout is createdAt, nickname, name, surname, then
        // the time of removal, which is read back as expiresAt. Returns null when createdAt is
        // absent.
        RecordStore store = null;
        // The enumeration stops at the first matching record. The record store failure handler
        // does not close the store.
        RecordEnumeration re = null;
        Friend f = null;
        try {
            store = RecordStore.openRecordStore("removedFriends", true);
            re = store.enumerateRecords(null, null, false);

            ByteArrayInputStream bais = null;
            DataInputStream dis = null;
            // enumerate
            while (re.hasNextElement()) {
                bais = new ByteArrayInputStream(re.nextRecord());
                dis = new DataInputStream(bais);

                // Only the leading long is compared, so every record is read at least that far.
                final long ca = dis.readLong();
                if (ca != createdAt) {
                    continue;
                }
                f = new Friend();
                f.createdAt = ca;
                f.nickname = dis.readUTF();
                f.name = dis.readUTF();
                f.surname = dis.readUTF();
                // Unlike the friends store, this layout has no Bluetooth address, visibility,
                // version or details id, so those fields of the returned Friend keep their
                // defaults.
                f.expiresAt = dis.readLong();
                break;
            }

            // close all streams
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }

        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access removedFriends data");
        } catch (IOException e) {
            throw new StorageException("could not access removedFriends data");
        }
        return f;
    }

    /**
     * Loads a Vector containing all removed friends
     * @throws StorageException
     */
    public static Vector loadRemovedFriends() throws StorageException {
        // Returns every removedFriends record in enumeration order, each as a Friend holding only
        // createdAt, the three names and expiresAt. A new store yields an empty Vector.
        RecordStore store = null;
        RecordEnumeration re = null;
        Vector v = new Vector();
        try {
            // open database for reading
            store = RecordStore.openRecordStore("removedFriends", true);
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);

                // A partial record throws an EOFException, which ends the whole load with a
                // StorageException instead of skipping that entry.
                Friend f = new Friend();
                f.createdAt = dis.readLong();
                f.nickname = dis.readUTF();
                f.name = dis.readUTF();
                f.surname = dis.readUTF();
                f.expiresAt = dis.readLong();
                v.addElement(f);
            }

            // close streams
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }

        } catch (RecordStoreException e) {
            throw new StorageException("could not access removedFriends data");
        } catch (IOException e) {
            throw new StorageException("could not access removedFriends data");
        }
        return v;
    }

    /**
     * Saves a friend to the removedFriends storage
     * @param f
     * @throws StorageException
     */
    private static void saveRemovedFriend(Friend f) throws StorageException {
        // we need to check if we already have that friend
        try {
            // The check looks in the friends store, not in removedFriends. A person who is still a
            // trusted friend is not recorded as removed, and repeated removals can add more than
            // one record for the same person. saveFriend's deleteRemovedFriend clears all of those
            // copies.
            if (hasFriend(f.createdAt)) {
                return; // we have that friend!
            }
        } catch (StorageException e) {}

        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            // The store is opened only after the in-memory streams exist, and it is closed on the
            // success path only.
            RecordStore store = RecordStore.openRecordStore("removedFriends", true);
            dout.writeLong(f.createdAt);
            dout.writeUTF(f.nickname);
            // A missing name or surname is stored as an empty string. nickname has no
            // fallback and must be non-null.
            dout.writeUTF(f.name != null ? f.name : "");
            dout.writeUTF(f.surname != null ? f.surname : "");
            // The removal time is taken from the device clock at save time, not from the Friend
            // object.
            dout.writeLong(System.currentTimeMillis());
            dout.close();
            bout.close();
            byte[] record  = bout.toByteArray();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access removedfriends data");
        } catch (IOException e) {
            throw new StorageException("could not access removedfriends data");
        }
    }

    /**
     * Deletes removed friend from removedfriends storage
     * @param createdAt
     * @throws StorageException
     */
    private static void deleteRemovedFriend(long createdAt) throws StorageException {
        // Deletes every removedFriends record whose leading long equals createdAt, without
        // breaking early, so duplicate copies all go. The enumeration is not kept updated, so
        // deleting the record just visited does not disturb the walk.
        try {
            RecordStore store = RecordStore.openRecordStore("removedFriends", true);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int index = re.nextRecordId();
                final ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(index));
                final DataInputStream dis = new DataInputStream(bais);

                final long ca = dis.readLong();
                // Only the current record is deleted, and it has already been read into memory.
                if (ca == createdAt) {
                    store.deleteRecord(index);
                }
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access removedfriends data");
        } catch (IOException e) {
            throw new StorageException("could not access removedfriends data");
        }
    }

    /**
     * Chekks if a friend is ignored
     * @param createdAt
     * @throws StorageException
     */
    public static boolean isIgnored(long createdAt) throws StorageException {
        // Each ignoreList record is a single 8-byte createdAt. The scan returns true at the first
        // equal value and false for an empty or new store.
        try {
            RecordStore store = RecordStore.openRecordStore("ignoreList", true);
            RecordEnumeration re = null;
            re = store.enumerateRecords(null, null, false);
            boolean ignored = false;
            while (re.hasNextElement()) {
                final int index = re.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(index));
                DataInputStream dis = new DataInputStream(bais);
                // A record shorter than 8 bytes raises an EOFException, which is reported as
                // "could not access ignore data".
                final long ignoredCreatedAt = dis.readLong();
                if (createdAt == ignoredCreatedAt) {
                    ignored = true;
                    break;
                }
                dis.close();
                bais.close();
            }
            if (store != null) {
                store.closeRecordStore();
            }
            if (re != null) {
                re.destroy();
            }
            // The store is closed before the enumeration is released. An exception on the way out
            // leaves both open.
            return ignored;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access ignore data");
        } catch (IOException e) {
            throw new StorageException("could not access ignore data");
        }
    }

    /**
     * Adds a person to the ignored list
     * @param createdAt
     * @throws StorageException
     */
    public static void addIgnored(long createdAt) throws StorageException {
        // Adds createdAt only when isIgnored reports it absent, which keeps the list free of
        // repeats. If that check fails, the value is added anyway.
        try {
            if (isIgnored(createdAt)) {
                return;
            }
        } catch (StorageException e) {}
        // The new record holds just the 8-byte id, the format isIgnored and removeIgnored read.
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            RecordStore store = RecordStore.openRecordStore("ignoreList", true);
            dout.writeLong(createdAt);
            dout.close();
            bout.close();
            byte[] record  = bout.toByteArray();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access ignore data");
        } catch (IOException e) {
            throw new StorageException("could not access ignore data");
        }
    }

    /**
     * Removes a person from the ignored list
     * @param createdAt
     * @throws StorageException
     */
    public static void removeIgnored(long createdAt) throws StorageException {
        // The loop leaves index at the last id it visited, whether or not that record matched.
        // Deletion therefore relies on this isIgnored check having found the value first. An empty
        // store ends the loop with index still -1, and nothing is deleted.
        try {
            if (!isIgnored(createdAt)) {
                return;
            }
        } catch (StorageException e) {}
        try {
            RecordStore store = null;
            RecordEnumeration re = null;
            // -1 is never a valid record id, since ids start at 1, so it marks the case where no
            // record was visited.
            int index = -1;

            store = RecordStore.openRecordStore("ignoreList", true);
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                index = re.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(index));
                DataInputStream dis = new DataInputStream(bais);
                final long ignoredCreatedAt = dis.readLong();
                if (createdAt == ignoredCreatedAt) {
                    break;
                }
                dis.close();
                bais.close();
            }
            // Only the first matching record is removed, so a value added twice needs two calls.
            if (index > -1) {
                store.deleteRecord(index);
            }

            if (store != null) {
                store.closeRecordStore();
            }
            if (re != null) {
                re.destroy();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access ignore data");
        } catch (IOException e) {
            throw new StorageException("could not access ignore data");
        }
    }

    /**
     * Saves a nearby bluetooth user to storage
     * @param address
     * @param name
     * @param timestamp
     * @throws StorageException
     */
    public static void saveBluetoothFriend(String address, String name, long timestamp) throws StorageException {
        // Acts as an upsert keyed by address. Every existing record with this address is deleted
        // before the new one is added, so a lookup sees one entry per address. address must be
        // non-null, because deleteBluetoothFriend compares each stored address against it.
        try {
            // delete if we already have that friend first
            deleteBluetoothFriend(address);

            // The layout is UTF address, long timestamp, UTF name. deleteBluetoothFriendById
            // compares the long after the address with a friend's createdAt.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            RecordStore store = RecordStore.openRecordStore("bluetoothFriends", true);
            dout.writeUTF(address);
            // loadBluetoothFriend returns this long as TimestampedName.timestamp.
            dout.writeLong(timestamp);
            dout.writeUTF(name);
            dout.close();
            bout.close();
            byte[] record  = bout.toByteArray();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access bluetoothFriends data");
        } catch (IOException e) {
            throw new StorageException("could not access bluetoothFriends data");
        }
    }

    /**
     * Loads a nearby bluetooth user from the storage
     * @param address
     * @throws StorageException
     */
    public static TimestampedName loadBluetoothFriend(String address) throws StorageException {
        // Returns the timestamp and name of the first record whose address equals address, or null
        // when none matches. address must be non-null because equals is called on it.
        try {
            RecordStore store = RecordStore.openRecordStore("bluetoothFriends", true);
            RecordEnumeration re = null;
            re = store.enumerateRecords(null, null, false);
            TimestampedName tn = null;
            while (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);
                final String storedAddress = dis.readUTF();
                // The timestamp and name are decoded only for the matching record, and the loop
                // then stops.
                if (address.equals(storedAddress)) {
                    tn = new TimestampedName();
                    tn.timestamp = dis.readLong();
                    tn.name = dis.readUTF();
                    break;
                }
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
            return tn;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access bluetoothFriends data");
        } catch (IOException e) {
            throw new StorageException("could not access bluetoothFriends data");
        }
    }

    /**
     * Deletes a nearbye bluetooth user from storage
     * @param address
     * @throws StorageException
     */
    private static void deleteBluetoothFriend(String address) throws StorageException {
        // Removes every record with this address and does not stop at the first. A record store or
        // stream failure is reported as "could not access bluetoothFriends data".
        try {
            RecordStore store = RecordStore.openRecordStore("bluetoothFriends", true);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int index = re.nextRecordId();
                final ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(index));
                final DataInputStream dis = new DataInputStream(bais);
                final String storedAddress = dis.readUTF();
                // The stored string is the receiver, so a null address argument gives no match
                // instead of an exception.
                if (storedAddress.equals(address)) {
                    store.deleteRecord(index);
                }
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access bluetoothFriends data");
        } catch (IOException e) {
            throw new StorageException("could not access bluetoothFriends data");
        }
    }

    /**
     * Deletes a nearby bluetooth user from storage based on ID
     * @param createdAt
     * @throws StorageException
     */
    public static void deleteBluetoothFriendById(long createdAt) throws StorageException {
        // Removes every record whose long after the address equals createdAt. removeFriend calls
        // this so that nearby entries disappear along with the friend.
        try {
            RecordStore store = RecordStore.openRecordStore("bluetoothFriends", true);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int index = re.nextRecordId();
                final ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(index));
                final DataInputStream dis = new DataInputStream(bais);
                // The leading address string is read and discarded, to reach the long that follows
                // it.
                dis.readUTF();
                long ca = dis.readLong();
                if (ca == createdAt) {
                    store.deleteRecord(index);
                }
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access bluetoothFriends data");
        } catch (IOException e) {
            throw new StorageException("could not access bluetoothFriends data");
        }
    }

    /**
     * Saves a nearby bluetooth place to storage
     * @param uid
     * @param name
     * @param uri
     * @throws StorageException
     */
    public static void saveBluetoothPlace(String uid, String name, String uri) throws StorageException {
        // Acts as an upsert keyed by uid. Earlier records with this uid are deleted before the new
        // one is appended. All three strings must be non-null for writeUTF.
        try {
            // delete if we already have that place first
            deleteBluetoothPlace(uid);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            RecordStore store = RecordStore.openRecordStore("bluetoothPlaces", true);
            // The field order uid, name, uri is the order loadBluetoothPlace reads back.
            dout.writeUTF(uid);
            dout.writeUTF(name);
            dout.writeUTF(uri);
            dout.close();
            bout.close();
            byte[] record  = bout.toByteArray();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access bluetoothPlaces data");
        } catch (IOException e) {
            throw new StorageException("could not access bluetoothPlaces data");
        }
    }

    /**
     * Loads a nearby bluetooth place from storage
     * @param uid
     * @throws StorageException
     */
    public static PlainMessage loadBluetoothPlace(String uid) throws StorageException {
        // Returns the first place whose stored uid equals uid, as a PlainMessage, or null when
        // there is none. uid must be non-null.
        try {
            RecordStore store = RecordStore.openRecordStore("bluetoothPlaces", true);
            RecordEnumeration re = null;
            re = store.enumerateRecords(null, null, false);
            PlainMessage pm = null;
            while (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);
                final String u = dis.readUTF();
                if (uid.equals(u)) {
                    pm = new PlainMessage();
                    // The fields are mapped across names: the uid argument becomes url, the stored
                    // name becomes title, and the stored uri becomes text.
                    pm.url = uid;
                    pm.title = dis.readUTF();
                    pm.text = dis.readUTF();
                    break;
                }
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
            return pm;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access bluetoothPlaces data");
        } catch (IOException e) {
            throw new StorageException("could not access bluetoothPlaces data");
        }
    }

    /**
     * Deletes a nearby bluetooth place from storage
     * @param uid
     * @throws StorageException
     */
    private static void deleteBluetoothPlace(String uid) throws StorageException {
        // Deletes every bluetoothPlaces record whose leading uid matches, so the save that follows
        // leaves exactly one.
        try {
            RecordStore store = RecordStore.openRecordStore("bluetoothPlaces", true);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int index = re.nextRecordId();
                final ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(index));
                final DataInputStream dis = new DataInputStream(bais);
                final String u = dis.readUTF();
                if (u.equals(uid)) {
                    store.deleteRecord(index);
                }
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access bluetoothPlaces data");
        } catch (IOException e) {
            throw new StorageException("could not access bluetoothPlaces data");
        }
    }

    /**
     * Gets the introducer of a waiting friend request
     * @param friendCreatedAt
     * @return id of the introducer, -1 if not found
     * @throws StorageException
     */
    public static long getWaitingRequestIntroducer(long friendCreatedAt) throws StorageException {
        // The waitingFriendRequest layout is friend createdAt, nickname, introducer id. The
        // string is skipped, and -1 means no request for this friend.
        try {
            RecordStore store = RecordStore.openRecordStore("waitingFriendRequest", true);
            RecordEnumeration re = null;
            re = store.enumerateRecords(null, null, false);
            // -1 is returned unchanged for an empty store, or when no record carries
            // friendCreatedAt.
            long introducerId = -1;
            while (re.hasNextElement()) {
                final int index = re.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(index));
                DataInputStream dis = new DataInputStream(bais);

                final long ca = dis.readLong();
                // Only the first matching request is read, and later duplicates are ignored.
                if (friendCreatedAt == ca) {
                    dis.readUTF();
                    introducerId = dis.readLong();
                    break;
                }
                dis.close();
                bais.close();
            }
            if (store != null) {
                store.closeRecordStore();
            }
            if (re != null) {
                re.destroy();
            }
            return introducerId;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access friendrequest data");
        } catch (IOException e) {
            throw new StorageException("could not access friendrequest data");
        }
    }

    /**
     * Saves a friend request
     * @param friendCreatedAt
     * @param nickname
     * @param introducerId
     * @throws StorageException
     */
    public static void saveWaitingRequest(long friendCreatedAt, String nickname, long introducerId) throws StorageException {
        try {
            // An existing request counts only if its stored introducer id is above 0, so a request saved
            // with an id of 0 or less is added again on the next call. If the lookup itself
            // fails, the save goes ahead.
            if (getWaitingRequestIntroducer(friendCreatedAt) > 0) {
                return;
            }
        } catch (StorageException f) {}

        // The record is written in the order getWaitingRequestIntroducer and loadWaitingRequests
        // read it. nickname must be non-null.
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            RecordStore store = RecordStore.openRecordStore("waitingFriendRequest", true);
            dout.writeLong(friendCreatedAt);
            dout.writeUTF(nickname);
            dout.writeLong(introducerId);
            dout.close();
            bout.close();
            byte[] record  = bout.toByteArray();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access friendrequest data");
        } catch (IOException e) {
            throw new StorageException("could not access friendrequest data");
        }
    }

    /**
     * deletes a friend request from storage
     * @param friendCreatedAt
     * @throws StorageException
     */
    public static void removeWaitingRequest(long friendCreatedAt) throws StorageException {
        // Deletes only the first request whose leading long equals friendCreatedAt. When there are
        // no matches, the store is left unchanged.
        try {
            RecordStore store = RecordStore.openRecordStore("waitingFriendRequest", true);
            RecordEnumeration re = null;
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                final int index = re.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(index));
                DataInputStream dis = new DataInputStream(bais);

                final long ca = dis.readLong();
                // Breaking right after the delete keeps the enumeration from moving past the
                // removed record.
                if (friendCreatedAt == ca) {
                    store.deleteRecord(index);
                    break;
                }
                dis.close();
                bais.close();
            }
            if (store != null) {
                store.closeRecordStore();
            }
            if (re != null) {
                re.destroy();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access friendrequest data");
        } catch (IOException e) {
            throw new StorageException("could not access friendrequest data");
        }
    }

    /**
     * Loads all waiting (incoming) friend requests and removes them from storage
     * @throws StorageException
     */
    public static Vector loadWaitingRequests() throws StorageException {
        // Drains the store. Each record is decoded into a FriendRequest and deleted in the same
        // pass, so a second call returns an empty Vector. If a record fails to decode, the records
        // already taken are deleted but never returned, because the exception replaces the result.
        Vector res = new Vector();
        try {
            RecordStore store = RecordStore.openRecordStore("waitingFriendRequest", true);
            RecordEnumeration re = null;
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                final int index = re.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(index));
                DataInputStream dis = new DataInputStream(bais);
                FriendRequest ge = new FriendRequest();
                ge.introducedId = dis.readLong();
                // The nickname is dropped: introducedId is the person introduced, introducerId the
                // introducer.
                dis.readUTF();
                ge.introducerId = dis.readLong();

                res.addElement(ge);
                dis.close();
                bais.close();
                // The delete happens after the fields are read from the copied bytes. The
                // enumeration is not kept updated, so it continues with the next id.
                store.deleteRecord(index);
            }
            if (store != null) {
                store.closeRecordStore();
            }
            if (re != null) {
                re.destroy();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access friendrequest data");
        } catch (IOException e) {
            throw new StorageException("could not access friendrequest data");
        }
        return res;
    }

    /**
     * Saves a place to the storage
     * @param sp
     * @return <code>true</code> if the place was already stored
     * @throws StorageException
     */
    public static boolean savePlace(StoredItem sp) throws StorageException {
        // check if we have that place
        try {
            // Returns true without writing when a place with this recordId is already stored. If
            // the check itself fails, the save proceeds and false is returned.
            if (hasPlace(sp.recordId)) {
                return true;
            }
        } catch (StorageException e) {}

        // Layout: long recordId, UTF title, UTF title text, long save time, boolean payload flag,
        // then the payload length and bytes when the flag is true, and finally int flags. title
        // and text must be non-null.
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            RecordStore store = RecordStore.openRecordStore("places", true);
            dout.writeLong(sp.recordId);
            dout.writeUTF(sp.title);
            dout.writeUTF(sp.text);
            // This fourth field is the moment of saving. loadPlaces and loadPlace read it back as
            // endTime.
            dout.writeLong(new Date().getTime());
            // The boolean tells loadPlace whether a length-prefixed image block follows. It lets a
            // place with no payload keep flags at a fixed place after the flag byte.
            if (sp.payload != null) {
                dout.writeBoolean(true);
                dout.writeInt(sp.payload.length);
                dout.write(sp.payload);
            }
            else {
                dout.writeBoolean(false);
            }
            dout.writeInt(sp.flags);
            dout.close();
            bout.close();
            byte[] record  = bout.toByteArray();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access places data");
        } catch (IOException e) {
            throw new StorageException("could not access places data");
        }
        // false means a new record was written.
        return false;
    }

    /**
     * Checks a place is already in storage
     * @param placeCreatedAt
     * @throws StorageException
     */
    public static boolean hasPlace(long placeCreatedAt) throws StorageException {
        // Reports whether any places record starts with this id. It stops at the first match, and
        // an empty store gives false.
        RecordStore store = null;
        RecordEnumeration re = null;
        boolean has = false;
        try {
            store = RecordStore.openRecordStore("places", true);
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);

                final long ca = dis.readLong();
                if (ca == placeCreatedAt) {
                    has = true;
                    break;
                }
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access places data");
        } catch (IOException e) {
            throw new StorageException("could not access places data");
        }
        return has;
    }

    /**
     * Loads all places
     * @return Vector containing places
     * @throws StorageException
     */
    public static Vector loadPlaces() throws StorageException {
        // Returns every place in enumeration order, decoding only id, title, text and save time.
        // Icon, payload and flags are left unset, so a full place needs loadPlace.
        Vector ret = new Vector();
        RecordStore store = null;
        RecordEnumeration re = null;
        try {
            store = RecordStore.openRecordStore("places", true);
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);

                Place sp = new Place();
                sp.recordId = dis.readLong();
                sp.title = dis.readUTF();
                sp.text = dis.readUTF();
                // The rest of the record, holding the payload flag, the optional image and flags,
                // is left unread.
                sp.endTime = dis.readLong();
                ret.addElement(sp);
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }

        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access places data");
        } catch (IOException e) {
            throw new StorageException("could not access places data");
        }
        return ret;
    }

    /**
     * Loads a place from the storage
     * @param placeCreatedAt
     * @throws StorageException
     */
    public static Place loadPlace(long placeCreatedAt) throws StorageException {
        // Decodes the first place whose leading long equals placeCreatedAt, including its optional
        // image, and returns null when none matches.
        Place sp = null;
        RecordStore store = null;
        RecordEnumeration re = null;
        try {
            store = RecordStore.openRecordStore("places", true);
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);

                final long ca = dis.readLong();
                if (ca != placeCreatedAt) {
                    continue;
                }

                sp = new Place();
                sp.recordId = ca;
                sp.title = dis.readUTF();
                sp.text = dis.readUTF();
                sp.endTime = dis.readLong();
                // When the flag is true, the image block has the same shape as a friend's picture:
                // an int byte count, then width, height and ARGB ints.
                if (dis.readBoolean()) {
                    // load the image
                    int amount = dis.readInt();
                    byte[] b = new byte[amount];
                    dis.read(b);
                    sp.payload = b;
                    ByteArrayInputStream bais_image = new ByteArrayInputStream(b);
                    DataInputStream dis_image = new DataInputStream(bais_image);

                    int w = dis_image.readInt();
                    int h = dis_image.readInt();
                    // The pixel count is (amount-8)/4. A 3x1 icon stored as 8+12 = 20 bytes yields
                    // 3 pixels.
                    int[] rgb = new int[(amount-8)/4];
                    for (int j = 0; j < rgb.length; j++) {
                        rgb[j] = dis_image.readInt();
                    }
                    Image img = Image.createRGBImage(rgb, w, h, true);
                    sp.icon = img;

                    // close streams
                    dis_image.close();
                    bais_image.close();
                }
                // flags comes after the optional block, so it lines up only if the block was read
                // to its full length.
                sp.flags = dis.readInt();
                break;
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }

        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access places data");
        } catch (IOException e) {
            throw new StorageException("could not access places data");
        }
        return sp;
    }

    /**
     * Deletes a place from the storage based on its id
     * @param sp
     * @throws StorageException
     */
    public static void deletePlace(StoredItem sp) throws StorageException {
        // Removes only the first record with sp.recordId.
        RecordStore store = null;
        RecordEnumeration re = null;
        try {
            store = RecordStore.openRecordStore("places", true);
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int index = re.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(index));
                DataInputStream dis = new DataInputStream(bais);

                long createdAt = dis.readLong();
                if (sp.recordId == createdAt) {
                    // Deleting and then breaking stops the enumeration at the removed record. The
                    // streams are closed on both paths.
                    store.deleteRecord(index);
                    dis.close();
                    bais.close();
                    break;
                }
                dis.close();
                bais.close();
            }

            if (store != null) {
                store.closeRecordStore();
            }
            if (re != null) {
                re.destroy();
            }

        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access places data");
        } catch (IOException e) {
            throw new StorageException("could not access places data");
        }
    }

    /**
     * Saves a location where a user was.
     * @param f who was there?
     * @param sp at wich location?
     * @throws StorageException
     */
    public static void saveMeeting(Friend f, StoredItem sp) throws StorageException {
        // The meetings layout is friend createdAt, start, end, place createdAt, flag. With a
        // friend, start is that friend's last seen time. Without one, the friend slot is 0 and
        // start is sp.startTime, so sp must then be non-null. End is always the save time, and
        // the flag is always false.
        RecordStore store = null;
        boolean isUpdate = false;
        try {

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            store = RecordStore.openRecordStore("meetings", true);

            if (f != null) {
                dout.writeLong(f.createdAt);
                dout.writeLong(f.getLastSeenTime());
            }
            else {
                dout.writeLong(0);
                dout.writeLong(sp.startTime);
            }
            dout.writeLong(new Date().getTime());
            if (sp != null) {
                dout.writeLong(sp.recordId);
            }
            else {
                dout.writeLong(0);
            }
            // saveMeeting always writes false here. loadAndClearMeetings therefore always returns
            // these entries, unlike flagged ones from saveMeetingRecord.
            dout.writeBoolean(isUpdate);
            dout.close();
            bout.close();
            byte[] record  = bout.toByteArray();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access meeting data");
        } catch (IOException e) {
            throw new StorageException("could not access meeting data");
        }
    }

    /**
     * Appends a meeting record in the same layout as saveMeeting, but with caller-supplied ids,
     * times and flag. A record written with isAutoUpdateEntry true is still cleared by
     * loadAndClearMeetings but is not returned by it.
     */
    public static void saveMeetingRecord(long friendCreatedAt, long placeCreatedAt, long startTS, long endTS, boolean isAutoUpdateEntry) throws StorageException {
        RecordStore store = null;
        try {

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            store = RecordStore.openRecordStore("meetings", true);
            dout.writeLong(friendCreatedAt);
            dout.writeLong(startTS);
            dout.writeLong(endTS);
            dout.writeLong(placeCreatedAt);
            dout.writeBoolean(isAutoUpdateEntry);
            dout.close();
            bout.close();
            byte[] record  = bout.toByteArray();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access meeting data");
        } catch (IOException e) {
            throw new StorageException("could not access meeting data");
        }
    }

    /**
     * loads all meetings a friend attended
     * @param f friend
     * @return vector of metings
     * @throws StorageException
     */
    public static Vector loadMeetingsForFriend(Friend f) throws StorageException {
        // Collects every meetings record whose friend slot equals f.createdAt, as TimedEntry
        // objects with start, end and place. The trailing flag byte is not read, so flagged and
        // unflagged entries are returned alike.
        Vector ret = new Vector();
        RecordStore store = null;
        RecordEnumeration re = null;

        Calendar.getInstance();

        try {
            store = RecordStore.openRecordStore("meetings", true);
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);
                final long createdAt = dis.readLong();
                // Records saved without a friend carry 0 in this slot, so they never match a
                // stored friend's id unless that id is 0.
                if (createdAt == f.createdAt) {
                    TimedEntry m = new TimedEntry();
                    m.friendCreatedAt = createdAt;
                    m.startTime = dis.readLong();
                    m.endTime = dis.readLong();
                    m.placeCreatedAt = dis.readLong();
                    ret.addElement(m);
                }
            }

            // close streams
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }

        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access meeting data");
        } catch (IOException e) {
            throw new StorageException("could not access metting data");
        }
        return ret;
    }

    /**
     * Load all the other friends that where in a meeting when the meeting was logged
     * @param m meeting to get friends
     * @return vector with friends
     * @throws StorageException
     */
    public static Vector loadFriendsInMeeting(TimedEntry m) throws StorageException {
        // Finds the other friends whose stored meeting intervals overlap m, each at most once.
        // Each match is loaded in full through loadFriend, which opens the friends and
        // friendsDetails stores while meetings is still open.
        Vector ret = new Vector();
        RecordStore store = null;
        RecordEnumeration re = null;

        Calendar.getInstance();

        try {
            store = RecordStore.openRecordStore("meetings", true);
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);
                final long createdAt = dis.readLong();
                // A friend slot of 0 marks a meeting saved without a friend, and m's own friend is
                // excluded, so only other people are considered.
                if (createdAt != m.friendCreatedAt && createdAt >= 1) {
                    final long startTS = dis.readLong();
                    final long endTS = dis.readLong();
                    // Duplicates are detected by createdAt among the Friend objects already
                    // collected, not among the records seen. A friend whose loadFriend returned
                    // null is tested again on its next record.
                    boolean alreadyAdded = false;
                    for (int i = 0; i < ret.size(); i++) {
                        if (((Friend) ret.elementAt(i)).createdAt == createdAt) {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    // A record overlaps when it began before m.startTime and ended after it, or
                    // began strictly inside m. With m from 100 to 200, a record from 90 to 150
                    // matches the first test, 120 to 300 matches the second, and 90 to 100 matches
                    // neither, because its end only equals m's start.
                    if ((!alreadyAdded && startTS < m.startTime && endTS > m.startTime) || (!alreadyAdded && startTS > m.startTime && startTS < m.endTime)) {
                        // a friend removed since the meeting is no longer stored and is left out
                        Friend f = loadFriend(createdAt);
                        if (f != null) {
                            ret.addElement(f);
                        }
                    }
                }
            }

            // close streams
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }

        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access meeting data");
        } catch (IOException e) {
            throw new StorageException("could not access meeting data");
        }
        return ret;
    }

    /**
     * Loads all stored meetings at given date.
     * @param cal
     * @throws StorageException
     */
    public static Vector loadMeetingsOnDay(Calendar cal) throws StorageException {
        // Returns the meetings that touch the local calendar day of cal. The range runs from local
        // midnight to midnight plus 86,400,000 ms, and the friend slot, times and place are
        // returned for each. The flag byte is not read.
        Vector ret = new Vector();
        RecordStore store = null;
        RecordEnumeration re = null;

        // A new Calendar receives a copy of cal's time, so the caller's Calendar is not changed
        // when the hour fields are cleared.
        Calendar day = Calendar.getInstance();
        day.setTime(new Date(cal.getTime().getTime()));
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);

        // This is local midnight in the default time zone, in milliseconds since the epoch.
        long timestamp = day.getTime().getTime();

        try {
            store = RecordStore.openRecordStore("meetings", true);
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);
                final long createdAt = dis.readLong();
                final long startTS = dis.readLong();
                final long endTS = dis.readLong();
                TimedEntry m;
                // The first test catches meetings already running at midnight, such as one from
                // 23:00 the day before to 01:00. A meeting starting exactly at midnight passes
                // neither test, since both comparisons are strict.
                if (startTS < timestamp && endTS > timestamp) {
                    m = new TimedEntry();
                } else if (startTS > timestamp && startTS < timestamp + 24 * 3600 * 1000) {
                    // The second test catches meetings that start during the day, such as 14:00 to
                    // 15:00. 24*3600*1000 is 86,400,000, well inside int range, before it is added
                    // to the long timestamp.
                    m = new TimedEntry();
                } else {
                    continue;
                }
                m.friendCreatedAt = createdAt;
                m.startTime = startTS;
                m.endTime = endTS;
                // The place id is read only for accepted records. Rejected ones skip it through
                // continue.
                m.placeCreatedAt = dis.readLong();
                ret.addElement(m);
            }

            // close streams
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }

        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access meeting data");
        } catch (IOException e) {
            throw new StorageException("could not access meeting data");
        }
        return ret;
    }

    /**
     * loads all entries not flagged as updates and deletes the meetings storage
     * @return loaded entries
     * @throws StorageException
     */
    public static Vector loadAndClearMeetings() throws StorageException {
        // Reads every meeting, returns those not flagged as automatic updates, and then deletes
        // the whole meetings store, so flagged entries are discarded. The next save recreates the
        // store empty.
        Vector ret = new Vector();
        RecordStore store = null;
        RecordEnumeration re = null;
        try {
            store = RecordStore.openRecordStore("meetings", true);
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                DataInputStream dis = new DataInputStream(bais);
                final long createdAt = dis.readLong();
                final long startTS = dis.readLong();
                final long endTS = dis.readLong();
                final TimedEntry m = new TimedEntry();
                m.friendCreatedAt = createdAt;
                m.startTime = startTS;
                m.endTime = endTS;
                m.placeCreatedAt = dis.readLong();
                boolean isAutoUpdateEntry = false;
                // A record with no trailing flag byte makes readBoolean throw an EOFException. The
                // exception is caught here, and the record counts as unflagged and is returned.
                try {
                    isAutoUpdateEntry = dis.readBoolean();
                } catch (IOException co) {}

                if (!isAutoUpdateEntry) {
                    // only unflagged entries are returned
                    ret.addElement(m);
                }
            }

            // close streams
            if (re != null) {
                re.destroy();
            }
            // The store must be closed before deleteRecordStore, which throws while the store is
            // open. A failure after the loop therefore leaves the store in place and returns
            // nothing.
            if (store != null) {
                store.closeRecordStore();
            }

            // delete the complete record store
            RecordStore.deleteRecordStore("meetings");
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access meeting data");
        } catch (IOException e) {
            throw new StorageException("could not access meeting data");
        }
        return ret;
    }

    /**
     * The messageQueue layout is senderId, recipientId, authorId, sentTime,
     * text, sender name, subject, and text must be non-null. Returns the new record id.
     */
    public static int saveQueuedMessage(Message m) throws StorageException {
        // Each field is written in the order the messageQueue loaders read it. The getSender and
        // getSubject results must also be non-null, since writeUTF is applied to them.
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            RecordStore store = RecordStore.openRecordStore("messageQueue", true);

            dout.writeLong(m.senderId);
            dout.writeLong(m.recipientId);
            dout.writeLong(m.authorId);
            dout.writeLong(m.sentTime);
            dout.writeUTF(m.text);
            dout.writeUTF(m.getSender());
            dout.writeUTF(m.getSubject());
            dout.close();
            bout.close();
            byte[] record  = bout.toByteArray();
            // The id that addRecord returns is the same value loadQueuedMessages and
            // loadMessagesForFriend later store in kind.
            int index = store.addRecord(record, 0, record.length);
            store.closeRecordStore();
            return index;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access messageQueue data");
        } catch (IOException e) {
            throw new StorageException("could not access messageQueue data");
        }
    }

    /**
     * With forMe set, returns the messages that createdAt sent to getMe()'s createdAt and leaves
     * them stored, with kind set to the record id. Without forMe, returns every message createdAt sent or
     * received and deletes them, and these carry no record id.
     */
    public static Vector loadQueuedMessages(long createdAt, boolean forMe) throws StorageException {
        // The sender and recipient longs are read from every record first. Only records that are
        // kept or removed are decoded further.
        Vector v = new Vector();

        try {
            RecordStore store = RecordStore.openRecordStore("messageQueue", true);
            RecordEnumeration re = null;
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                final byte[] record = store.getRecord(recordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                final long senderID = dis.readLong();
                final long recipientId = dis.readLong();
                // The && order means getMe is looked up only for records already sent by
                // createdAt.
                if (forMe && senderID == createdAt && recipientId == FindMe.getInstance().getMe().createdAt) {
                    Message m = new Message();
                    m.kind = recordId;
                    m.senderId = senderID;
                    m.recipientId = recipientId;
                    m.authorId = dis.readLong();
                    m.sentTime = dis.readLong();
                    m.text = dis.readUTF();
                    m.sender = dis.readUTF();
                    m.subject = dis.readUTF();
                    m.isOpened = true;
                    v.addElement(m);
                }
                else {
                    // With forMe true, a record that misses the first test falls through here and
                    // stays in the store untouched.
                    if (!forMe) {
                        if (senderID == createdAt || recipientId == createdAt) {
                            Message m = new Message();
                            m.senderId = senderID;
                            m.recipientId = recipientId;
                            m.authorId = dis.readLong();
                            m.sentTime = dis.readLong();
                            m.text = dis.readUTF();
                            m.sender = dis.readUTF();
                            m.subject = dis.readUTF();
                            m.isOpened = true;
                            v.addElement(m);

                            // The record is deleted after it has been fully read. Because the
                            // enumeration is not kept updated, the walk goes on with the next id.
                            store.deleteRecord(recordId);
                        }
                    }
                }
                dis.close();
                bais.close();
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access messageQueue data");
        } catch (IOException e) {
            throw new StorageException("could not access messageQueue data");
        }
        return v;
    }

    /**
     * Matches the third long, authorId, against createdAt. With removeOnLoad,
     * each match is deleted after it is read.
     */
    public static Vector loadMessagesForFriend(long createdAt, boolean removeOnLoad) throws StorageException {
        // Returns every queued message whose author slot equals createdAt. Sender and recipient
        // are not considered. kind holds each record's id, so a kept message can still be
        // addressed later.
        Vector v = new Vector();

        try {
            RecordStore store = RecordStore.openRecordStore("messageQueue", true);
            RecordEnumeration re = null;
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                final byte[] record = store.getRecord(recordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                final long senderID = dis.readLong();
                final long recipientId = dis.readLong();
                // The author id is read from every record because the match depends on it. Other
                // records are not decoded further.
                final long authorId = dis.readLong();
                if (authorId == createdAt) {
                    Message m = new Message();
                    m.kind = recordId;
                    m.senderId = senderID;
                    m.recipientId = recipientId;
                    m.authorId = authorId;
                    m.sentTime = dis.readLong();
                    m.text = dis.readUTF();
                    m.sender = dis.readUTF();
                    m.subject = dis.readUTF();
                    m.isOpened = true;
                    // These messages leave the loader with an expiry of -1, the same value
                    // saveSentMessage stores in place of 0.
                    m.expiry = -1;
                    v.addElement(m);
                }
                dis.close();
                bais.close();
                // The record is deleted only after its streams are closed, and only when it
                // matched and removeOnLoad is set.
                if (authorId == createdAt && removeOnLoad) {
                    store.deleteRecord(recordId);
                }
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access messageQueue data");
        } catch (IOException e) {
            throw new StorageException("could not access messageQueue data");
        }
        return v;
    }

    /**
     * Removes and returns every message in which createdAt is neither sender nor recipient. These
     * come back with isOpened set to false, unlike the other loaders.
     */
    public static Vector takeMessagesNotFor(long createdAt) throws StorageException {
        // Both sender and recipient must differ from createdAt. A message with createdAt on either
        // side stays queued.
        Vector v = new Vector();

        try {
            RecordStore store = RecordStore.openRecordStore("messageQueue", true);
            RecordEnumeration re = null;
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                final byte[] record = store.getRecord(recordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                final long senderID = dis.readLong();
                final long recipientId = dis.readLong();
                // Matching records are fully decoded before they are deleted.
                if (recipientId != createdAt && senderID != createdAt) {
                    Message m = new Message();
                    m.senderId = senderID;
                    m.recipientId = recipientId;
                    m.authorId = dis.readLong();
                    m.sentTime = dis.readLong();
                    m.text = dis.readUTF();
                    m.sender = dis.readUTF();
                    m.subject = dis.readUTF();
                    m.isOpened = false;
                    v.addElement(m);

                    // Deleting the current record does not disturb the enumeration, which was
                    // created without live updates.
                    store.deleteRecord(recordId);
                }
                dis.close();
                bais.close();
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access messageQueue data");
        } catch (IOException e) {
            throw new StorageException("could not access messageQueue data");
        }
        return v;
    }

    /**
     * The sentMessage layout is the messageQueue layout with timestamp after sentTime and
     * expiry at the end.
     */
    public static Vector loadSentMessages() throws StorageException {
        // Returns every sentMessage record in enumeration order, with kind set to its record id so
        // that loadSentMessage can fetch it again.
        Vector v = new Vector();

        try {
            RecordStore store = RecordStore.openRecordStore("sentMessage", true);
            RecordEnumeration re = null;
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                final byte[] record = store.getRecord(recordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);

                Message m = new Message();
                // kind carries the record id and is not written back into the record.
                m.kind = recordId;
                m.senderId = dis.readLong();
                m.recipientId = dis.readLong();
                m.authorId = dis.readLong();
                m.sentTime = dis.readLong();
                // timestamp sits between sentTime and text, so this read order must match
                // saveSentMessage field for field.
                m.timestamp = dis.readLong();
                m.text = dis.readUTF();
                m.sender = dis.readUTF();
                m.subject = dis.readUTF();
                m.expiry = dis.readLong();
                m.isOpened = true;
                v.addElement(m);
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access sentMessage data");
        } catch (IOException e) {
            throw new StorageException("could not access sentMessage data");
        }
        return v;
    }

    /**
     * Reads one sentMessage record by id. A bad id throws an InvalidRecordIDException, which
     * becomes a StorageException, while a record too short to decode returns null after the store
     * is closed.
     */
    public static Message loadSentMessage(int index) throws StorageException {
        try {
            RecordStore store = RecordStore.openRecordStore("sentMessage", true);
            final byte[] record = store.getRecord(index);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            Message m = null;
            // The inner try catches only stream errors, so a decoding failure still reaches the
            // store close below.
            try {
                m = new Message();
                m.kind = index;
                m.senderId = dis.readLong();
                m.recipientId = dis.readLong();
                m.authorId = dis.readLong();
                m.sentTime = dis.readLong();
                m.timestamp = dis.readLong();
                m.text = dis.readUTF();
                m.sender = dis.readUTF();
                m.subject = dis.readUTF();
                m.expiry = dis.readLong();
                m.isOpened = true;
                dis.close();
                bais.close();
            } catch (IOException ioe) {
                m = null;
            }
            if (store != null) {
                store.closeRecordStore();
            }
            return m;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access sentMessages data");
        }
    }

    /**
     * Deletes the whole sentMessage store. If the store is open or was never created,
     * deleteRecordStore throws, and the error is reported as a StorageException.
     */
    public static void clearSentMessages() throws StorageException {
        try {
            RecordStore.deleteRecordStore("sentMessage");
        } catch (RecordStoreException e) {
            throw new StorageException("could not access messageQueue data");
        }
    }

    /**
     * Layout: sender, recipient, author, sentTime, timestamp, text, sender name, subject and
     * expiry. text and the two getter results must be non-null.
     */
    public static void saveSentMessage(Message m) throws StorageException {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            RecordStore store = RecordStore.openRecordStore("sentMessage", true);

            dout.writeLong(m.senderId);
            dout.writeLong(m.recipientId);
            dout.writeLong(m.authorId);
            dout.writeLong(m.sentTime);
            dout.writeLong(m.timestamp);
            dout.writeUTF(m.text);
            dout.writeUTF(m.getSender());
            dout.writeUTF(m.getSubject());
            // An expiry of 0 is stored as -1, so loaders never read back 0.
            dout.writeLong(m.expiry != 0 ? m.expiry : -1);
            dout.close();
            bout.close();
            byte[] record  = bout.toByteArray();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access sentMessage data");
        } catch (IOException e) {
            throw new StorageException("could not access sentMessage data");
        }
    }

    /**
     * Same layout as saveSentMessage, with the isOpened flag written as one final byte.
     */
    public static void savePermanentMessage(Message m) throws StorageException {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            RecordStore store = RecordStore.openRecordStore("permanentMessage", true);

            dout.writeLong(m.senderId);
            dout.writeLong(m.recipientId);
            dout.writeLong(m.authorId);
            dout.writeLong(m.sentTime);
            dout.writeLong(m.timestamp);
            dout.writeUTF(m.text);
            dout.writeUTF(m.getSender());
            dout.writeUTF(m.getSubject());
            dout.writeLong(m.expiry != 0 ? m.expiry : -1);
            // writeBoolean writes a single byte, 1 or 0. This keeps the flag as the last byte of
            // the record, the byte markPermanentMessageDone overwrites.
            dout.writeBoolean(m.isOpened);
            dout.close();
            bout.close();
            byte[] record  = bout.toByteArray();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access permanentMessage data");
        } catch (IOException e) {
            throw new StorageException("could not access permanentMessage data");
        }
    }

    /**
     * This is the sentMessage layout plus the isOpened flag as the last byte.
     */
    public static Vector loadPermanentMessages() throws StorageException {
        // kind holds the record id, so the caller can pass it to markPermanentMessageDone or
        // loadPermanentMessage.
        Vector v = new Vector();

        try {
            RecordStore store = RecordStore.openRecordStore("permanentMessage", true);
            RecordEnumeration re = null;
            re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                final byte[] record = store.getRecord(recordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);

                Message m = new Message();
                m.kind = recordId;
                m.senderId = dis.readLong();
                m.recipientId = dis.readLong();
                m.authorId = dis.readLong();
                m.sentTime = dis.readLong();
                m.timestamp = dis.readLong();
                m.text = dis.readUTF();
                m.sender = dis.readUTF();
                m.subject = dis.readUTF();
                m.expiry = dis.readLong();
                // The final byte is read as isOpened. It reads true after markPermanentMessageDone
                // has set it to 1.
                m.isOpened = dis.readBoolean();
                v.addElement(m);
            }
            if (re != null) {
                re.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access permanentMessage data");
        } catch (IOException e) {
            throw new StorageException("could not access permanentMessage data");
        }
        return v;
    }

    /**
     * Removes the whole permanentMessage store. It fails with a StorageException when the store
     * does not exist or is still open.
     */
    public static void clearPermanentMessages() throws StorageException {
        try {
            RecordStore.deleteRecordStore("permanentMessage");
        } catch (RecordStoreException e) {
            throw new StorageException("could not access messageQueue data");
        }
    }

    /**
     * Flags a permanent message in place, without decoding it. Setting the last byte to 1 equals
     * writeBoolean(true), so the next load reads isOpened as true.
     */
    public static void markPermanentMessageDone(int keyToMessage) throws StorageException {
        try {
            RecordStore store = RecordStore.openRecordStore("permanentMessage", true);
            final byte[] record = store.getRecord(keyToMessage);
            // the last byte holds the done flag
            record[record.length - 1] = 1;
            // setRecord overwrites the record under the same id, so kind values handed out earlier
            // stay valid. The groups methods, by contrast, delete and re-add their record.
            store.setRecord(keyToMessage, record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access messageQueue data");
        }
    }

    /**
     * Reads one permanentMessage record by id. An unknown id ends in a StorageException, and a
     * record too short to decode returns null.
     */
    public static Message loadPermanentMessage(int index) throws StorageException {
        try {
            RecordStore store = RecordStore.openRecordStore("permanentMessage", true);
            final byte[] record = store.getRecord(index);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            Message m = null;
            try {
                m = new Message();
                m.kind = index;
                m.senderId = dis.readLong();
                m.recipientId = dis.readLong();
                m.authorId = dis.readLong();
                m.sentTime = dis.readLong();
                m.timestamp = dis.readLong();
                m.text = dis.readUTF();
                m.sender = dis.readUTF();
                m.subject = dis.readUTF();
                m.expiry = dis.readLong();
                m.isOpened = dis.readBoolean();
                dis.close();
                bais.close();
            } catch (IOException ioe) {
                m = null;
            }
            if (store != null) {
                store.closeRecordStore();
            }
            return m;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access messageQueue data");
        }
    }

    /**
     * The groups store holds one record with the group ids as consecutive 8-byte longs; three
     * groups make a 24-byte record. Each call removes that record and adds a rewritten one, so
     * its record id changes. No duplicate check is made, so adding an id twice stores it twice.
     */
    public static void addGroup(long groupId) throws StorageException {
        try {
            RecordStore store = RecordStore.openRecordStore("groups", true);
            RecordEnumeration re = store.enumerateRecords(null, null, false);

            byte[] ret = null;
            // Only the first record is used and replaced. A new store starts from an empty byte
            // array.
            if (re.hasNextElement()) {
                int k = re.nextRecordId();
                ret = store.getRecord(k);
                store.deleteRecord(k);
            }
            else {
                ret = new byte[0];
            }

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);

            // The old bytes are copied unchanged and the new id is appended, so insertion order is
            // kept. With ids 5 and 7 stored as 16 bytes, adding 9 gives 24 bytes holding 5, 7, 9.
            dout.write(ret);
            dout.writeLong(groupId);

            dout.close();
            bout.close();

            byte[] record  = bout.toByteArray();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access groups data");
        } catch (IOException e) {
            throw new StorageException("could not access groups data (ioe)");
        }
    }

    /**
     * Rewrites the record without any copy of groupId. On an empty store it still adds an
     * empty record.
     */
    public static void removeGroup(long groupId) throws StorageException {
        // Rewrites the group record without groupId. With 5, 7, 5 stored in 24 bytes, removing 5
        // leaves 8 bytes holding only 7.
        try {
            RecordStore store = RecordStore.openRecordStore("groups", true);
            RecordEnumeration re = store.enumerateRecords(null, null, false);

            byte[] ret = null;
            if (re.hasNextElement()) {
                int k = re.nextRecordId();
                ret = store.getRecord(k);
                store.deleteRecord(k);
            }
            else {
                ret = new byte[0];
            }

            // The count is the whole number of 8-byte longs. A 20-byte record gives 2, and its
            // trailing 4 bytes are dropped when the record is rewritten.
            int size = ret.length/8;
            ByteArrayInputStream bais = new ByteArrayInputStream(ret);
            DataInputStream dis = new DataInputStream(bais);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);

            // Every copy of groupId is skipped, and the other ids are written back in their stored
            // order.
            for (int i = 0; i < size; i++) {
                long el = dis.readLong();
                if (groupId != el) {
                    dout.writeLong(el);
                }
            }
            dis.close();
            bais.close();

            dout.close();
            bout.close();

            byte[] record  = bout.toByteArray();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new StorageException("could not access groups data");
        } catch (IOException e) {
            throw new StorageException("could not access groups data (ioe)");
        }
    }

    /**
     * Decodes the first groups record into an array of longs in stored order. When no record
     * exists, an empty array is returned instead of null.
     */
    public static long[] loadGroups() throws StorageException {
        long[] els = null;
        try {
            RecordStore store = RecordStore.openRecordStore("groups", true);
            RecordEnumeration re = store.enumerateRecords(null, null, false);

            byte[] ret = null;
            // Only the first record is read, in line with addGroup and removeGroup, which keep a
            // single record.
            if (re.hasNextElement()) {
                int k = re.nextRecordId();
                ret = store.getRecord(k);

                ByteArrayInputStream bais = new ByteArrayInputStream(ret);
                DataInputStream dis = new DataInputStream(bais);

                int size = ret.length/8;
                els = new long[size];

                for (int i = 0; i < size; i++) {
                    els[i] = dis.readLong();
                }

                dis.close();
                bais.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Every exception is caught and wrapped, including runtime ones, so callers see only a
            // StorageException.
            throw new StorageException("could not access groups data (get)");
        }
        // An empty record, such as one left by removeGroup on a new store, also yields a
        // zero-length array, because its size is 0.
        if (els != null) {
            return els;
        }
        else {
            return new long[0];
        }
    }
}
