package unnamed;

/**
 * Unchecked: MPowerDevice catches it around calls that declare only CommandException.
 */
public final class AuthException extends RuntimeException {}
