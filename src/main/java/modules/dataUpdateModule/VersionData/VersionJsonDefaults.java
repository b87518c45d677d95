/*
 * Substitutes an empty JSONObject for null and passes any non-null object through unchanged.
 */
package modules.dataUpdateModule.VersionData;

import org.json.JSONObject;

public class VersionJsonDefaults {

    public static JSONObject orEmpty(JSONObject object) {
        return object != null ? object : new JSONObject();
    }
}
