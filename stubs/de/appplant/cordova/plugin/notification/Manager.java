package de.appplant.cordova.plugin.notification;

import android.content.Context;

import java.util.List;

public class Manager {
    public static Manager getInstance(Context context) { throw new UnsupportedOperationException("PENDING"); }
    public List<Notification> getAll() { throw new UnsupportedOperationException("PENDING"); }
}
