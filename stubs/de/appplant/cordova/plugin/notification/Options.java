package de.appplant.cordova.plugin.notification;

import android.content.Context;

import org.json.JSONObject;

public class Options {
    public Options(Context context) { throw new UnsupportedOperationException("PENDING"); }
    public Options parse(JSONObject options) { throw new UnsupportedOperationException("PENDING"); }
    public JSONObject getDict() { throw new UnsupportedOperationException("PENDING"); }
    public boolean isOngoing() { throw new UnsupportedOperationException("PENDING"); }
    public void setAt(long seconds) { throw new UnsupportedOperationException("PENDING"); }
    public void setText(String text) { throw new UnsupportedOperationException("PENDING"); }
    public void setExtra(JSONObject extra) { throw new UnsupportedOperationException("PENDING"); }
}
