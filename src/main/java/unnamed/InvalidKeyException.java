/*
 * Checked; it has the same simple name as java.security.InvalidKeyException, so imports must pick
 * one.
 */
package unnamed;

public final class InvalidKeyException extends Exception {

    public InvalidKeyException(String message) {
        super(message);
    }
}
