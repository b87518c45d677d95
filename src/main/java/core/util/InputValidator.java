package core.util;

import java.util.regex.Pattern;

/**
 * Checks of the user's input before it is sent to the server.
 */
public class InputValidator {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /** A user name: an e-mail address or a plain name, without spaces, 3 to 64 characters. */
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9._%+@-]{3,64}$");

    public static boolean isValidUsername(String username) {
        return username != null && USERNAME.matcher(username).matches();
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
