/*
 * Stand-in for the Cordova local-notification plug-in (de.appplant.cordova.plugin.notification):
 * the published plug-in lacks the members Sosta calls. The options of one notification, kept as
 * their JSON dict ("id", "ongoing", "at" in seconds, "text", "data" as JSON text).
 */
package de.appplant.cordova.plugin.notification;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Options {

    private JSONObject dict = new JSONObject();

    public Options(Context context) {
    }

    /**
     * Takes a copy, so changes leave the parsed dict alone.
     */
    public Options parse(JSONObject options) throws JSONException {
        dict = new JSONObject(options.toString());
        return this;
    }

    public JSONObject getDict() {
        return dict;
    }

    public boolean isOngoing() {
        return dict.optBoolean("ongoing");
    }

    public void setAt(long seconds) throws JSONException {
        dict.put("at", seconds);
    }

    public void setText(String text) throws JSONException {
        dict.put("text", text);
    }

    public void setExtra(JSONObject extra) throws JSONException {
        dict.put("data", extra.toString());
    }
}
