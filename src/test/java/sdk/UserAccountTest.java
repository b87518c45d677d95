/*
 * Runs the SDK's user-account calls through APIProvider against the shared MtsServer, with a new
 * account for each test instance because the account name carries System.nanoTime(). setUp fetches
 * the server, clears the SDK singletons and the Android id, and then runs initAndUpdate until its
 * final message. Each test drives requests through call, which gives a new RecordingHandler to one
 * APIProvider method and returns the last recorded response. Most tests call register first, so
 * the steps that follow run with that user logged in.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.SdkTestSupport.RESELLER_ID;
import static testsupport.SdkTestSupport.RESELLER_KEY;
import static testsupport.SdkTestSupport.context;

import android.os.Bundle;
import android.provider.Settings;

import core.TicketDatabase;

import java.util.function.Consumer;

import exceptions.IncorrectDeviceIDException;
import exceptions.IncorrectPasswordException;
import exceptions.InvalidParametersException;
import exceptions.NoUserLoggedException;
import exceptions.OtherDeviceAlreadyRegisteredException;
import exceptions.PasswordChangedException;

import modules.userAccountManagerModule.UserData.DownloadFiscalDataParser;
import modules.userAccountManagerModule.UserData.User;

import mts.MtsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.SdkTestSupport;
import testsupport.SdkTestSupport.RecordingHandler;

/** The user account jobs against the server stand-in, each with a new made-up user. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    // Capitals in the account: the SDK salts the password with the account in lower case.
    private final String account = "Mario" + System.nanoTime();
    private final String email = account.toLowerCase() + "@example.com";
    /**
     * The same server object for every test, since SdkTestSupport starts it only once; tests use
     * it to seed sales or act on users from the server side.
     */
    private MtsServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.server();
        SdkTestSupport.resetSdk();
        // Runs after resetSdk, so initialisation meets empty singletons and the device id
        // "android-id-1".
        start();
    }

    /**
     * Blocks, by running the started services and the main looper, until the SDK sends its final
     * message; the result is not checked.
     */
    private static void start() throws InterruptedException {
        RecordingHandler init = new RecordingHandler();
        APIProvider.initAndUpdate(context(), RESELLER_ID, RESELLER_KEY, init);
        init.await();
    }

    /**
     * The job must hand the given handler to the SDK, or await fails with an AssertionError after
     * 30 seconds.
     */
    private static APIResponse call(Consumer<RecordingHandler> job) throws InterruptedException {
        RecordingHandler h = new RecordingHandler();
        job.accept(h);
        return h.await().last();
    }

    private void register() throws InterruptedException {
        // Asserting the message makes a failed registration stop the test here and not at a later,
        // less clear step.
        assertEquals("User registered", call(h -> APIProvider.registerUser(email, account, "secret1", h)).getMessage());
    }

    @Test
    public void registeredUserStaysLoggedInAcrossARestartUntilLogOut() throws Exception {
        register();
        // Drops the singletons and calls plain init, so the login state can only come from what
        // the SDK stored.
        SdkTestSupport.resetSdk();
        APIProvider.init(context(), RESELLER_ID, RESELLER_KEY);
        assertEquals("User logged in", call(h -> APIProvider.isLoggedIn(h)).getMessage());

        assertEquals("User logged out", call(h -> APIProvider.logOut(h)).getMessage());
        // The overload without a handler answers at once.
        assertFalse(APIProvider.isLoggedIn());
        assertTrue(call(h -> APIProvider.getUserAccount(h)).getException() instanceof NoUserLoggedException);
    }

    @Test
    public void logOutRemovesTheUsersTickets() throws Exception {
        register();
        // Seeds a sale on the server for the id of the user who just registered.
        server.tickets.sell(APIProvider.getUserAccount().getId(), 2, server.data.now(), null);
        call(h -> APIProvider.downloadPurchasedTickets(h));
        APIProvider.logOut();
        // The purchased-tickets table is empty right after logOut, before any new download.
        assertEquals(0, TicketDatabase.getInstance(context()).queryAllRows("Purchased_Tickets").getCount());

        // The same user logs in again and gets the ticket back.
        call(h -> APIProvider.loginUser(account, "secret1", h));
        assertEquals(APIResponse.Status.ok, call(h -> APIProvider.downloadPurchasedTickets(h)).getStatus());
        // Re-login and download leave exactly one stored ticket.
        assertEquals(1, APIProvider.getStoredPurchasedTickets().size());
    }

    @Test
    public void registrationWithAnEmptyFieldIsRefused() throws Exception {
        // An empty password is enough to get InvalidParametersException.
        APIResponse r = call(h -> APIProvider.registerUser(email, account, "", h));
        assertTrue(r.getException() instanceof InvalidParametersException);
    }

    @Test
    public void loginWithAWrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
        register();
        APIProvider.logOut();
        APIResponse wrong = call(h -> APIProvider.loginUser(account, "secret2", h));
        assertEquals(APIResponse.Status.error, wrong.getStatus());
        // A wrong password yields this error code and leaves no user logged in.
        assertEquals(APIResponse.ERROR_CODE_LOGIN_FAILED_DUE_WRONG_EMAIL_OR_PASSWORD, wrong.getErrorCode());
        assertFalse(APIProvider.isLoggedIn());

        assertEquals("User was logged in", call(h -> APIProvider.loginUser(account, "secret1", h)).getMessage());
        assertTrue(APIProvider.isLoggedIn());
    }

    @Test
    public void anotherDeviceIsRefusedUntilTheAccountMovesThere() throws Exception {
        register();
        // A new ANDROID_ID makes the SDK see another device; close and initAndUpdate then report
        // IncorrectDeviceIDException.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-2");
        APIProvider.close();
        RecordingHandler changed = new RecordingHandler();
        APIProvider.initAndUpdate(context(), RESELLER_ID, RESELLER_KEY, changed);
        assertTrue(changed.await().last().getException() instanceof IncorrectDeviceIDException);
        // Initialises again on the new device id before trying to log in.
        start();

        APIResponse refused = call(h -> APIProvider.loginUser(account, "secret1", h));
        assertTrue(refused.getException() instanceof OtherDeviceAlreadyRegisteredException);
        assertEquals(APIResponse.Status.ok,
                call(h -> APIProvider.loginUserWithNewDevice(account, "secret1", "secret2", h)).getStatus());
        // Once loginUserWithNewDevice succeeds, the SDK accepts its third argument as the
        // password.
        assertTrue(APIProvider.verifyPassword("secret2"));
    }

    @Test
    public void accountIsReadAndItsPasswordVerified() throws Exception {
        register();
        // registerUser sends the e-mail as UserName and the account as Email, and stores them so.
        assertEquals(email, call(h -> APIProvider.getUserAccount(h)).getMessage());
        // The same call gives a different message for a right and a wrong password, not an error.
        assertEquals("Password correct", call(h -> APIProvider.verifyPassword("secret1", h)).getMessage());
        assertEquals("Password incorrect", call(h -> APIProvider.verifyPassword("secret2", h)).getMessage());
    }

    @Test
    public void nameEmailAndPasswordChangesReachTheServer() throws Exception {
        register();
        // A wrong current password is refused with IncorrectPasswordException before any change.
        APIResponse wrong = call(h -> APIProvider.changeUserName("luigi", "secret2", h));
        assertTrue(wrong.getException() instanceof IncorrectPasswordException);
        assertEquals("User name changed", call(h -> APIProvider.changeUserName("luigi", "secret1", h)).getMessage());
        assertEquals("E-mail changed", call(h -> APIProvider.changeEmail("New-" + email, "secret1", h)).getMessage());
        // Takes the new password first and the current one second, which the login with "secret2"
        // below confirms.
        assertEquals("Password changed", call(h -> APIProvider.changePassword("secret2", "secret1", h)).getMessage());

        APIProvider.logOut();
        // Logs in with the changed e-mail, showing that the e-mail change reached the server.
        assertEquals(APIResponse.Status.ok, call(h -> APIProvider.loginUser("New-" + email, "secret2", h)).getStatus());
        assertEquals("luigi", APIProvider.getUserAccount().getName());
    }

    @Test
    public void forgottenPasswordIsRequestedByEmailOrByTheLoggedInAccount() throws Exception {
        register();
        APIResponse unknown = call(h -> APIProvider.forgotPasswordWhenLoggedOut("nobody@example.com", h));
        // An address the server does not know gives this error code.
        assertEquals(APIResponse.ERROR_CODE_WRONG_EMAIL_OR_PASSWORD, unknown.getErrorCode());
        assertEquals("Password change requested",
                call(h -> APIProvider.forgotPasswordWhenLoggedOut(email, h)).getMessage());
        assertEquals("Password change requested", call(h -> APIProvider.forgotPasswordWhenLoggedIn(h)).getMessage());
    }

    @Test
    public void passwordChangedThroughTheResetLinkLogsOut() throws Exception {
        register();
        // With no reset request made, there is no link to check.
        assertEquals("No active link", call(h -> APIProvider.checkPasswordChange(h)).getMessage());
        call(h -> APIProvider.forgotPasswordWhenLoggedIn(h));
        // A reset request alone does not change the password.
        assertEquals("Password not changed", call(h -> APIProvider.checkPasswordChange(h)).getMessage());

        // Changes the password on the server's side, as following the e-mailed link would.
        assertTrue(server.users.followResetLink(account, "secret2"));
        // The SDK answers a password changed elsewhere with PasswordChangedException and logs the
        // user out.
        assertTrue(call(h -> APIProvider.checkPasswordChange(h)).getException() instanceof PasswordChangedException);
        assertFalse(APIProvider.isLoggedIn());
    }

    @Test
    public void deletedAccountCannotLogIn() throws Exception {
        register();
        assertEquals("User deleted", call(h -> APIProvider.deleteUserAccount("secret1", h)).getMessage());
        // Deleting the account also logs the user out locally.
        assertFalse(APIProvider.isLoggedIn());
        APIResponse login = call(h -> APIProvider.loginUser(account, "secret1", h));
        assertEquals(APIResponse.ERROR_CODE_LOGIN_FAILED_DUE_WRONG_EMAIL_OR_PASSWORD, login.getErrorCode());
    }

    @Test
    public void fiscalDataSavedIsFetchedBackOnANewInstall() throws Exception {
        register();
        assertEquals("New information added", call(h -> APIProvider.setFiscalInformationForUser("Mario Rossi",
                "RSSMRA80A01H501U", "Via Roma 1", "00100", "Roma", "RM", "IT", h)).getMessage());

        // Deleting databases and preferences leaves only the server copy of the fiscal data to
        // fetch back.
        SdkTestSupport.wipeAppData();
        start();
        call(h -> APIProvider.loginUser(account, "secret1", h));
        assertEquals("New information added", call(h -> APIProvider.getFiscalInformationForUser(h)).getMessage());
        User user = APIProvider.getUserAccount();
        // As the assertions show, the name is kept in patronStateId, the fiscal code in firstName
        // and the country in addressLine4.
        assertEquals("Mario Rossi", user.getPatronStateId());
        assertEquals("RSSMRA80A01H501U", user.getFirstName());
        assertEquals("IT", user.getAddressLine4());
    }

    @Test
    public void aFiscalFieldTheServerSendsAsNullIsStoredAsNull() throws Exception {
        register();
        // JSONObject.NULL is the JSON null the server can send for a field.
        JSONObject answer = new JSONObject().put("StateId", "Mario Rossi").put("FirstName", JSONObject.NULL);
        // The parser runs directly on the answer, with no request, and returns 0 for it.
        assertEquals(0, new DownloadFiscalDataParser().parse(context(), answer, new Bundle()));
        // The field ends up as Java null and not as the text "null".
        assertNull(APIProvider.getUserAccount().getFirstName());
    }

    @Test
    public void requestsInFlightTogetherEachGetTheirOwnAnswer() throws Exception {
        RecordingHandler registration = new RecordingHandler();
        APIProvider.registerUser(email, account, "secret1", registration);
        // A second request whose handler is never awaited runs at the same time as the
        // registration.
        APIProvider.updateCorrectionFactor(new RecordingHandler());
        // Registration still receives its own answer, not the other request's answer.
        assertEquals("User registered", registration.await().last().getMessage());
    }
}
