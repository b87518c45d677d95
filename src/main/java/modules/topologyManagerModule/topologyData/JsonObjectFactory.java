/*
 * Static factory that returns a new, empty org.json JSONObject on each call.
 */
package modules.topologyManagerModule.topologyData;

import org.json.JSONObject;

public class JsonObjectFactory {
	public static JSONObject createJsonObject() {
		return new JSONObject();
	}

}
