/*
 * Checked and message-less: getMessage returns null, and the type is the signal.
 */
package unnamed;

public final class LegacyDeviceException extends Exception {}
