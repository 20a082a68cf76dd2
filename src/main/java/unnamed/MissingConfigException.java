/*
 * Checked, with no fields or message; callers can tell it apart only by catching its type.
 */
package unnamed;

public final class MissingConfigException extends Exception {}
