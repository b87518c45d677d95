/*
 * Builds the full URL of each service operation by appending a fixed path to the MTS service URL
 * from SdkConfig. Each method reads the base URL from the Context's string resources on every
 * call, and nothing is cached between calls. A null Context throws SDKNotInitializedException from
 * SdkConfig.getBaseUrl before any path is appended. For example, if base_url is "base/", the login
 * URL becomes "base/MtsService.svc/login".
 */
package core;

import android.content.Context;

import exceptions.SDKNotInitializedException;

public class EndpointUrls {
    /**
     * Every path starts with a slash because getMtsServiceUrl returns the service name with no
     * trailing slash.
     */
    public static String getConfigurationUrl(Context context) throws SDKNotInitializedException {
        return SdkConfig.getMtsServiceUrl(context) + "/getConfiguration";
    }

    public static String getClientPrivateKeyUrl(Context context) throws SDKNotInitializedException {
        return SdkConfig.getMtsServiceUrl(context) + "/actualClientPrivateKey";
    }

    public static String getFlashPassAnimationUrl(Context context) throws SDKNotInitializedException {
        return SdkConfig.getMtsServiceUrl(context) + "/flashPassAnimation";
    }

    public static String getTicketTypesUrl(Context context) throws SDKNotInitializedException {
        return SdkConfig.getMtsServiceUrl(context) + "/ticketTypes";
    }

    public static String getChangeUserDetailsUrl(Context context) throws SDKNotInitializedException {
        return SdkConfig.getMtsServiceUrl(context) + "/changeUserDetails";
    }

    public static String getChangePasswordUrl(Context context) throws SDKNotInitializedException {
        return SdkConfig.getMtsServiceUrl(context) + "/changePassword";
    }

    public static String getDeleteAccountUrl(Context context) throws SDKNotInitializedException {
        return SdkConfig.getMtsServiceUrl(context) + "/deleteAccount";
    }

    public static String getSystemTimeUrl(Context context) throws SDKNotInitializedException {
        return SdkConfig.getMtsServiceUrl(context) + "/getSystemTime";
    }

    public static String getResetPasswordUrl(Context context) throws SDKNotInitializedException {
        return SdkConfig.getMtsServiceUrl(context) + "/resetPassword";
    }

    public static String getRegistrationClientsUrl(Context context) throws SDKNotInitializedException {
        // This is the only path with two segments; it is appended as one string like the others.
        return SdkConfig.getMtsServiceUrl(context) + "/registration/clients";
    }

    public static String getLoginUrl(Context context) throws SDKNotInitializedException {
        return SdkConfig.getMtsServiceUrl(context) + "/login";
    }

    public static String getPurchasedTicketsUrl(Context context) throws SDKNotInitializedException {
        // Because every getter rebuilds its URL from resources, a changed base_url takes effect on
        // the next call without a restart.
        return SdkConfig.getMtsServiceUrl(context) + "/purchasedTickets";
    }

    public static String getPurchasedTicketActivationUrl(Context context) throws SDKNotInitializedException {
        return SdkConfig.getMtsServiceUrl(context) + "/purchasedTicketActivation";
    }

    public static String getFillPersonalDataUrl(Context context) throws SDKNotInitializedException {
        return SdkConfig.getMtsServiceUrl(context) + "/fillPersonalData";
    }

    public static String getPersonalDataUrl(Context context) throws SDKNotInitializedException {
        // Like the other getters, this throws SDKNotInitializedException rather than returning a
        // partial URL when the Context is null.
        return SdkConfig.getMtsServiceUrl(context) + "/getPersonalData";
    }
}
