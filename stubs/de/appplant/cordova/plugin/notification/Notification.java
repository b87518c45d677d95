/*
 * Stand-in for the Cordova local-notification plug-in (de.appplant.cordova.plugin.notification):
 * the published plug-in lacks the members Sosta calls. A notification is scheduled by storing its
 * options under its id in Manager's store, replacing one with the same id, and cancelled by
 * removing them; nothing is posted to the system.
 */
package de.appplant.cordova.plugin.notification;

import android.content.Context;

public class Notification {

    public android.app.Notification.Builder builder;

    private final Context context;
    private final Options options;

    public Notification(Context context, Options options, android.app.Notification.Builder builder, Class<?> receiver) {
        this.context = context;
        this.options = options;
        this.builder = builder;
    }

    public int getId() {
        return options.getDict().optInt("id");
    }

    public Options getOptions() {
        return options;
    }

    public void schedule() {
        Manager.getStore(context).edit().putString("" + getId(), options.getDict().toString()).commit();
    }

    public void cancel() {
        Manager.getStore(context).edit().remove("" + getId()).commit();
    }
}
