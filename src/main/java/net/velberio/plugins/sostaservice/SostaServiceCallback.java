package net.velberio.plugins.sostaservice;

/**
 * Result of a parking-service call: the value on success; on failure, the value the call started
 * from and the cause.
 */
public interface SostaServiceCallback<T> {
    void onSuccess(T result);

    void onFailure(T source, Exception cause);
}
