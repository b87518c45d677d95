/*
 * Keeps the signed-in user's state in AppPreferences under StringCodec-encoded keys and rebuilds a
 * User from it. Flags are stored as StringCodec.encodeBoolean strings and read back by comparing
 * with the encoded true, so a missing entry counts as false. saveUser writes the account fields
 * after a login or registration, and getUser reads them back. logOut and clearUser wipe those
 * fields along with card data, deferral state and purchased tickets. Account deferral and
 * password-change requests are each tracked as a flag plus a time in milliseconds, stored under
 * separate keys.
 */
package modules.userAccountManagerModule;

import android.content.Context;

import core.AppPreferences;
import core.TicketDatabase;

import core.util.DateFormatter;
import core.util.Logger;

import exceptions.AccountDeferredException;
import exceptions.NoUserLoggedException;
import exceptions.SDKNotInitializedException;

import java.util.Calendar;
import java.util.Date;

import modules.util.StringCodec;
import modules.serverTimeCorrectionModule.ServerTime;
import modules.ticketManagerModule.TicketStore;
import modules.userAccountManagerModule.UserData.User;
import modules.userAccountManagerModule.UserData.UserBuilder;

import sdk.APIProvider;

/**
 * Every member is static and takes the preference store as an argument, except saveUser, which
 * obtains the store from a Context.
 */
public class UserSession {

    /**
     * The keys are computed once, when the class loads. Every read and write here must go through
     * these names; changing a plain key string makes values saved under the old name unreachable.
     */
    public static class UserPrefKeys {
        private static final String loggedInKey = StringCodec.encode("logged_in");
        private static final String requestedPswdChangeKey = StringCodec.encode("requested_pswd_change");
        private static final String passwordChangeRequestTimeKey = StringCodec.encode("password_change_request_time");
        private static final String registeredKey = StringCodec.encode("registered");
        private static final String emailKey = StringCodec.encode("email");
        private static final String usernameKey = StringCodec.encode("username");
        private static final String passwordKey = StringCodec.encode("password");
        private static final String userIdKey = StringCodec.encode("user_id");

        private static final String patronStateIdKey = StringCodec.encode("patron_state_id");
        private static final String patronFirstNameKey = StringCodec.encode("patron_first_name");
        private static final String patronLastNameKey = StringCodec.encode("patron_last_name");
        private static final String patronAddress1Key = StringCodec.encode("patron_address1");
        private static final String patronAddress2Key = StringCodec.encode("patron_address2");
        private static final String patronAddress3Key = StringCodec.encode("patron_address3");
        private static final String patronAddress4Key = StringCodec.encode("patron_address4");

        /**
         * hasCard checks only this flag; clearCard removes the three card keys below and sets the
         * flag to false.
         */
        private static final String hasCardKey = StringCodec.encode("has_card");

        private static final String cardBrandKey = StringCodec.encode("card_brand");
        private static final String paymentIdKey = StringCodec.encode("payment_id");
        private static final String cardNameKey = StringCodec.encode("card_name");

        /**
         * The deferral flag and its end time are written together by setDeferredUntil and cleared
         * together by clearUser and clearDeferred.
         */
        private static final String accountDeferredKey = StringCodec.encode("user_account_deferred");
        private static final String accountDeferredUntilKey = StringCodec.encode("user_account_deferred_until");

    }

