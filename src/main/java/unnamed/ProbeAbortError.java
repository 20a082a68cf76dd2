/*
 * Checked throwable with no message; it extends Throwable directly, so catch (Exception) blocks do
 * not catch it.
 */
package unnamed;

final class ProbeAbortError extends Throwable {
    ProbeAbortError() {
    }
}
