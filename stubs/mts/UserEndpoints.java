/*
 * Part of the ticketing server stand-in (see MtsServer): the user accounts. Users live in memory;
 * each is found by its ClientId, or at login and password reset by its Email or UserName, and is
 * bound to the DeviceNumber it registered or last moved to. Passwords are kept as the SDK sends
 * them (encoded) and compared as they are. Refusals use the codes the SDK knows (APIResponse):
 * 3 login with a wrong e-mail or password, 5 unknown client, 6 unknown e-mail, 101 empty field,
 * 103 e-mail or name already registered, 114 wrong password, 116 account bound to another device.
 */
package mts;

import java.util.HashMap;
import java.util.Map;

import modules.util.StringCodec;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEndpoints {

    private static final String[] PERSONAL_DATA = {"FirstName", "LastName", "StateId", "AddressLine1",
            "AddressLine2", "AddressLine3", "AddressLine4"};

    private static class User {
        long id;
        String userName, email, password, device;
        boolean resetRequested;
        JSONObject personalData = new JSONObject();
    }

    private final Map<Long, User> users = new HashMap<>();
    private long nextId = 1;

    UserEndpoints(MtsServer server) {
        server.register("/registration/clients", this::register);
        server.register("/login", this::login);
        server.register("/changeUserDetails", this::changeDetails);
        server.register("/changePassword", this::changePassword);
        server.register("/resetPassword", this::resetPassword);
        server.register("/deleteAccount", this::delete);
        server.register("/fillPersonalData", this::fillPersonalData);
        server.register("/getPersonalData", request -> copy(client(request, "Password").personalData, new JSONObject()));
    }

    /**
     * What the page of the reset link does when the user picks a new password there: it stores the
     * password encoded as the SDK encodes it. False when no reset was requested for the account.
     */
    public synchronized boolean followResetLink(String account, String newPassword) {
        User user = byAccount(account);
        if (user == null || !user.resetRequested) {
            return false;
        }
        user.password = StringCodec.encode(user.email.toLowerCase() + newPassword);
        user.resetRequested = false;
        return true;
    }

    private synchronized JSONObject register(JSONObject request) throws MtsServer.MtsError, JSONException {
        User user = new User();
        user.userName = required(request, "UserName");
        user.email = required(request, "Email");
        user.password = required(request, "Password");
        if (byAccount(user.userName) != null || byAccount(user.email) != null) {
            throw new MtsServer.MtsError(103, "E-mail is already registered", "Email");
        }
        user.device = request.getString("DeviceNumber");
        user.id = nextId++;
        users.put(user.id, user);
        return new JSONObject().put("ClientId", user.id);
    }

    /** Login by e-mail or user name; with NewDevice the account moves here, taking NewPassword if sent. */
    private synchronized JSONObject login(JSONObject request) throws MtsServer.MtsError, JSONException {
        User user = byAccount(request.optString("Email"));
        if (user == null || !user.password.equals(request.optString("Password"))) {
            throw new MtsServer.MtsError(3, "Login failed due to wrong e-mail or password", "Password");
        }
        if (request.optBoolean("NewDevice")) {
            user.device = request.getString("DeviceNumber");
            user.password = request.optString("NewPassword", user.password);
        }
        checkDevice(user, request);
        return new JSONObject().put("ClientId", user.id).put("UserName", user.userName);
    }

    private synchronized JSONObject changeDetails(JSONObject request) throws MtsServer.MtsError, JSONException {
        User user = client(request, "Password");
        String userName = request.optString("UserName"), email = request.optString("Email");
        User other = byAccount(userName.isEmpty() ? email : userName);
        if (other != null && other != user) {
            throw new MtsServer.MtsError(103, "E-mail is already registered", userName.isEmpty() ? "Email" : "UserName");
        }
        if (!userName.isEmpty()) {
            user.userName = userName;
        }
        if (!email.isEmpty()) {
            user.email = email;
            user.password = required(request, "NewPassword");
        }
        return new JSONObject();
    }

    private synchronized JSONObject changePassword(JSONObject request) throws MtsServer.MtsError, JSONException {
        client(request, "OldPassword").password = required(request, "NewPassword");
        return new JSONObject();
    }

    /** By ClientId (logged in) or by Email (logged out): the reset link goes to the account's mail. */
    private synchronized JSONObject resetPassword(JSONObject request) throws MtsServer.MtsError {
        User user = request.has("ClientId") ? users.get(request.optLong("ClientId")) : byAccount(request.optString("Email"));
        if (user == null) {
            throw request.has("ClientId") ? new MtsServer.MtsError(5, "Not existing client", "ClientId")
                    : new MtsServer.MtsError(6, "Wrong e-mail", "Email");
        }
        user.resetRequested = true;
        return new JSONObject();
    }

    private synchronized JSONObject delete(JSONObject request) throws MtsServer.MtsError, JSONException {
        users.remove(client(request, "Password").id);
        return new JSONObject();
    }

    private synchronized JSONObject fillPersonalData(JSONObject request) throws MtsServer.MtsError, JSONException {
        User user = client(request, "Password");
        user.personalData = copy(request, new JSONObject());
        return new JSONObject();
    }

    /** The user of ClientId, when the password under the given field is its own and the device its own. */
    private synchronized User client(JSONObject request, String passwordField) throws MtsServer.MtsError {
        User user = users.get(request.optLong("ClientId"));
        if (user == null) {
            throw new MtsServer.MtsError(5, "Not existing client", "ClientId");
        }
        if (!user.password.equals(request.optString(passwordField))) {
            throw new MtsServer.MtsError(114, "Wrong password", passwordField);
        }
        checkDevice(user, request);
        return user;
    }

    private static void checkDevice(User user, JSONObject request) throws MtsServer.MtsError {
        if (!user.device.equals(request.optString("DeviceNumber"))) {
            throw new MtsServer.MtsError(116, "Wrong device number for client", "DeviceNumber");
        }
    }

    private User byAccount(String account) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(account) || user.userName.equalsIgnoreCase(account)) {
                return user;
            }
        }
        return null;
    }

    private static String required(JSONObject request, String field) throws MtsServer.MtsError {
        String value = request.optString(field);
        if (value.isEmpty()) {
            throw new MtsServer.MtsError(101, "Invalid parameter format", field);
        }
        return value;
    }

    private static JSONObject copy(JSONObject from, JSONObject to) throws JSONException {
        for (String field : PERSONAL_DATA) {
            if (from.has(field)) {
                to.put(field, from.get(field));
            }
        }
        return to;
    }
}
