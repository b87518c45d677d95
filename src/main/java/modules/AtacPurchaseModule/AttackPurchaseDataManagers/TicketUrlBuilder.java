/*
 * Builds the signed purchase URL. The constructor reads the base URL saved through
 * PurchaseDataStore and fails, without a checked exception, when the context is null or no URL is
 * stored. The caller sets userId, sessionId and lang, then build() appends UserID, SessionID,
 * Timestamp, Lang and Hash in that order. Hash is StringCodec.hash of the same values joined with
 * a key string resource. The static getTicketTokenEndpointUrl is separate and reads a different
 * resource.
 */
package modules.AtacPurchaseModule.AttackPurchaseDataManagers;

import android.content.Context;

import core.util.Logger;

import exceptions.InvalidParametersException;
import exceptions.SDKNotInitializedException;

import java.util.Date;

import lombok.SneakyThrows;

import modules.serverTimeCorrectionModule.ServerTime;

import modules.util.StringCodec;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

/**
 * Builder of URL for Purchase operation
 */
public class TicketUrlBuilder {

    //region Variables

    //connections
    private Context context;

    //builder
    private final String queryPrefix = "?";

    private final String paramSeparator = "&";

    //placeholders
    private final String placeholder = "%PH%";

    /**
     * Each template is filled with String.replace on the "%PH%" placeholder; values are inserted
     * as given, without URL encoding.
     */
    private final String userIdParam = "UserID=%PH%";

    private final String langParam = "Lang=%PH%";

    private final String sessionIdParam = "SessionID=%PH%";

    private final String timestampParam = "Timestamp=%PH%";

    private final String hashParam = "Hash=%PH%";

    private String baseUrl;

    private long userId;

    private String sessionId;

    private String lang;

    //endregion

    //region Constructors

    @SneakyThrows
    public TicketUrlBuilder(Context c) {

        if (c == null)
            throw new SDKNotInitializedException();
        else
            this.context = c;

        // Reading the URL here makes construction fail as soon as no purchase URL has been saved,
        // before any setter runs.
        baseUrl = PurchaseDataStore.getPurchaseUrl(context);
    }

    public static String getTicketTokenEndpointUrl(Context context) {
        return context.getString(R.string.get_ticket_token_endpoint_url);
    }

    //endregion

    //region Builder methods

    private String computeHash(String userId, String sessionId, String startTime, String lang) {
        // Values are joined with no separators in the order userId, sessionId, timestamp, lang,
        // key; for example 42, "abc", 1234 and "en" give "42abc1234en" followed by the key. They
        // must be the same strings placed in the query.
        String s = userId + sessionId + startTime + lang + context.getString(R.string.web_logic_connection_key);
        return StringCodec.hash(s);
    }

    @SneakyThrows
    public String build() {

        /*
        query string structure:
        UserID=%PH%&SessionID=%PH%&Timestamp=%PH%&Lang=%PH%&Hash=%PH%
         */

        StringBuilder sb = new StringBuilder();

        // Taken once so the Timestamp parameter and the hash input match; wrapping in Date and
        // calling getTime returns the same long.
        long unixTimestamp = new Date(ServerTime.getServerTime(0)).getTime();

        //base
        sb.append(baseUrl);

        //UserID
        if (userId != 0) {
            sb.append(queryPrefix).append(userIdParam.replace(placeholder, Long.toString(userId)));
        } else
            throw new InvalidParametersException();

        //SessionID
        if (sessionId != null)
            sb.append(paramSeparator).append(sessionIdParam.replace(placeholder, sessionId));
        else
            throw new PurchaseProcessException("GUID Exception");

        //Timestamp
        sb.append(paramSeparator).append(timestampParam.replace(placeholder, Long.toString(unixTimestamp)));
        //Lang
        if (lang != null)
            sb.append(paramSeparator).append(langParam.replace(placeholder, lang));
        else
            throw new PurchaseProcessException("Lang Exception");

        //Hash
        sb.append(paramSeparator).append(hashParam.replace(placeholder, computeHash(Long.toString(userId), sessionId, Long.toString(unixTimestamp), lang)));

        Logger.info("generated session ID " + sessionId + ", " + sb.toString());

        return sb.toString();
    }

    public TicketUrlBuilder setUserId(long userId) {
        this.userId = userId;
        return this;
    }

    public TicketUrlBuilder setLang(String lang) {
        this.lang = lang;
        return this;
    }

    public TicketUrlBuilder setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    //endregion
}
