/*
 * Stand-in for the Cordova local-notification plug-in (de.appplant.cordova.plugin.notification):
 * the published plug-in lacks the members Sosta calls. Scheduled notifications are kept in
 * SharedPreferences as their options JSON, keyed by id.
 */
package de.appplant.cordova.plugin.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Manager {

    private static final String STORE = "de.appplant.cordova.plugin.notification";

    private final Context context;

    private Manager(Context context) {
        this.context = context;
    }

    public static Manager getInstance(Context context) {
        return new Manager(context);
    }

    public List<Notification> getAll() throws JSONException {
        List<Notification> notifications = new ArrayList<>();
        for (Object json : getStore(context).getAll().values()) {
            Options options = new Options(context).parse(new JSONObject((String) json));
            notifications.add(new Notification(context, options, null, null));
        }
        return notifications;
    }

    static SharedPreferences getStore(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
