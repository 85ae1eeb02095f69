package lanroro.io.drive;

import org.junit.Test;

/**
 * Runs in a JVM of its own: the default JavaMail session keeps the first login's authenticator.
 */
public class LoginTest {

    @Test(expected = AuthenticationException.class)
    public void wrongPasswordIsRefused() throws Exception {
        new Drive().login("drive.user@mail.example", "WRONG");
    }
}
