/*
 * Unchecked exception that carries a message and the exception that caused it.
 */
package unnamed;

public final class WrappedException extends RuntimeException {

    public WrappedException(String message, Exception wrapped) {
        super(message, wrapped);
    }

}
