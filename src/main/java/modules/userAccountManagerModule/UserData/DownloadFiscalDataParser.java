/*
 * Merges patron fiscal details from a server response into the stored user. It loads the current
 * user through UserSession, overlays the response fields with UserBuilder and saves the result
 * back with UserSession.savePatronInfo. Each JSON field that is missing, JSON null or empty leaves
 * the stored value unchanged, so this parser can fill in or overwrite fields but never clear them.
 * It returns 0 on success; any failure, including having no logged-in user, stores a
 * ParserException under "exception" in extras and returns 2.
 */
package modules.userAccountManagerModule.UserData;

import android.content.Context;
import android.os.Bundle;

import core.AppPreferences;
import core.communication.DownloadUtils;
import core.util.Logger;

import exceptions.NoUserLoggedException;
import exceptions.ParserException;

import modules.userAccountManagerModule.UserSession;

import org.json.JSONObject;

public class DownloadFiscalDataParser extends DownloadUtils.Parser {

    @Override
    public int parse(Context context, JSONObject jsonObject, Bundle extras) {
        try {

            // The raw body is logged before any field is read, so it is recorded even when parsing
            // fails below.
            Logger.info(jsonObject.toString());

            //update data
            UserBuilder userBuilder = new UserBuilder()
                    .withUser(loadCurrentUser(context))
                    .withPatronStateId(!jsonObject.isNull("StateId") ? jsonObject.getString("StateId") : null) // String/nullable
                    .withFirstName(!jsonObject.isNull("FirstName") ? jsonObject.getString("FirstName") : null) // String/nullable
                    .withLastName(!jsonObject.isNull("LastName") ? jsonObject.getString("LastName") : null) // String/nullable
                    .withAddressLine1(!jsonObject.isNull("AddressLine1") ? jsonObject.getString("AddressLine1") : null) // String/nullable
                    .withAddressLine2(!jsonObject.isNull("AddressLine2") ? jsonObject.getString("AddressLine2") : null) // String/nullable
                    .withAddressLine3(!jsonObject.isNull("AddressLine3") ? jsonObject.getString("AddressLine3") : null) // String/nullable
                    .withAddressLine4(!jsonObject.isNull("AddressLine4") ? jsonObject.getString("AddressLine4") : null); // String/nullable
            // build returns the same User instance that loadCurrentUser supplied, now carrying the
            // changed fields.
            User newUser = userBuilder.build();
            UserSession.savePatronInfo(AppPreferences.getInstance(context), newUser);

            return 0;
        } catch (Exception e) {
            // Only the caught exception's message is kept, wrapped as a ParserException; this is
            // the same 2-plus-"exception" convention the other parsers in this package use.
            extras.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }
    }

    /**
     * A NoUserLoggedException thrown here is caught in parse and turned into return code 2.
     */
    private User loadCurrentUser(Context context) throws NoUserLoggedException {
        return UserSession.getUser(AppPreferences.getInstance(context));
    }
}
