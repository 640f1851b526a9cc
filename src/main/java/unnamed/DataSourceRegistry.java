package unnamed;

/**
 * Maps data names to their handlers and codes to their names
 * @see SyncTask
 */
public final class DataSourceRegistry {

    /**
     * Matching raw data with its appropriate aspect of the application via the supplied String
     * @param persistentName Tag for the particular aspect of the program pertinent to this data
     * @return An interface to be used for setting the data for this data type, or null if the name is unknown
     */
    public static SyncTask forName(String persistentName) {

        if (persistentName.equals("contacts")) {
            return new ContactsSync(1);

        } else if (persistentName.equals("profile")) {
            return new ProfileSync(2);

        } else if (persistentName.equals("messages")) {
            return new MessageSync(3);

        } else if (persistentName.equals("initial profile")) {
            return new RegistrationSync(4);

        } else if (persistentName.equals("groups")) {
            return new GroupMembershipSync(6);

        } else if (persistentName.equals("encounters")) {
            return new EncounterSync(7);

        } else if (persistentName.equals("status")) {
            return new StatusSync(8);

        } else if (persistentName.equals("common groups")) {
            return new CommonGroupsSync(9);

        } else if (persistentName.equals("places")) {
            return new PlaceSync(11);

        } else if (persistentName.equals("uBlog")) {
            return new UBlogPost(12);

        } else if (persistentName.equals("requests")) {
            return new FriendRequestSync(13);

        } else if (persistentName.equals("today's events")) {
            return new EventSync(18);

        } else if (persistentName.equals("location")) {
            return new NearPlacesRequest(19);

        } else {
            return null;
        }
    }

    /**
     * Returns the String associated with the data corresponding to the given code
     * @param code Data mapping to the return value
     * @return String tag label for the requested data
     */
    public static String nameOf(int code) {

        switch (code) {
            case 1:
                return "contacts";

            case 2:
                return "profile";

            case 3:
                return "messages";

            case 4:
                return "initial profile";

            case 13:
                return "requests";

            case 6:
                return "groups";

            case 20:
                return "registration";

            case 19:
                return "location";

            case 7:
                return "encounters";

            case 9:
                return "common groups";

            case 11:
                return "places";

            case 8:
                return "status";

            case 12:
                return "uBlog";

            case 18:
                return "today's events";

            default:
                return "data";
        }
    }
}
