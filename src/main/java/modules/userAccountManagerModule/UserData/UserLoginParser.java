/*
 * Turns a login response into a BaseResponse whose body is a new User holding the id and name,
 * plus a lockout deferral when one is given, and stores it in extras under "response". A missing
 * ClientId or UserName, or a date that cannot be parsed, lands in the catch, which stores a
 * ParserException under "exception" and returns 2.
 */
package modules.userAccountManagerModule.UserData;

import android.content.Context;
import android.os.Bundle;

import core.communication.BaseResponse;
import core.communication.DownloadUtils;
import core.util.JsonDateConverter;
import core.util.Logger;

import exceptions.ParserException;

import org.json.JSONObject;

public class UserLoginParser extends DownloadUtils.Parser {
    @Override
    public int parse(Context context, JSONObject jsonObject, Bundle extras) {
        try {

            Logger.info("login parser " + jsonObject.toString());

            //Parse the response
            BaseResponse response = new BaseResponse();
            User user = new User();
            // Email, password and the logged-in flag stay unset on this User, so
            // UserBuilder.validate would reject it until they are added.
            user.setId(jsonObject.getInt("ClientId"));
            user.setName(jsonObject.getString("UserName"));
            // When LockoutUntilDateUtc is absent or JSON null, the User stays undeferred, as the
            // constructor left it.
            if (jsonObject.has("LockoutUntilDateUtc") && !jsonObject.isNull("LockoutUntilDateUtc")) {
                user.setDeferredUntil(JsonDateConverter.parseDate(jsonObject.getString("LockoutUntilDateUtc")));
            }
            response.setBody(user);
            extras.putSerializable("response", response);

            return 0;
        } catch (Exception e) {
            extras.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }
    }
}
