package common;

/**
 * The signed-in user. current is null while nobody is signed in; Ralnevan.initialize() signs
 * the device's user in.
 */
public class UserSession {
    public static volatile UserSession current = null;

    public final String userId;

    public UserSession(String userId) {
        this.userId = userId;
    }
}
