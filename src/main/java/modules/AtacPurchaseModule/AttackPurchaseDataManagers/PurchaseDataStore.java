/*
 * Stores and reads back, through AppPreferences, a purchase GUID and the purchase base URL, each
 * under a key passed through StringCodec.encode. generateGuid makes a random UUID and saves it,
 * replacing any earlier one, and clearGuid removes it. getGuid and getPurchaseUrl throw
 * PurchaseProcessException when nothing is stored, so a save must come first. Because of
 * @SneakyThrows, getPurchaseUrl declares no exception yet can still throw one.
 */
package modules.AtacPurchaseModule.AttackPurchaseDataManagers;

import android.content.Context;

import core.AppPreferences;

import lombok.SneakyThrows;

import modules.util.StringCodec;

import java.util.UUID;

public class PurchaseDataStore {

    //region Custom logic

    public static String generateGuid(Context context) {
        String guid = UUID.randomUUID().toString();
        saveGuid(context,guid);
        return guid;
    }

    public static void savePurchaseUrl(Context context, String url) {
        AppPreferences.getInstance(context).putString(StoredKeys.purchaseUrlKey, url);
    }

    @SneakyThrows
    public static String getPurchaseUrl(Context context) {
        // The null default marks the missing case, so only an absent entry throws; a stored empty
        // string is returned as is.
        String url = AppPreferences.getInstance(context).getStringOrDefault(StoredKeys.purchaseUrlKey, null);
        if (url == null)
            throw new PurchaseProcessException("No purchase URL Exception.");
        return url;
    }

    public static void saveGuid(Context context,String guid) {
        AppPreferences.getInstance(context).putString(StoredKeys.guidKey, guid);
    }

    public static String getGuid(Context context) throws PurchaseProcessException {
        String guid = AppPreferences.getInstance(context).getStringOrDefault(StoredKeys.guidKey, null);
        if (guid == null) {
            throw new PurchaseProcessException("GUID Exception");
        }
        return guid;
    }

    public static void clearGuid(Context context) {
        AppPreferences.getInstance(context).remove(StoredKeys.guidKey);
    }

    //endregion

    //region Classes

    public static class StoredKeys {
        private static final String guidKey = StringCodec.encode("stored_guid");
        private static final String purchaseUrlKey = StringCodec.encode("stored_Purchase_URL");
    }

    //endregion
}