    /**
     * A missing email, name or password reads as null, and a missing id reads as -1. The deferral
     * time is copied only while the deferral flag is set; otherwise the builder's deferral is
     * reset, so a stale end time never reaches the User.
     */
    public static User getUser(AppPreferences preferences) throws NoUserLoggedException {
        UserBuilder builder = new UserBuilder().withUser(new User())
                .withEmail(preferences.getStringOrDefault(UserPrefKeys.emailKey, null))
                .withName(preferences.getStringOrDefault(UserPrefKeys.usernameKey, null))
                .withPassword(preferences.getStringOrDefault(UserPrefKeys.passwordKey, null))
                .withId(preferences.getLong(UserPrefKeys.userIdKey, -1L))
                .withLoggedIn(isLoggedIn(preferences))
                .withPreviouslyRegistered(isRegistered(preferences))
                .withPatronStateId(preferences.getString(UserPrefKeys.patronStateIdKey))
                .withFirstName(preferences.getString(UserPrefKeys.patronFirstNameKey))
                .withLastName(preferences.getString(UserPrefKeys.patronLastNameKey))
                .withAddressLine1(preferences.getString(UserPrefKeys.patronAddress1Key))
                .withAddressLine2(preferences.getString(UserPrefKeys.patronAddress2Key))
                .withAddressLine3(preferences.getString(UserPrefKeys.patronAddress3Key))
                .withAddressLine4(preferences.getString(UserPrefKeys.patronAddress4Key));

        if (isAccountDeferred(preferences)) {
            builder.withDeferredUntil(getDeferredUntil(preferences));
        } else {
            builder.resetDeferral();
        }


        return builder.validate().build();
    }

    /**
     * Stores the account fields and both flags but not the patron fields, which savePatronInfo
     * writes. Tickets are dropped only when both the stored email and the stored password differ
     * from the new user's. For example, stored email a@x replaced by b@y with a different password
     * drops both tables, while the same email with a new password keeps them.
     */
    public static void saveUser(Context context, User user) throws AccountDeferredException, SDKNotInitializedException {
        AppPreferences appPreferences = AppPreferences.getInstance(context);

        // a different user drops the stored tickets
        if (!appPreferences.getStringOrDefault(UserPrefKeys.emailKey, "").equals(user.getEmail())
                && !appPreferences.getStringOrDefault(UserPrefKeys.passwordKey, "").equals(user.getPassword())) {

            // The tables are opened through APIProvider's context, not the Context passed in.
            TicketDatabase.getInstance(APIProvider.getContext()).dropTable("Purchased_Tickets");
            TicketDatabase.getInstance(APIProvider.getContext()).dropTable("Offline_Activated_Tickets");
        }

        appPreferences.putString(UserPrefKeys.emailKey, user.getEmail());
        appPreferences.putString(UserPrefKeys.usernameKey, user.getName());
        appPreferences.putString(UserPrefKeys.passwordKey, user.getPassword());
        appPreferences.putLong(UserPrefKeys.userIdKey, user.getId());
        appPreferences.putString(UserPrefKeys.loggedInKey, StringCodec.encodeBoolean(user.isLoggedIn()));
        appPreferences.putString(UserPrefKeys.registeredKey, StringCodec.encodeBoolean(user.isPreviouslyRegistered()));

        // The fields and the deferral end are written before the throw, so a caller that catches
        // AccountDeferredException still finds the user stored.
        if (user.isAccountDeferred()) {
            setDeferredUntil(appPreferences, user.getDeferredUntil());
            throw new AccountDeferredException(user.getDeferredUntil());
        }
    }

    /**
     * Writes the flag and the end time together; getUser reads the time back only while the flag
     * is true.
     */
    public static void setDeferredUntil(AppPreferences prefs, long deferredUntil) {
        prefs.putString(UserPrefKeys.accountDeferredKey, StringCodec.encodeBoolean(true));
        prefs.putLong(UserPrefKeys.accountDeferredUntilKey, deferredUntil);
    }

    /**
     * When the logged-in flag doesn't read true, this throws NoUserLoggedException and leaves
     * everything untouched; clearUser itself makes no such check.
     */
    public static void logOut(AppPreferences preferences, TicketDatabase ticketDatabase) throws NoUserLoggedException {
        if (!isLoggedIn(preferences)) {
            throw new NoUserLoggedException();
        }
        clearUser(preferences, ticketDatabase);
    }

    public static void setUsername(AppPreferences preferences, String username) {
        preferences.putString(UserPrefKeys.usernameKey, username);
    }

