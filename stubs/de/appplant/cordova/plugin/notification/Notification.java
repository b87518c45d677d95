package de.appplant.cordova.plugin.notification;

import android.content.Context;

public class Notification {
    public android.app.Notification.Builder builder;
    public Notification(Context context, Options options, android.app.Notification.Builder builder, Class<?> receiver) { throw new UnsupportedOperationException("PENDING"); }
    public int getId() { throw new UnsupportedOperationException("PENDING"); }
    public Options getOptions() { throw new UnsupportedOperationException("PENDING"); }
    public void schedule() { throw new UnsupportedOperationException("PENDING"); }
    public void cancel() { throw new UnsupportedOperationException("PENDING"); }
}
