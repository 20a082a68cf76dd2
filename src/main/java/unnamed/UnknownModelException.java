/*
 * Checked exception without a message; callers tell it apart by its class alone.
 */
package unnamed;

public final class UnknownModelException extends Exception {}
