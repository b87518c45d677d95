/*
 * Gathers the SDK's settings. The reseller credentials, the online activation flag and the
 * instance validity time are stored in AppPreferences under encoded keys, while the base URL and
 * the defaults come from app resources. Getters that go through AppPreferences need a non-null
 * Context the first time, because AppPreferences.getInstance throws without one. The save methods
 * take either a Context or an AppPreferences already in hand.
 */
package core;

import android.content.Context;
import android.content.res.Resources;

import exceptions.SDKNotInitializedException;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

import modules.util.StringCodec;

public class SdkConfig {
    /**
     * Keys are encoded once at class load, and readers and writers use these same fields, so they
     * always agree on the key.
     */
    private static final String resellerIdKey = StringCodec.encode("reseller_id");
    private static final String resellerKeyKey = StringCodec.encode("reseller_key");
    private static final String onlineActivationKey = StringCodec.encode("online_activation");
    private static final String instanceValidityTimeKey = StringCodec.encode("instance_validity_time");

    //Reseller Id
    public static String getResellerId(Context context) {
        // Returns null until saveResellerCredentials has stored an identifier.
        return AppPreferences.getInstance(context).getString(resellerIdKey);
    }

    public static void saveInstanceValidityTime(AppPreferences preferences, int value) {
        preferences.putInt(instanceValidityTimeKey, value);
    }

    public static void saveOnlineActivation(AppPreferences preferences, boolean value) {
        preferences.putBoolean(onlineActivationKey, value);
    }

    //Base URL
    public static String getBaseUrl(Context context) throws SDKNotInitializedException {
        if (context != null) {
            Resources resources = context.getResources();

            return resources.getString(R.string.base_url);
        } else {
            throw new SDKNotInitializedException();
        }
    }

    public static String getMtsServiceUrl(Context context) throws SDKNotInitializedException {
        // No slash is added here, so base_url must end with one for the path to be valid.
        return getBaseUrl(context) + "MtsService.svc";
    }

    //Reseller credentials
    public static String getResellerKeyOrThrow(Context context) throws  SDKNotInitializedException {
        // The explicit null check gives the same exception as AppPreferences would, but through a
        // declared throws clause.
        if (context != null) {
            return getResellerKey(context);
        } else {
            throw new SDKNotInitializedException();
        }
    }

    public static void saveResellerCredentials(Context context, String identifier, String password) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);

        appPreferences.putString(resellerIdKey, identifier);
        // The two values are committed one after the other, not together in a single commit.
        appPreferences.putString(resellerKeyKey, password);
    }

    public static String getResellerKey(Context context) {
        return AppPreferences.getInstance(context).getString(resellerKeyKey);
    }

    //Online Activation
    public static boolean isOnlineTicketActivationDisabled(Context context) {
        // Inverts the stored flag. When nothing is stored, the resource default decides, so a
        // default of true makes this return false.
        return !AppPreferences.getInstance(context).getBoolean(onlineActivationKey,
                context.getResources().getBoolean(R.bool.default_online_ticket_activation));
    }

    //Instance Validity
    public static int getInstanceValidityTime(Context context) {
        // Falls back to the resource integer until saveInstanceValidityTime has stored a value.
        return AppPreferences.getInstance(context).getInt(instanceValidityTimeKey,
                context.getResources().getInteger(R.integer.default_instance_validity_time));
    }

}
