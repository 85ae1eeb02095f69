package lanroro.io.drive;

/**
 * Login refused by the server: wrong user name or password.
 */
public class AuthenticationException extends Exception {

    /**
     * Wraps the server's refusal so the original failure stays available as the cause.
     */
    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
