package sdk;

import android.content.Context;
import android.os.Handler;

import core.AppPreferences;
import core.SdkConfig;
import core.TicketDatabase;
import core.util.ConnectionChecker;
import core.util.Logger;
import core.util.MessageFactory;

import exceptions.AccountDeferredException;
import exceptions.IncorrectDeviceIDException;
import exceptions.IncorrectPasswordException;
import exceptions.InvalidParametersException;
import exceptions.NoFlashPassAnimationsException;
import exceptions.NoStoredTicketsException;
import exceptions.NoUserLoggedException;
import exceptions.OfflineActivationDisabledException;
import exceptions.SDKNotInitializedException;
import exceptions.TicketCanNotBeActivatedException;
import exceptions.TicketNotFoundException;

import java.util.List;

import lombok.SneakyThrows;

import modules.AtacPurchaseModule.AttackPurchaseDataManagers.PurchaseDataStore;
import modules.AtacPurchaseModule.AttackPurchaseDataManagers.PurchaseProcessException;
import modules.AtacPurchaseModule.AttackPurchaseDataManagers.TicketPurchaseRequest;
import modules.AtacPurchaseModule.AttackPurchaseDataManagers.TicketUrlBuilder;
import modules.common.DeviceNumberProvider;
import modules.util.StringCodec;
import modules.dataUpdateModule.DataUpdateRequest;
import modules.flashPassManagerModule.FlashPassAnimData.FlashPassAnimation;
import modules.flashPassManagerModule.FlashPassAnimationQuery;
import modules.serverTimeCorrectionModule.ServerTimeRequest;
import modules.ticketManagerModule.TicketData.PurchasedTicket;
import modules.ticketManagerModule.TicketStateUtils;
import modules.ticketManagerModule.TicketStore;
import modules.ticketManagerModule.TicketSyncTask;
import modules.userAccountManagerModule.FiscalDataRequest;
import modules.userAccountManagerModule.PasswordResetRequest;
import modules.userAccountManagerModule.UserAccountRequest;
import modules.userAccountManagerModule.UserData.User;
import modules.userAccountManagerModule.UserDeletionRequest;
import modules.userAccountManagerModule.UserDetailChangeRequest;
import modules.userAccountManagerModule.UserSession;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