    /**
     * The only writer of the patron keys in this class; getUser reads them back, and clearUser
     * removes them.
     */
    public static void savePatronInfo(AppPreferences appPreferences, User user) {
        appPreferences.putString(UserPrefKeys.patronStateIdKey, user.getPatronStateId());
        appPreferences.putString(UserPrefKeys.patronFirstNameKey, user.getFirstName());
        appPreferences.putString(UserPrefKeys.patronLastNameKey, user.getLastName());
        appPreferences.putString(UserPrefKeys.patronAddress1Key, user.getAddressLine1());
        appPreferences.putString(UserPrefKeys.patronAddress2Key, user.getAddressLine2());
        appPreferences.putString(UserPrefKeys.patronAddress3Key, user.getAddressLine3());
        appPreferences.putString(UserPrefKeys.patronAddress4Key, user.getAddressLine4());
    }

    public static void setLoggedIn(AppPreferences preferences, boolean isLoggedIn) {
        preferences.putString(UserPrefKeys.loggedInKey, StringCodec.encodeBoolean(isLoggedIn));
    }

    /**
     * The time is written only when isRequested is true and a time is given. Clearing a request
     * leaves the old time stored, but isPasswordChangeRequested reads the time only while the flag
     * is set.
     */
    public static void setPasswordChangeRequested(AppPreferences preferences, boolean isRequested, Long timeRequestedInMillis) {
        preferences.putString(UserPrefKeys.requestedPswdChangeKey, StringCodec.encodeBoolean(isRequested));
        if (isRequested && timeRequestedInMillis != null) {
            preferences.putLong(UserPrefKeys.passwordChangeRequestTimeKey, timeRequestedInMillis);
        }
    }

    /**
     * Account and patron keys are removed, while the logged-in and registered flags are set to the
     * encoded false rather than removed. The card is cleared only when hasCard reports one, and
     * purchased tickets are deleted through TicketStore using the database passed in.
     */
    public static void clearUser(AppPreferences appPreferences, TicketDatabase ticketDatabase) {
        appPreferences.remove(UserPrefKeys.emailKey);
        appPreferences.remove(UserPrefKeys.usernameKey);
        appPreferences.remove(UserPrefKeys.passwordKey);
        appPreferences.remove(UserPrefKeys.userIdKey);
        appPreferences.putString(UserPrefKeys.loggedInKey, StringCodec.encodeBoolean(false));
        appPreferences.putString(UserPrefKeys.registeredKey, StringCodec.encodeBoolean(false));

        appPreferences.remove(UserPrefKeys.patronStateIdKey);
        appPreferences.remove(UserPrefKeys.patronFirstNameKey);
        appPreferences.remove(UserPrefKeys.patronLastNameKey);
        appPreferences.remove(UserPrefKeys.patronAddress1Key);
        appPreferences.remove(UserPrefKeys.patronAddress2Key);
        appPreferences.remove(UserPrefKeys.patronAddress3Key);
        appPreferences.remove(UserPrefKeys.patronAddress4Key);

        appPreferences.remove(UserPrefKeys.accountDeferredKey);
        appPreferences.remove(UserPrefKeys.accountDeferredUntilKey);

        setLoggedIn(appPreferences, false);
        // A null time means only the flag is reset; any earlier request time stays stored.
        setPasswordChangeRequested(appPreferences, false, null);

        if (hasCard(appPreferences)) {
            clearCard(appPreferences);
        }

        TicketStore.deletePurchasedTickets(ticketDatabase);
    }

    public static void setEmail(AppPreferences preferences, String email) {
        preferences.putString(UserPrefKeys.emailKey, email);
    }

    public static boolean isLoggedIn(AppPreferences preferences) {
        return preferences.getStringOrDefault(UserPrefKeys.loggedInKey, "").equals(StringCodec.encodeBoolean(true));
    }

    public static boolean isRegistered(AppPreferences preferences) {
        return preferences.getStringOrDefault(UserPrefKeys.registeredKey, "").equals(StringCodec.encodeBoolean(true));
    }

