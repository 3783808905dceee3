package imagemed.exception;

/**
 * A failure of the archive's own logic, such as a missing configuration or an unreadable record.
 */
public class IMException extends Exception {
    public IMException(String message) {
        super(message);
    }
}
