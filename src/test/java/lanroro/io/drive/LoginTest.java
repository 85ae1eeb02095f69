package lanroro.io.drive;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Runs in a JVM of its own: the default JavaMail session keeps the first login's authenticator.
 */
public class LoginTest {

    @Test
    public void wrongPasswordIsRefusedAndReconnectLogsInAgain() throws Exception {
        // Closing a drive that never logged in returns false rather than throwing.
        assertFalse("close before login", new Drive().close());
        try {
            // A refused login throws AuthenticationException instead of returning false.
            new Drive().login("drive.user@mail.example", "WRONG");
            fail("a wrong password is refused");
        } catch (AuthenticationException expected) {
        }

        // The session's authenticator still holds the wrong password: reconnect uses the drive's.
        Drive d = new Drive();
        assertTrue(d.login("drive.user@mail.example", "PASSWORD"));
        DriveTest.await("connected", d::connected);
        // Reconnect has to succeed even though the session's authenticator holds the wrong
        // password.
        assertTrue(d.reconnect());
        DriveTest.await("reconnected", d::connected);
        assertFalse(d.logout());
    }
}