/**
 * Interfaccia per l'uso delle API autenticate del SDK.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class APIProvider {

    /**
     * Enumeratore contenente i codici delle lingue supportate.
     */
    public enum Language {

        /**
         * Codice della lingua Inglese.
         */
        ENG,

        /**
         * Codice della lingua Italiana.
         */
        ITA
    }

    /**
     * Istanza Singleton del Provider.
     */
    private static APIProvider instance;

    /**
     * Context Android corrente.
     */
    private static Context context;


    /**
     * Costruttore privato per la classe {@link APIProvider}.
     * @param ctx Context Android.
     */
    private APIProvider(Context ctx) {

        // Abilita o disabilita il modulo di logging in base alle impostazioni del SDK
        Logger.setEnabled( ctx.getResources().getBoolean( R.bool.test_sdk_enabled ) );

        // Salva il Context Android in temporaneo
        context = ctx;
    }

    /**
     * Attiva un biglietto basandosi sul suo ID corrispondente.
     * @param ticketId Id del biglietto.
     * @param gpsLat Coordinate gps latitudine in cui si trova l'utente.
     * @param gpsLng Coordinate gps longitudine in cui si trova l'utente.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static PurchasedTicket activateTicketWithId(long ticketId, double gpsLat, double gpsLng, Handler delegate) {

        // Activates synchronously and always reports under code 23, on success and on every caught
        // failure. Returns the activated ticket, or null when one of the listed exceptions was
        // caught.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        PurchasedTicket pt = null;

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                // This never runs. Java rejects a catch clause for a checked exception that the
                // try body cannot throw. Called code may raise this exception without declaring
                // it: getUserAccount does so through @SneakyThrows. This unreachable throw keeps
                // the matching catch below legal, and removing it breaks compilation.
                throw (NoUserLoggedException) null;
            }

            // Attiva il biglietto
            pt = TicketStore.activateTicket(TicketDatabase.getInstance(context), ticketId, gpsLat, gpsLng);

            // Online, the state goes out as a text message and the upload of activated tickets
            // starts on the same delegate, which then also receives code 24 messages. Offline,
            // only a plain message is sent and no upload is attempted.
            if (ConnectionChecker.isConnected( context )) {
                // For ticket 42 the text is "42: " followed by the ticket state.
                msgr.send(MessageFactory.textMessage(APIResponse.REQUEST_ACTIVATE_TICKET_ID, ticketId + ": " + pt.getTicketState()));
                uploadActivatedTickets(delegate);
            } else {
                msgr.send(MessageFactory.plainMessage(APIResponse.REQUEST_ACTIVATE_TICKET_ID, ticketId + ": " + pt.getTicketState()));
            }
        }
        catch (SDKNotInitializedException e)
        {
            msgr.send( MessageFactory.exceptionMessage( APIResponse.REQUEST_ACTIVATE_TICKET_ID, e ) );
        }
        catch (NoStoredTicketsException e)
        {
            msgr.send( MessageFactory.exceptionMessage( APIResponse.REQUEST_ACTIVATE_TICKET_ID, e ) );
        }
        catch (TicketNotFoundException e)
        {
            msgr.send( MessageFactory.exceptionMessage( APIResponse.REQUEST_ACTIVATE_TICKET_ID, e ) );
        }
        catch (TicketCanNotBeActivatedException e)
        {
            msgr.send( MessageFactory.exceptionMessage( APIResponse.REQUEST_ACTIVATE_TICKET_ID, e ) );
        }
        catch (OfflineActivationDisabledException e)
        {
            msgr.send( MessageFactory.exceptionMessage( APIResponse.REQUEST_ACTIVATE_TICKET_ID, e ) );
        }
        catch (AccountDeferredException e)
        {
            msgr.send( MessageFactory.exceptionMessage( APIResponse.REQUEST_ACTIVATE_TICKET_ID, e ) );
        }
        catch (NoUserLoggedException e) {

            msgr.send( MessageFactory.exceptionMessage( APIResponse.REQUEST_ACTIVATE_TICKET_ID, e ) );
        }

        return pt;
    }

    /**
     * Attiva un biglietto basandosi sul suo ID corrispondente.
     * @param ticketId Id del biglietto.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static PurchasedTicket activateTicketWithId(long ticketId, Handler delegate) {

        // Without a position, 0 and 0 are passed as latitude and longitude.
        return activateTicketWithId(ticketId, 0, 0, delegate);
    }



    /**
     * Cambia la e-mail dell'utente corrente.
     * @param email Nuova email dell'utente
     * @param password Password corrente dell'utente per conferma.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void changeEmail(String email, String password, Handler delegate)
    {
        // Code 13 goes to the request and to every failure message, so the delegate sees one code
        // for the whole operation. The request object is built before getUserAccount runs. With no
        // user logged in, the chain stops at setUserId and changeEmail is never reached.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try
        {
            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                // Unreachable throw that keeps the catch of SDKNotInitializedException below
                // legal.
                throw (SDKNotInitializedException) null;
            }

            (new UserDetailChangeRequest(APIResponse.REQUEST_CHANGE_EMAIL, context, msgr))
                    .setUserId(getUserAccount().getId())
                    .setEmail(email)
                    .setPassword(password)
                    .changeEmail();
        }
        catch (IncorrectPasswordException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_CHANGE_EMAIL, e));
        }
        catch (NoUserLoggedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_CHANGE_EMAIL, e));
        }
        catch (SDKNotInitializedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_CHANGE_EMAIL, e));
        }
    }


    /**
     * Cambia la password dell'utente corrente.
     * @param newPassword Nuova password.
     * @param password Password corrente dell'utente per conferma.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void changePassword(String newPassword, String password, Handler delegate)
    {
        // Same flow as changeEmail under code 14. The current password is sent along with the new
        // one for confirmation.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try
        {
            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                // Unreachable throw that keeps the catch of SDKNotInitializedException below
                // legal.
                throw (SDKNotInitializedException) null;
            }

            (new UserDetailChangeRequest(APIResponse.REQUEST_CHANGE_PASSWORD, context, msgr))
                    .setUserId(getUserAccount().getId())
                    .setNewPassword(newPassword)
                    .setPassword(password)
                    .changePassword();
        }
        catch (IncorrectPasswordException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_CHANGE_PASSWORD, e));
        }
        catch (NoUserLoggedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_CHANGE_PASSWORD, e));
        }
        catch (SDKNotInitializedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_CHANGE_PASSWORD, e));
        }
    }



    /**
     * Cambia il nome dell'utente corrente.
     * @param userName Nome utente dell'account.
     * @param password Password corrente dell'utente per conferma.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void changeUserName(String userName, String password, Handler delegate)
    {
        // Same flow as changeEmail under code 12. When no user is logged in, changeName is never
        // reached.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try
        {
            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                // Unreachable throw that keeps the catch of SDKNotInitializedException below
                // legal.
                throw (SDKNotInitializedException) null;
            }

            (new UserDetailChangeRequest(APIResponse.REQUEST_CHANGE_USER_NAME, context, msgr))
                    .setUserId(getUserAccount().getId())
                    .setUserName(userName)
                    .setPassword(password)
                    .changeName();
        }
        catch (IncorrectPasswordException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_CHANGE_USER_NAME, e));
        }
        catch (NoUserLoggedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_CHANGE_USER_NAME, e));
        }
        catch (SDKNotInitializedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_CHANGE_USER_NAME, e));
        }
    }



    /**
     * Controlla se è stato richiesto un cambio password per via di recupero e, in tal caso,
     * avvia la procedura per l'utente corrente.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void checkPasswordChange(Handler delegate)
    {
        // Two levels of handling. The outer catch covers getContext in the preference check, and
        // the inner catches cover getUserAccount. Everything is reported under code 8.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        // Verifica se l'utente ha richiesto il ripristino password
        try
        {
            // This is the only check here that goes through getContext, so it fails with
            // SDKNotInitializedException before any user lookup when the SDK is closed.
            if (UserSession.isPasswordChangeRequested(AppPreferences.getInstance(getContext())))
            {
                // Prendi l'account utente corrente
                try {

                    // Eccezioni propagate implicitamente dai metodi invocati
                    if (false) {
                        // Unreachable throws that keep both inner catches legal. getUserAccount
                        // raises NoUserLoggedException without declaring it.
                        throw (SDKNotInitializedException) null;
                    }
                    if (false) {
                        throw (NoUserLoggedException) null;
                    }

                    User u = getUserAccount();

                    // Inizia la procedura di cambio per l'utente corrente
                    (new UserAccountRequest(APIResponse.REQUEST_CHECK_PASSWORD_CHANGE, context, msgr))
                            .applyUser(u);

                }
                catch (SDKNotInitializedException e)
                {
                    msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_CHECK_PASSWORD_CHANGE, e ) );
                }
                catch (NoUserLoggedException e)
                {
                    msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_CHECK_PASSWORD_CHANGE, e ) );
                }
            }
            else
            {
                // With no pending change request, the delegate gets an ok message with the
                // no-active-link text, not an error.
                msgr.send(
                        MessageFactory.okMessage(
                                APIResponse.REQUEST_CHECK_PASSWORD_CHANGE, context, R.string.no_active_link
                        )
                );
            }
        }
        catch (SDKNotInitializedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_CHECK_PASSWORD_CHANGE, e ) );
        }
    }


    /**
     * Ripulisce e azzera l'istanza del Provider API.
     */
    public static void close() {

        // Both fields are cleared together. doesInstanceExist reads instance, while getContext and
        // every method using context read the other. After this, getContext throws
        // SDKNotInitializedException until init runs again.
        instance = null;
        context = null;
    }

    /**
     * Ripulisce e azzera l'istanza del Provider.
     * @param ctx Context Android.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void close(Context ctx, Handler delegate) {

        // Close first, then report through ctx: the static context is already null once close()
        // returns, and the ok message needs a Context for its string resource.
        close();

        // Segnala la chiusura del provider
        new HandlerMessenger(delegate).send(
                MessageFactory.okMessage(APIResponse.REQUEST_CLOSE, ctx, R.string.sdk_closed)
        );
    }

    /**
     * Rimuove tutti i biglietti (spediti, utilizzati, validi) il cui stato è stato determinato come
     * 'scaduto'.
     * @return Quantità di biglietti scaduti rimossi.
     */
    public static int deleteAllExpiredTickets()
            throws AccountDeferredException, NoStoredTicketsException, SDKNotInitializedException
    {
        return TicketStore.deleteExpiredTickets(TicketDatabase.getInstance(context));
    }

    /**
     * Rimuove tutti i biglietti (spediti, utilizzati, validi) il cui stato è stato determinato come
     * 'scaduto'.
     * @param resultDelegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     * @return Quantità di biglietti scaduti rimossi.
     */
    public static int deleteAllExpiredTickets(Handler resultDelegate) {

        // Stays 0 when any exception is caught, so 0 is returned both for nothing counted and for
        // failure.
        int result = 0;

        HandlerMessenger msgr = new HandlerMessenger(resultDelegate);

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                throw (NoUserLoggedException) null;
            }

            result = deleteAllExpiredTickets();

            // A result of 3 is reported as "3 tickets removed".
            msgr.send(
                    MessageFactory.plainMessage(APIResponse.REQUEST_DELETE_ALL_EXPIRED_TICKETS, result + " tickets removed")
            );
        }
        catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_DELETE_ALL_EXPIRED_TICKETS, e));

        } catch (NoStoredTicketsException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_DELETE_ALL_EXPIRED_TICKETS, e));

        } catch (AccountDeferredException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_DELETE_ALL_EXPIRED_TICKETS, e));

        } catch (NoUserLoggedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_DELETE_ALL_EXPIRED_TICKETS, e));
        }

        return result;
    }

    /**
     * Cancella l'account dell'utente corrente
     * @param password Password corrente dell'utente per conferma.
     * @param resultDelegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void deleteUserAccount(String password, Handler resultDelegate) {

        // Code 10 for every outcome. The account id comes from getUserAccount, so a logged-out
        // caller gets NoUserLoggedException and no deletion request is sent.
        HandlerMessenger msgr = new HandlerMessenger(resultDelegate);

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                throw (SDKNotInitializedException) null;
            }

            (new UserDeletionRequest(APIResponse.REQUEST_DELETE_USER_ACCOUNT, context, msgr))
                    .setUserId(getUserAccount().getId())
                    .setPassword(password)
                    .deleteUser();
        }
        catch (NoUserLoggedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_DELETE_USER_ACCOUNT, e));

        } catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_DELETE_USER_ACCOUNT, e));

        } catch (IncorrectPasswordException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_DELETE_USER_ACCOUNT, e));
        }
    }

    /**
     * Verifica se esiste attualmente un'istanza del Provider.
     * @return True se l'istanza esiste, False altrimenti.
     */
    public static boolean doesInstanceExist() {

        // Ritorna True se l'oggetto è inizializzato
        return instance != null;
    }

    /**
     * Ottiene tutti i biglietti acquistati possibili dal server e li inserisce nello storage locale.
     */
    public static void downloadPurchasedTickets(Handler delegate) {

        // This method sends nothing itself on success. Reporting after the start is left to
        // TicketSyncTask, which receives the same messenger and code 19.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                throw (IncorrectPasswordException) null;
            }
            if (false) {
                throw (SDKNotInitializedException) null;
            }

            // Throws NoUserLoggedException without declaring it, before the download task is
            // created.
            User acc = getUserAccount();

            // Scarica i biglietti disponibili online
            (new TicketSyncTask(APIResponse.REQUEST_DOWNLOAD_PURCHASED_TICKETS, context, msgr))
                    .setUserId(acc.getId())
                    .startPurchasedDownload();

        }
        catch (IncorrectPasswordException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_DOWNLOAD_PURCHASED_TICKETS, e));

        } catch (NoUserLoggedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_DOWNLOAD_PURCHASED_TICKETS, e));

        } catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_DOWNLOAD_PURCHASED_TICKETS, e));
        }
    }



    /**
     * Invia una richiesta di ripristino della password attraverso l'ID utente già registrato nel
     * sistema per cui l'utente è autenticato.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void forgotPasswordWhenLoggedIn(Handler delegate) {

        // Needs a logged-in user, since the reset goes by user id. forgotPasswordWhenLoggedOut
        // covers the case without a session.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                throw (SDKNotInitializedException) null;
            }

            User u = getUserAccount();

            (new PasswordResetRequest(APIResponse.REQUEST_FORGOT_PASS_WHEN_LOGGED_IN, context, msgr))
                    .setUserId(u.getId())
                    .resetPasswordByUserId();

        } catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_FORGOT_PASS_WHEN_LOGGED_IN, e));

        } catch (NoUserLoggedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_FORGOT_PASS_WHEN_LOGGED_IN, e));
        }

    }

    /**
     * Invia una richiesta di ripristino della password attraverso l'e-mail associata all'account.
     * @param userEmail E-mail associata all'account utente.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void forgotPasswordWhenLoggedOut(String userEmail, Handler delegate) {

        // Needs no session: only the email is sent, under code 16.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                throw (SDKNotInitializedException) null;
            }

            (new PasswordResetRequest(APIResponse.REQUEST_FORGOT_PASS_WHEN_LOGGED_OUT, context, msgr))
                    .setEmail(userEmail)
                    .resetPasswordByEmail();

        } catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_FORGOT_PASS_WHEN_LOGGED_OUT, e));
        }
    }



    /**
     * Restituisce la Context Android corrente.
     * @return Context Android.
     * @throws SDKNotInitializedException Se il Context non è inizializzato.
     * @see APIProvider#init(Context, String, String) Inizializzazione del Context.
     */
    public static Context getContext() throws SDKNotInitializedException {

        // This is the only place that checks the static context explicitly. Methods that read
        // context directly pass it on as is, even after close.
        if (context == null) {

            throw new SDKNotInitializedException();
        }

        return context;
    }



    /**
     * Recupera i dati fiscali relativi all'account dell'utente.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void getFiscalInformationForUser(Handler delegate)
    {
        // getUserAccount runs twice, and each call checks the login again. The stored password
        // value is passed as the request's password.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try
        {
            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                throw (SDKNotInitializedException) null;
            }

            (new FiscalDataRequest(APIResponse.REQUEST_GET_FISCAL_INFORMATION, context, msgr))
                    .setUserId(getUserAccount().getId())
                    .setPassword(getUserAccount().getPassword())
                    .fetchFiscalData();
        }
        catch (InvalidParametersException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_FISCAL_INFORMATION, e));
        }
        catch (SDKNotInitializedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_FISCAL_INFORMATION, e));
        }
        catch (NoUserLoggedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_FISCAL_INFORMATION, e));
        }
    }



    /**
     * Restituisce l'animazione del FlashPass per il giorno corrente.
     * @return {@link FlashPassAnimation} per il giorno corrente.
     * @throws NoFlashPassAnimationsException Se l'animazione richiesta non è stata trovata.
     * @throws SDKNotInitializedException Se il Context del SDK non è stato inizializzato.
     * @see APIProvider#init(Context, String, String) Inizializzazione del Context.
     */
    public static FlashPassAnimation getFlashPassForToday()
            throws NoFlashPassAnimationsException, SDKNotInitializedException
    {
        // Ottieni l'animazione del FlashPass
        return FlashPassAnimationQuery.loadLatestAnimation(TicketDatabase.getInstance(getContext()));
    }

    /**
     * Restituisce l'animazione del FlashPass per il giorno corrente.
     * In caso di errore, è possibile determinare il tipo di evento con il gestore errori del SDK.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     * @return {@link FlashPassAnimation} per il giorno corrente.
     */
    public static FlashPassAnimation getFlashPassForToday(Handler delegate) {

        // Stays null on any caught failure. On success the message is the shape name, a space, and
        // the color name, both resolved through the static context.
        FlashPassAnimation result = null;

        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // Ottieni l'animazione del FlashPass
            result = getFlashPassForToday();

            msgr.send(
                    MessageFactory.plainMessage(APIResponse.REQUEST_GET_FLASH_PASS_FOR_TODAY, result.getShapeName(context) + " " + result.getColorName(context))
            );

        }
        catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_FLASH_PASS_FOR_TODAY, e));

        } catch (NoFlashPassAnimationsException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_FLASH_PASS_FOR_TODAY, e));
        }

        return result;
    }



    /**
     * Restituisce la versione corrente della libreria.
     * @param context Context Android.
     * @return Una stringa contenente il nome della versione.
     */
    public static String getLibraryVersion(Context context) {

        // Uses the parameter, which shadows the static field, so this works before init and after
        // close.
        return context.getResources().getString(R.string.library_version);
    }



    /**
     * Genera l'indirizzo di acquisto del ticket utilizzando le informazioni dell'utente attualmente
     * loggato.
     * @param lang Lingua preferenziale dell'utente.
     * @return Indirizzo URL HTTP contenente i parametri necessari ad accedere alla piattaforma
     * di acquisto.
     */
    public static String getPurchaseURL(Language lang) {

        // Genera l'indirizzo dinamico di acquisto
        TicketUrlBuilder tub = new TicketUrlBuilder(context)
                .setUserId(getUserAccount().getId())
                .setLang(lang.toString())
                .setSessionId(PurchaseDataStore.generateGuid(context));

        // The chain above throws NoUserLoggedException, undeclared, when nobody is logged in, and
        // NullPointerException for a null lang. lang is sent by its constant name, ENG or ITA,
        // because Language does not override toString. generateGuid runs on every call, whereas
        // getTicketToken reads the id through getGuid.
        return tub.build();
    }

    /**
     * Genera l'indirizzo di acquisto del ticket utilizzando le informazioni dell'utente attualmente
     * loggato.
     * @param lang Lingua preferenziale dell'utente.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     * @return Indirizzo URL HTTP contenente i parametri necessari ad accedere alla piattaforma
     * di acquisto.
     */
    public static String getPurchaseURL(Handler delegate, Language lang) {

        // The Handler comes first here, unlike the other handler overloads. The URL itself is the
        // text of the success message, and null is returned on failure.
        String r = null;

        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                // Unreachable throws that keep the four catches below legal for exceptions raised
                // through getPurchaseURL without a declaration.
                throw (SDKNotInitializedException) null;
            }
            if (false) {
                throw (NoUserLoggedException) null;
            }
            if (false) {
                throw (InvalidParametersException) null;
            }
            if (false) {
                throw (PurchaseProcessException) null;
            }

            r = getPurchaseURL(lang);

            msgr.send(MessageFactory.plainMessage(APIResponse.REQUEST_GET_PURCHASE_URL, r));

        } catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_PURCHASE_URL, e));

        } catch (NoUserLoggedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_PURCHASE_URL, e));

        } catch (InvalidParametersException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_PURCHASE_URL, e));

        } catch (PurchaseProcessException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_PURCHASE_URL, e));
        }

        return r;
    }



    /**
     * Ottiene il Reseller ID attivo per il Provider corrente.
     * @return Reseller ID.
     */
    public static String getResellerID() {

        // Reads through the static context with no init check, so the result depends on init
        // having run.
        return SdkConfig.getResellerId(context);
    }


    /**
     * Ottiene la Reseller Key per il Provider corrente.
     * @return Reseller Key.
     */
    public static String getResellerKey() {

        // Same as getResellerID: the static context is used as is, with no init check.
        return SdkConfig.getResellerKey(context);
    }

    /**
     * Ottiene l'ora del server aggiornata.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void getServerTime(Handler delegate)
    {
        // Code 32 for every outcome. ServerTimeRequest receives the messenger and reports its own
        // result.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try
        {
            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                // Unreachable throws that keep the two catches below legal.
                throw (SDKNotInitializedException) null;
            }
            if (false) {
                throw (NoUserLoggedException) null;
            }

            (new ServerTimeRequest(APIResponse.REQUEST_GET_SERVER_TIME, context, msgr))
                    .syncServerTime();
        }
        catch (SDKNotInitializedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_SERVER_TIME, e));
        }
        catch (NoUserLoggedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_SERVER_TIME, e));
        }
    }


    /**
     * Ottiene tutti i biglietti salvati attualmente nella memoria del cellulare.
     * La funzione non è soggetta a limitazioni da Proprietario Dispositivo.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     * @return  Lista contenente tutti i biglietti recuperati.
     */
    public static List<PurchasedTicket> getStoredPurchasedTickets(Handler delegate) {

        // Null, not an empty list, is returned after any caught failure. Five tickets are reported
        // as "returned 5 tickets".
        List<PurchasedTicket> tickets = null;

        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                throw (NoUserLoggedException) null;
            }

            // NoStoredTicketsException, not an empty list, is the declared outcome when storage
            // holds no tickets.
            tickets = getStoredPurchasedTickets();

            msgr.send(
                    MessageFactory.plainMessage(APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS, "returned " + tickets.size() + " tickets")
            );

        } catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS, e));

        } catch (NoStoredTicketsException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS, e));

        } catch (AccountDeferredException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS, e));

        } catch (NoUserLoggedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS, e));
        }

        return tickets;
    }

    /**
     * Ottiene tutti i biglietti salvati attualmente nella memoria del cellulare.
     * La funzione non è soggetta a limitazioni da Proprietario Dispositivo.
     * @return Lista contenente tutti i biglietti recuperati.
     */
    public static List<PurchasedTicket> getStoredPurchasedTickets() throws
            AccountDeferredException,
            NoStoredTicketsException,
            SDKNotInitializedException
    {
        return TicketStore.getPurchasedTickets(TicketDatabase.getInstance(context));
    }

    /**
     * Ricerca tutti i biglietti salvati attualmente nella memoria del cellulare che siano
     * marcati con lo stato inserito.
     * La funzione non è soggetta a limitazioni da Proprietario Dispositivo.
     * @param ticketState Stato del biglietto.
     * @return Lista contenente tutti i biglietti trovati con lo stato inserito.
     */
    public static List<PurchasedTicket> getStoredPurchasedTicketsWithState(PurchasedTicket.TicketStateEnum ticketState)
            throws AccountDeferredException, NoStoredTicketsException, SDKNotInitializedException
    {
        // The state is passed by its numeric id. A null ticketState throws NullPointerException
        // here.
        return TicketStore.getPurchasedTicketsByState(TicketDatabase.getInstance(context),
                ticketState.getStateId());
    }

    /**
     * Ricerca tutti i biglietti salvati attualmente nella memoria del cellulare che siano
     * marcati con lo stato inserito.
     * La funzione non è soggetta a limitazioni da Proprietario Dispositivo.
     * @param ticketState Stato del biglietto.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     * @return Lista contenente tutti i biglietti trovati con lo stato inserito.
     */
    public static List<PurchasedTicket> getStoredPurchasedTicketsWithState(PurchasedTicket.TicketStateEnum ticketState, Handler delegate) {

        // Null on any caught failure. The message counts matches as "returned N tickets" under
        // code 21.
        List<PurchasedTicket> tickets = null;

        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                throw (NoUserLoggedException) null;
            }

            tickets = getStoredPurchasedTicketsWithState(ticketState);

            msgr.send(
                    MessageFactory.plainMessage(APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS_WITH_STATE, "returned " + tickets.size() + " tickets")
            );

        } catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS_WITH_STATE, e));

        } catch (NoStoredTicketsException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS_WITH_STATE, e));

        } catch (AccountDeferredException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS_WITH_STATE, e));

        } catch (NoUserLoggedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS_WITH_STATE, e));
        }

        return tickets;
    }



    /**
     * Restituisce il tempo di validità di un biglietto una volta attivato.
     * @return Tempo di validità in secondi.
     * @throws SDKNotInitializedException Se l'oggetto Context del SDK è nullo.
     */
    public static int getTicketInstanceValidityTimeInSeconds() throws SDKNotInitializedException
    {
        // Goes through getContext, so a closed SDK raises SDKNotInitializedException instead of
        // passing null on.
        return SdkConfig.getInstanceValidityTime(getContext());
    }


    /**
     * Restituisce lo stato del ticket associato all'ID inserito.
     * @param ticketID ID dello stato del ticket.
     */
    public static PurchasedTicket.TicketStateEnum getTicketStateByID(int ticketID)
    {
        // Needs no context, so it works before init and after close.
        return TicketStateUtils.findTicketStateById(ticketID);
    }



    /**
     * Richiede il token del biglietto per l'utente attualmente loggato.
     */
    public static void getTicketToken(Handler delegate)
    {
        // Code 29 for every outcome. The client id comes from the logged-in user, and the session
        // identifier is read with getGuid, not generated. PurchaseProcessException has no
        // unreachable throw because a call in the chain declares it.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try
        {
            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                // Unreachable throws that keep the catches of SDKNotInitializedException and
                // IncorrectPasswordException legal.
                throw (SDKNotInitializedException) null;
            }
            if (false) {
                throw (IncorrectPasswordException) null;
            }

            (new TicketPurchaseRequest(APIResponse.REQUEST_GET_TICKET_TOKEN, context, msgr))
                    .setClientId(getUserAccount().getId())
                    .setSessionIdentifier(PurchaseDataStore.getGuid(context))
                    .start();
        }
        catch (SDKNotInitializedException e)
        {
            msgr.send(
                    MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_TICKET_TOKEN, e)
            );
        }
        catch (NoUserLoggedException e)
        {
            msgr.send(
                    MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_TICKET_TOKEN, e)
            );
        }
        catch (IncorrectPasswordException e)
        {
            msgr.send(
                    MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_TICKET_TOKEN, e)
            );
        }
        catch (PurchaseProcessException e)
        {
            msgr.send(
                    MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_TICKET_TOKEN, e)
            );
        }
    }



    /**
     * Ottiene il biglietto attualmente posseduto e associato all'utente attualmente loggato.
     * Utilizza questa funzione per ottenere un {@link PurchasedTicket} associato a quell'ID univoco.
     * La funzione non è soggetta a limitazioni da Proprietario Dispositivo.
     *
     * @param ticketId ID del biglietto.
     * @return il biglietto con l'ID specificato.
     * @throws AccountDeferredException Se è attiva una deferimento per l'account attuale.
     * @throws NoStoredTicketsException Se non ci sono biglietti memorizzati nello storage del
     * dispositivo.
     * @throws TicketNotFoundException Se il biglietto non è stato trovato o non è associato al
     * profilo utente corrente.
     * @throws SDKNotInitializedException Se la Context dei SDK non è inizializzata.
     */
    public static PurchasedTicket getTicketWithId(long ticketId)
            throws
            AccountDeferredException,
            NoStoredTicketsException,
            SDKNotInitializedException,
            TicketNotFoundException {

        // TicketNotFoundException is the declared outcome for an unknown id, so a null is not
        // returned here.
        return TicketStore.getPurchasedTicket(TicketDatabase.getInstance(context), ticketId);
    }

    /**
     * Ottiene il biglietto attualmente posseduto e associato all'utente attualmente loggato.
     * Utilizza questa funzione per ottenere un {@link PurchasedTicket} associato a quell'ID univoco.
     * La funzione non è soggetta a limitazioni da Proprietario Dispositivo.
     * @param ptId ID del biglietto.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     * @return il ticket se esiste, NULL altrimenti.
     */
    public static PurchasedTicket getTicketWithId(long ptId, Handler delegate) {

        // Null on any caught failure. On success the message is the state, a comma, the concession
        // name, and the ticket type name, under code 22.
        PurchasedTicket result = null;

        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                throw (NoUserLoggedException) null;
            }

            // Prendi il biglietto
            result = getTicketWithId(ptId);

            msgr.send(
                    MessageFactory.plainMessage(APIResponse.REQUEST_GET_TICKET_WITH_ID, result.getTicketState() + ", " + result.getConcessionName() + " " + result.getTicketTypeName())
            );

        } catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_TICKET_WITH_ID, e));

        } catch (NoStoredTicketsException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_TICKET_WITH_ID, e));

        } catch (TicketNotFoundException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_TICKET_WITH_ID, e));

        } catch (AccountDeferredException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_TICKET_WITH_ID, e));

        } catch (NoUserLoggedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_TICKET_WITH_ID, e));
        }

        return result;
    }



    /**
     * Ottiene l'utente attualmente loggato.
     * @return User dell'utente loggato.
     * @throws NoUserLoggedException Se l'utente non risulta essere loggato.
     */
    @SneakyThrows
    public static User getUserAccount()
    {

        // @SneakyThrows lets this checked exception leave without a throws clause. Callers that
        // want to catch it by type need the unreachable throw used elsewhere. Login is checked
        // first, so UserSession.getUser is only reached with a session present.
        if (!isLoggedIn()) {

            throw new NoUserLoggedException();
        }

        return UserSession.getUser(AppPreferences.getInstance(context));
    }

    /**
     * Ottiene l'utente attualmente loggato.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     * @return User se l'utente è loggato, NULL altrimenti.
     */
    public static User getUserAccount(Handler delegate) {

        // Null when not logged in or not initialized. On success the user's name is the message
        // text under code 11.
        User r = null;

        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                // Unreachable throws that keep both catches legal; getUserAccount declares
                // neither.
                throw (NoUserLoggedException) null;
            }
            if (false) {
                throw (SDKNotInitializedException) null;
            }

            r = getUserAccount();

            msgr.send(
                    MessageFactory.plainMessage(APIResponse.REQUEST_GET_USER_ACCOUNT, r.getName())
            );

        } catch (NoUserLoggedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_USER_ACCOUNT, e));

        } catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_GET_USER_ACCOUNT, e));
        }

        return r;
    }


    /**
     * Inizializza l'istanza Singleton corrente del Provider API.
     * @param ctx Context Android.
     * @param resellerId Reseller ID mappato con la variante.
     * @param resellerKey Reseller Key mappata con la variante.
     * @return Istanza del Provider API.
     * @throws SDKNotInitializedException Se c'è un errore di inizializzazione.
     * @throws NoFlashPassAnimationsException Se non sono presenti animazioni flashpass per il
     * giorno corrente.
     * @throws IncorrectDeviceIDException Se il Device ID è diventato non valido o non è corretto.
     */
    public static APIProvider init(Context ctx, String resellerId, String resellerKey)
            throws
            IncorrectDeviceIDException,
            NoFlashPassAnimationsException,
            SDKNotInitializedException
    {
        // Controlla se è necessario costruire l'oggetto Provider
        if (instance == null) {

            // Costruisci l'oggetto Provider
            instance = new APIProvider(ctx);
        }

        // When an instance already existed, the constructor did not run. The static context and
        // the logging flag therefore still come from the first call, and ctx is used only by the
        // steps below. getFlashPassForToday is the last check: it reads the static context and
        // fails init when no animation is stored.
        try {

            // Salva il reseller ID e la Reseller Key
            SdkConfig.saveResellerCredentials(ctx, resellerId, resellerKey);

            // Raccogli il DeviceID e memorizzalo nelle impostazioni
            DeviceNumberProvider.storeDeviceId(ctx);

            // Cerca il FlashPass di oggi
            getFlashPassForToday();
        }
        catch (SDKNotInitializedException e)
        {
            // Resetta l'istanza Singleton
            close();

            // close() runs before the rethrow, so a failed init leaves doesInstanceExist false and
            // getContext throwing.
            throw e;
        }
        catch (NoFlashPassAnimationsException e)
        {
            // Resetta l'istanza Singleton
            close();

            // Same reset as above. A missing FlashPass animation fails the whole init.
            throw e;
        }
        catch (IncorrectDeviceIDException e)
        {
            // Rimuovi il DeviceID salvato ed effettua il logout
            TicketDatabase.getInstance(ctx).deleteAllRows("DeviceID");

            // logOut runs before close because it reads the static context. After close it would
            // run with a null context.
            logOut(null);

            close();

            // Rethrown after the stored device id, the session and the instance have all been
            // cleared.
            throw e;
        }

        return instance;
    }

    /**
     * Inizializza la connessione al Provider API.
     * @param ctx Context Android.
     * @param resellerId Reseller ID mappato con la variante.
     * @param resellerKey Reseller Key mappata con la variante.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     * @return Istanza del Provider API.
     */
    public static APIProvider init(Context ctx, String resellerId, String resellerKey, Handler delegate) {

        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // The three-argument init already closes on every failure, so instance is null on
            // return after any caught exception, and that null is returned.
            init(ctx, resellerId, resellerKey);

            // Reads the static context set by the constructor, not ctx.
            msgr.send(MessageFactory.okMessage(APIResponse.REQUEST_INIT, context, R.string.sdk_initialized));

        } catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_INIT, e));

            close();

        } catch (NoFlashPassAnimationsException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_INIT, e));

            close();

        } catch (IncorrectDeviceIDException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_INIT, e));

            close();
        }

        return instance;
    }


    /**
     * Inizializza la connessione al Provider API e scarica gli aggiornamenti disponibili.
     * @param ctx Context Android.
     * @param resellerId Reseller ID mappato con la variante.
     * @param resellerKey Reseller Key mappata con la variante.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     * @return Istanza del Provider API.
     */
    public static APIProvider initAndUpdate(Context ctx, String resellerId, String resellerKey, Handler delegate) {

        // Unlike init, this always replaces the instance, so the constructor and the logging flag
        // are applied again on every call. There is no FlashPass check on this path.
        instance = new APIProvider(ctx);

        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // Salva il reseller ID e la Reseller Key
            SdkConfig.saveResellerCredentials(ctx, resellerId, resellerKey);

            // Raccogli il DeviceID e memorizzalo nelle impostazioni
            DeviceNumberProvider.storeDeviceId(ctx);
        }
        catch (SDKNotInitializedException e)
        {
            // Resetta l'istanza Singleton
            close();

            msgr.send(
                    MessageFactory.exceptionMessage(APIResponse.REQUEST_INIT_AND_UPDATE, e)
            );

            // close() has already run, so this returns null.
            return instance;
        }
        catch (IncorrectDeviceIDException e)
        {

            // TicketDatabase.getInstance declares SDKNotInitializedException, and this method
            // declares nothing, so the exception is caught here.
            try {
                // Rimuovi il DeviceID in quest'impostazione
                TicketDatabase.getInstance(ctx).deleteAllRows("DeviceID");
            }
            catch (SDKNotInitializedException ex) {
                // A failure to clear the stored device id is only printed. Logout, close and the
                // error message still follow.
                ex.printStackTrace();
            }

            // Effettua il logout
            logOut(null);

            // Resetta l'istanza Singleton
            close();

            msgr.send(
                    MessageFactory.exceptionMessage(APIResponse.REQUEST_INIT_AND_UPDATE, e)
            );

            return instance;
        }

        // Segnala la buona riuscita del SDK e comincia ad aggiornare i valori
        msgr.send(MessageFactory.okMessageWithWhat(APIResponse.REQUEST_INIT_AND_UPDATE, context, R.string.sdk_initialized_and_preparing, APIResponse.TASK_INFO));

        (new DataUpdateRequest(APIResponse.REQUEST_INIT_AND_UPDATE, ctx, msgr)).startUpdate();

        // The ok message goes out before startUpdate, so the delegate gets it ahead of any message
        // from the update under code 1.
        return instance;
    }


    /**
     * Verifica se l'utente è loggato.
     * @return True se l'utente è loggato, False altrimenti.
     */
    public static boolean isLoggedIn() {
        // Reads the static context directly, with no init check of its own.
        return UserSession.isLoggedIn(AppPreferences.getInstance(context));
    }


    /**
     * Verifica se l'utente è attualmente loggato.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     * @return True se l'utente risulta essere loggato, False altrimenti.
     */
    public static boolean isLoggedIn(Handler delegate) {

        // Stays false when initialization is missing, so false means either not logged in or not
        // initialized.
        boolean result = false;

        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                throw (SDKNotInitializedException) null;
            }

            result = isLoggedIn();

            msgr.send(MessageFactory.okMessage(APIResponse.REQUEST_IS_LOGGED_IN, context, result ? R.string.user_logged : R.string.user_not_logged));

        } catch (SDKNotInitializedException e) {

            // Reported with sdkNotInitializedMessage, not exceptionMessage, unlike most failures
            // here.
            msgr.send(MessageFactory.sdkNotInitializedMessage(APIResponse.REQUEST_IS_LOGGED_IN));
        }

        return result;
    }



    /**
     * Esegue il logout rimuovendo ogni informazione presente nello storage locale.
     * La funzione non è soggetta a limitazioni da Proprietario Dispositivo.
     */
    public static void logOut() throws NoUserLoggedException, SDKNotInitializedException {

        // The work is left to UserSession.logOut, which receives both the preferences and
        // the ticket database. NoUserLoggedException declared here reaches the caller.
        UserSession.logOut(
                AppPreferences.getInstance(context),
                TicketDatabase.getInstance(context)
        );
    }


    /**
     * Esegue il logout rimuovendo ogni informazione presente nello storage locale.
     * La funzione non è soggetta a limitazioni da Proprietario Dispositivo.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void logOut(Handler delegate) {

        // Code 5 for every outcome. init passes a null delegate here when it drops the session.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            logOut();

            msgr.send(MessageFactory.okMessage(APIResponse.REQUEST_LOG_OUT, context, R.string.user_logged_out));

        } catch (SDKNotInitializedException e) {

            msgr.send(MessageFactory.sdkNotInitializedMessage(APIResponse.REQUEST_LOG_OUT));

        } catch (NoUserLoggedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_LOG_OUT, e));
        }
    }



    /**
     * Esegue il login utilizzando l'Username o l'E-mail con la Password corrispondente.
     * @param account Username o E-mail associata all'account.
     * @param password Password di accesso.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void loginUser(String account, String password, Handler delegate) {

        // No try block: nothing is caught here, and results come only from UserAccountRequest
        // under code 7. The static context is used with no init check.
        new UserAccountRequest(APIResponse.REQUEST_LOGIN_USER, context, new HandlerMessenger(delegate)).setUsername(account)
                .setPassword(password)
                .login();
    }


    /**
     * Esegue il login dell'utente da un nuovo dispositivo.
     * @param account Username o E-mail che identifica l'account da utilizzare.
     * @param oldPassword Vecchia password dell'account.
     * @param newPassword Nuova password dell'account.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void loginUserWithNewDevice(String account, String oldPassword, String newPassword, Handler delegate) {

        // Code 9. The old password goes in as the current password and the new one as the
        // replacement, through changePassword.
        new UserAccountRequest(APIResponse.REQUEST_LOGIN_USER_WITH_NEW_DEVICE, context, new HandlerMessenger(delegate))
                .setUsername(account)
                .setPassword(oldPassword)
                .setNewPassword(newPassword)
                .changePassword();
    }


    /**
     * Registra un nuovo account utilizzando E-mail, Username e Password inseriti.
     * @param email Indirizzo E-mail dell'utente.
     * @param accountUsername Username dell'account utente.
     * @param password Password dell'account utente.
     * @param latitude Latitudine della geoposizione.
     * @param longitude Longitudine della geoposizione.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void registerUser(String email, String accountUsername, String password, double latitude, double longitude, Handler delegate) {

        // Code 6. Any exception from the chain leaves the method uncaught.
        new UserAccountRequest(APIResponse.REQUEST_REGISTER_USER, context, new HandlerMessenger(delegate))
                .setEmail(email)
                .setUsername(accountUsername)
                .setPassword(password)
                .setLatitude(latitude)
                .setLongitude(longitude)
                .register();
    }

    /**
     * Registra un nuovo account utilizzando E-mail, Username e Password inseriti.
     * @param email Indirizzo E-mail dell'utente.
     * @param accountUsername Username dell'account utente.
     * @param password Password dell'account utente.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void registerUser(String email, String accountUsername, String password, Handler delegate) { registerUser(email, accountUsername, password, 0, 0, delegate); }



    /**
     * Salva i dati fiscali nel servizio relativi all'account dell'utente corrente.
     * @param name Nome e/o ragione sociale.
     * @param fiscalCode Codice Fiscale e/o Partita IVA.
     * @param streetAddress Indirizzo stradale.
     * @param zipCode CAP.
     * @param city Città.
     * @param province Provincia.
     * @param country Paese.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void setFiscalInformationForUser(
            String name,
            String fiscalCode,
            String streetAddress,
            String zipCode,
            String city,
            String province,
            String country,
            Handler delegate)
    {
        // getUserAccount runs twice, and each call checks the login again. Fields are passed as
        // given, with no checks here; InvalidParametersException is declared by a call in the
        // chain.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try
        {
            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                // Unreachable throw that keeps the catch of SDKNotInitializedException legal.
                throw (SDKNotInitializedException) null;
            }

            (new FiscalDataRequest(APIResponse.REQUEST_SET_FISCAL_INFORMATION, context, msgr))
                    .setUserId(getUserAccount().getId())
                    .setPassword(getUserAccount().getPassword())
                    .setName(name)
                    .setFiscalCode(fiscalCode)
                    .setAddress(streetAddress)
                    .setZipCode(zipCode)
                    .setCity(city)
                    .setProvince(province)
                    .setCountry(country)
                    .submitFiscalData();
        }
        catch (InvalidParametersException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_SET_FISCAL_INFORMATION, e));
        }
        catch (SDKNotInitializedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_SET_FISCAL_INFORMATION, e));
        }
        catch (NoUserLoggedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_SET_FISCAL_INFORMATION, e));
        }
    }



    /**
     * Scarica gli aggiornamenti disponibili per il Provider API.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     * @return Istanza del Provider API.
     */
    public static APIProvider update(Handler delegate) {

        // Reads the static context without an init check. The "preparing" message is sent before
        // startUpdate, so it comes ahead of the update's own messages under code 3.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        // Segnala la buona riuscita del SDK e comincia ad aggiornare i valori
        msgr.send(MessageFactory.okMessageWithWhat(APIResponse.REQUEST_UPDATE, context, R.string.sdk_initialized_and_preparing, APIResponse.TASK_INFO));

        // Comincia l'aggiornamento dei dati del SDK
        (new DataUpdateRequest(APIResponse.REQUEST_UPDATE, context, msgr)).startUpdate();

        // Returns the current instance, which is null when init has not run or after close.
        return instance;
    }


    /**
     * Ottiene l'ora più aggiornata per sincronizzare i ticket ed aggiorna il relativo fattore di
     * correzione del server.
     */
    public static void updateCorrectionFactor(Handler delegate)
    {
        // Code 33, distinct from getServerTime's 32, though both use ServerTimeRequest.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try
        {
            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                throw (SDKNotInitializedException) null;
            }

            (new ServerTimeRequest(APIResponse.REQUEST_UPDATE_CORRECTION_FACTOR, context, msgr)).updateCorrection();
        }
        catch (SDKNotInitializedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_UPDATE_CORRECTION_FACTOR, e));
        }
    }


    /**
     * Modifica lo stato di ogni ticket i cui dati non sono stati sincronizzati con il server.
     * La funzione non è soggetta a limitazioni da Proprietario Dispositivo.
     */
    public static void updateTicketStates() throws AccountDeferredException, NoStoredTicketsException, SDKNotInitializedException
    {
        // Any exception declared by TicketStore reaches the caller unchanged.
        TicketStore.updateTicketStates(TicketDatabase.getInstance(context));
    }

    /**
     * Modifica lo stato di ogni ticket i cui dati non sono stati sincronizzati con il server.
     * La funzione non è soggetta a limitazioni da Proprietario Dispositivo.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void updateTicketStates(Handler delegate) {

        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                throw (NoUserLoggedException) null;
            }

            // Calls TicketStore directly instead of the overload above, with the same effect.
            TicketStore.updateTicketStates(TicketDatabase.getInstance(context));

            // The message is sent only when updateTicketStates returns without throwing.
            msgr.send(MessageFactory.okMessage(APIResponse.REQUEST_UPDATE_TICKET_STATES, context, R.string.ticket_states_updated));
        }
        catch (NoStoredTicketsException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_UPDATE_TICKET_STATES, e));

        } catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_UPDATE_TICKET_STATES, e));

        } catch (AccountDeferredException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_UPDATE_TICKET_STATES, e));

        } catch (NoUserLoggedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_UPDATE_TICKET_STATES, e));
        }
    }



    /**
     * Trasmette i dati riguardante i biglietti attivati verso il server in modo da tenere
     * aggiornato il database del sistema back-end.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     */
    public static void uploadActivatedTickets(Handler delegate) {

        // Code 24. activateTicketWithId also calls this when online, on its own delegate.
        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try
        {
            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                // Unreachable throws that keep the catches of IncorrectPasswordException and
                // SDKNotInitializedException legal.
                throw (IncorrectPasswordException) null;
            }
            if (false) {
                throw (SDKNotInitializedException) null;
            }

            User acc = getUserAccount();

            // Carica sul server i biglietti attivati
            (new TicketSyncTask(APIResponse.REQUEST_UPLOAD_ACTIVATED_TICKETS, context, msgr))
                    .setUserId(acc.getId())
                    .startActivatedUpload();
        }
        catch (IncorrectPasswordException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_UPLOAD_ACTIVATED_TICKETS, e));
        }
        catch (NoUserLoggedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_UPLOAD_ACTIVATED_TICKETS, e));
        }
        catch (SDKNotInitializedException e)
        {
            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_UPLOAD_ACTIVATED_TICKETS, e));
        }
    }

    /**
     * Verifica se la password corrisponde a quella associata all'utente.
     * @param password Password dell'account attuale.
     * @return True se la password corrisponde, False altrimenti.
     */
    public static boolean verifyPassword(String password)
    {
        // Throws NoUserLoggedException, undeclared, through getUserAccount.
        User user = getUserAccount();

        // Email in lower case first, then password, with no separator, as login encodes it. For
        // email E and password P the encoded input is lower(E) immediately followed by P, and it
        // must match the stored value exactly.
        String encrypted = StringCodec.encode(user.getEmail().toLowerCase() + password);

        return user.getPassword().equals(encrypted);
    }

    /**
     * Verifica se la password corrisponde a quella associata all'utente.
     * @param password Password dell'account attuale.
     * @param delegate Handler per la segnalazione di risultati o stati di completamento dell'attività.
     * @return True se la password corrisponde, False altrimenti.
     */
    public static boolean verifyPassword(String password, Handler delegate) {

        // False both on a mismatch and on any caught failure. Only the message type tells them
        // apart: an ok message with the correct or incorrect text, or an exception message.
        boolean result = false;

        HandlerMessenger msgr = new HandlerMessenger(delegate);

        try {

            // Eccezioni propagate implicitamente dai metodi invocati
            if (false) {
                throw (NoUserLoggedException) null;
            }
            if (false) {
                throw (SDKNotInitializedException) null;
            }

            result = verifyPassword(password);

            msgr.send(
                    MessageFactory.okMessage(APIResponse.REQUEST_VERIFY_PASSWORD, context, result ? R.string.user_pass_correct : R.string.user_pass_incorrect)
            );

        } catch (NoUserLoggedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_VERIFY_PASSWORD, e));

        } catch (SDKNotInitializedException e) {

            msgr.send( MessageFactory.exceptionMessage(APIResponse.REQUEST_VERIFY_PASSWORD, e));
        }

        return result;
    }
}
