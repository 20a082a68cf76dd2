/*
 * Callback receiving a device, config string, dimmer-mode flag and an Exception.
 */
package unnamed;

public interface OperationCallback
{
    public abstract void onComplete(MPowerDevice device, String config, boolean dimmerMode, Exception error);
}
