/*
 * Static factories for the JSON request bodies of user-account calls. Each method builds a new
 * JSONObject, puts its arguments under fixed key names and returns it, with no shared state. The
 * key literals are exactly what gets serialized, so renaming one changes the request that is sent.
 */
package modules.userAccountManagerModule.UserData;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBodies {
	
	/**
	 * Smallest body: it carries the account id alone.
	 */
	public static JSONObject clientIdBody(long id) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ClientId", id);
		
		return jsonObject;
	}
	
	/**
	 * clientIdPasswordBody and personalDataBody produce identical bodies.
	 */
	public static JSONObject clientIdPasswordBody(long id, String pass) throws JSONException {		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ClientId", id);
		jsonObject.put("Password", pass);
		
		return jsonObject;
	}

	/**
	 * Sends the current password alongside the new UserName.
	 */
	public static JSONObject userNameChangeBody(long id, String pass, String username)
			throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ClientId", id);
		jsonObject.put("Password", pass);
		jsonObject.put("UserName", username);

		return jsonObject;
	}

    /**
     * Carries both the current Password and a NewPassword together with the Email, so one body
     * covers an email change and a password change.
     */
    public static JSONObject emailChangeBody(long id, String pass, String email, String newPassword) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ClientId", id);
        jsonObject.put("Password", pass);
        jsonObject.put("Email", email);
        jsonObject.put("NewPassword", newPassword);
        
        return jsonObject;
    }

	/**
	 * With org.json, putting a null value removes the key, so any null name, state id or address
	 * line is left out of the body rather than sent as JSON null.
	 */
	public static JSONObject profileUpdateBody(long id, String pass,
			String fName, String lName, String statID, String addr1,
			String addr2, String addr3, String addr4) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ClientId", id);
		jsonObject.put("Password", pass);
		jsonObject.put("FirstName", fName);
		jsonObject.put("LastName", lName);
		jsonObject.put("StateId", statID);
		jsonObject.put("AddressLine1", addr1);
		jsonObject.put("AddressLine2", addr2);
        jsonObject.put("AddressLine3", addr3);
		jsonObject.put("AddressLine4", addr4);

		return jsonObject;
	}

	public static JSONObject emailBody(String email) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("Email", email);

		return jsonObject;
	}

	/**
	 * Uses the Email key where the other credential bodies use ClientId.
	 */
	public static JSONObject emailPasswordBody(String email, String password) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("Email", email);
		jsonObject.put("Password", password);

		return jsonObject;
	}

	/**
	 * NewDevice is always true here, and the current password travels under "Password", not
	 * "OldPassword".
	 */
	public static JSONObject newDeviceLoginBody(String email, String currPass, String newPass) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("Email", email);
		jsonObject.put("Password", currPass);
		jsonObject.put("NewPassword", newPass);
		jsonObject.put("NewDevice", true);

		return jsonObject;
	}

    /**
     * org.json rejects NaN and infinite doubles with a JSONException, so a missing location given
     * as Double.NaN fails here rather than being sent.
     */
    public static JSONObject userRegistrationBody(String userName, String email, String password, double latitude, double longitude)
            throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("UserName", userName);
        jsonObject.put("Email", email);
        jsonObject.put("Password", password);
        jsonObject.put("Latitude", latitude);
        jsonObject.put("Longitude", longitude);

        return jsonObject;
    }

	public static JSONObject personalDataBody(long id, String password) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ClientId", id);
		jsonObject.put("Password", password);
		return jsonObject;
	}

	/**
	 * This is the only body that sends the current password under "OldPassword"; the others use
	 * "Password".
	 */
	public static JSONObject passwordChangeBody(long id, String currPass, String newPass) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ClientId", id);
		jsonObject.put("OldPassword", currPass);
		jsonObject.put("NewPassword", newPass);
		return jsonObject;
	}
}