    public static void setPassword(AppPreferences preferences, String password) {
        preferences.putString(UserPrefKeys.passwordKey, password);
    }


    // a password change request stays valid for one day of server time
    public static boolean isPasswordChangeRequested(AppPreferences prefs) throws SDKNotInitializedException {
        // While the flag is set, the request time plus one calendar day is compared with
        // ServerTime.getServerTime(0). Once server time is past that moment, the flag is cleared
        // as a side effect, so later calls return false without reading the time. Example: a
        // request at 1,000,000 ms gives a limit of 87,400,000 ms on a day with no clock change. A
        // server time of 87,400,001 returns false and clears the flag, while exactly 87,400,000
        // still returns true, because after is strict.
        boolean requested = prefs.getStringOrDefault(UserPrefKeys.requestedPswdChangeKey, "").equals(StringCodec.encodeBoolean(true));
        boolean result;

        if (requested) {
            // A missing time reads as 0, so a flag with no stored time counts as expired one day
            // after the epoch and is cleared on the first check.
            long timeRequested = getPasswordChangeRequestTime(prefs);


            long currentServerTime = ServerTime.getServerTime(0);


            Calendar requestDate = Calendar.getInstance();
            requestDate.setTimeInMillis(timeRequested);

            // These log lines only trace the comparison and don't affect the result.
            Logger.info("requested " + DateFormatter.format(new Date(requestDate.getTimeInMillis()), "yyyy/MM/dd HH:mm:ss"));
            requestDate.add(Calendar.DAY_OF_MONTH, 1);

            Logger.info("valid " + DateFormatter.format(new Date(requestDate.getTimeInMillis()), "yyyy/MM/dd HH:mm:ss"));
            Logger.info("actual " + DateFormatter.format(new Date(currentServerTime), "yyyy/MM/dd HH:mm:ss"));

            Date current = new Date(currentServerTime);
            Date after = new Date(requestDate.getTimeInMillis());

            if (current.after(after)) {
                setPasswordChangeRequested(prefs, false, null);
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }

        Logger.info("is change requested " + result);
        return result;
    }

    public static Long getPasswordChangeRequestTime(AppPreferences prefs) {
        return prefs.getLong(UserPrefKeys.passwordChangeRequestTimeKey, 0L);
    }

    /**
     * A missing flag fails the comparison, so no card is assumed.
     */
    public static boolean hasCard(AppPreferences prefs) {
        return StringCodec.encodeBoolean(true).equals(prefs.getString(UserPrefKeys.hasCardKey));
    }

    public static void clearCard(AppPreferences prefs) {
        prefs.remove(UserPrefKeys.cardBrandKey);
        prefs.remove(UserPrefKeys.paymentIdKey);
        prefs.remove(UserPrefKeys.cardNameKey);
        prefs.putString(UserPrefKeys.hasCardKey, StringCodec.encodeBoolean(false));
    }

    /**
     * Unlike clearUser, this keeps the flag as an explicit false and removes only the end time, so
     * getDeferredUntil then returns 0.
     */
    public static void clearDeferred(AppPreferences prefs) {
        prefs.putString(UserPrefKeys.accountDeferredKey, StringCodec.encodeBoolean(false));
        prefs.remove(UserPrefKeys.accountDeferredUntilKey);
    }

    public static long getDeferredUntil(AppPreferences prefs) {
        // Returns 0 when no end time is stored.
        return prefs.getLongOrZero(UserPrefKeys.accountDeferredUntilKey);
    }

    public static boolean isAccountDeferred(AppPreferences prefs) {
            // Only a stored value equal to encodeBoolean(true) counts as deferred; any other
            // value, the default included, reads as not deferred.
            return StringCodec.encodeBoolean(true).equals(prefs.getStringOrDefault(UserPrefKeys.accountDeferredKey, StringCodec.encode("false")));
    }

}
