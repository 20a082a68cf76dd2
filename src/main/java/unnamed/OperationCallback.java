package unnamed;

public interface OperationCallback
{
    public abstract void onComplete(MPowerDevice device, String message, boolean success, Exception exception);
}
