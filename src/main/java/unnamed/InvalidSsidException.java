/*
 * Checked exception whose only content is the message passed to super.
 */
package unnamed;

public final class InvalidSsidException extends Exception {

    public InvalidSsidException(String message) {
        super(message);
    }
}
