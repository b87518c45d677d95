/*
 * Builds a BaseResponse whose body is a User carrying only the ClientId from a registration
 * response, stores it in extras under "response" and returns 0. A missing or non-integer ClientId
 * goes to the catch, which stores a ParserException under "exception" and returns 2.
 */
package modules.userAccountManagerModule.UserData;

import android.content.Context;
import android.os.Bundle;

import core.communication.BaseResponse;
import core.communication.DownloadUtils;
import core.util.Logger;

import exceptions.ParserException;

import org.json.JSONObject;

public class UserRegistrationParser extends DownloadUtils.Parser {
    @Override
    public int parse(Context context, JSONObject jsonObject, Bundle extras) {
        try {

            Logger.info(jsonObject.toString());

            //create successful response
            BaseResponse response = new BaseResponse();

            //gets user information from the response
            User user = new User();
            // Name, email and password are not taken from this body, so the resulting User fails
            // UserBuilder.validate until they are set.
            user.setId(jsonObject.getInt("ClientId"));

            response.setBody(user);
            extras.putSerializable("response", response);

            return 0; //User registered successfully
        } catch (Exception e) {
            extras.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }
    }
}
