/*
 * Checked exception without a message; only its type tells callers what failed.
 */
package unnamed;

public final class FirmwareMismatchException extends Exception {}
