/*
 * Supplies a new, empty JSONObject on each call, with nothing prefilled.
 */
package modules.flashPassManagerModule.FlashPassAnimData;

import org.json.JSONObject;

public class FlashPassJsonFactory {
    public static JSONObject create() {
        return new JSONObject();
    }
}
