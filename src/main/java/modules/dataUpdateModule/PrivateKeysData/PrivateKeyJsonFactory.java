/*
 * Supplies a new, empty JSONObject on each call, with nothing prefilled.
 */
package modules.dataUpdateModule.PrivateKeysData;

import org.json.JSONObject;

public class PrivateKeyJsonFactory {
    public static JSONObject create() {
        return new JSONObject();
    }
}
