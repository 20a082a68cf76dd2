/*
 * Checked exception with no message; callers must catch or declare it.
 */
package unnamed;

public final class CommandException extends Exception {}
