package tomtom.platform;

/** User management API */
public class UserManager {
    /**
     * Throws RuntimeException. wipeUser takes an int user id.
     */
    public UserManager() { throw new RuntimeException("stub"); }

    /**
     * Wipe the user data and files.
     * @param userId the userid to wipe
     */
    public void wipeUser(int userId) { throw new RuntimeException("stub"); }
}
