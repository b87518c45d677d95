package net.velberio.plugins.Vix;

/**
 * Listener that PlusHandler notifies with interim status JSON through onStillWorking, or with
 * onFinish when a task completes.
 */
public interface OnTaskFinished {
    public void onStillWorking(String status);
    public void onFinish();
}
