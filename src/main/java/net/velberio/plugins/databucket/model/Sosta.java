/*
 * Models one parking session as read from the service's JSON and as stored locally, and ties it to
 * local notifications and to remote operations. The static helpers wrap a new SostaRepository per
 * call for reading, replacing and clearing stored sessions. JsonHelpers holds the one Gson
 * instance that maps the JSON field names, dates and the environment enum. prolunga, termina and
 * aggiornaElencoSosteAttive call SostaService with an OkHttp Callback. In each response they parse
 * the returned session list, copy the caller's environment, account guid and tessera onto every
 * entry, save the list, and report through a SostaServiceCallback. Equality, hashing and ordering
 * all use rifVendita alone.
 */
package net.velberio.plugins.databucket.model;

import android.content.Context;
import android.database.sqlite.SQLiteTransactionListener;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Notification;
import de.appplant.cordova.plugin.notification.Options;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.velberio.plugins.databucket.helpers.SostaDateHelper;
import net.velberio.plugins.sostaservice.SostaService;
import net.velberio.plugins.sostaservice.SostaServiceCallback;
import net.velberio.plusnetworking.Ambiente;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sosta implements Comparable<Sosta> {

    protected static final String TAG = Sosta.class.getSimpleName();
    private static final String KEY_NOTIFICA_AVVISO_SCADENZA = "notificaAvvisoScadenza";
    private static final String KEY_NOTIFICA_ONGOING = "notificaOngoing";

    /**
     * Gson fills this from "RiferimentoSosta" or from either alternate name. It is the session key
     * used for repository lookups, notification matching, equals and compareTo.
     */
    @SerializedName(alternate = {"RifVendita", "RifSosta"}, value = "RiferimentoSosta")
    public String rifVendita;

    @SerializedName("DataInizio")
    public DateTime dataInizio;

    @SerializedName("DataFine")
    public DateTime dataFine;

    @SerializedName("Vettore")
    public String vettore;

    @SerializedName("Targa")
    public String targa;

    @SerializedName("Importo")
    public double importo;

    @SerializedName(alternate = "CodParcheggio", value = "CodiceParcheggio")
    public String codiceParcheggio;

    @SerializedName(alternate = "CodStallo", value = "CodiceStallo")
    public String codiceStallo;

    @SerializedName("Parcheggio")
    public String parcheggio;

    @SerializedName("Minuti")
    public int minuti;

    @SerializedName("MinutiPagati")
    public int minutiPagati;

    @SerializedName("Prolungabile")
    public boolean prolungabile;

    @SerializedName("Comune")
    public String comune;

    /**
     * tessera, guidAccount and ambiente have no SerializedName, so Gson uses the field names. The
     * service calls below fill them from the caller's context.
     */
    public String tessera;

    public String guidAccount;

    public Ambiente ambiente;

    /**
     * Each static helper builds a fresh SostaRepository for the given context and holds no state
     * between calls.
     */
    public static List<Sosta> allFromRepository(Context context) {
        return new SostaRepository<>(context, Sosta.class).all();
    }

    public static List<Sosta> attiveFromRepository(Context context) {
        return new SostaRepository<>(context, Sosta.class).allAttive();
    }

    public static Sosta fromRepository(Context context, String rifSosta) {
        return new SostaRepository<>(context, Sosta.class).get(rifSosta);
    }

    public static void saveToRepository(Context context, List<Sosta> soste,
                                        @Nullable SQLiteTransactionListener listener) {
        new SostaRepository<>(context, Sosta.class).truncateAndAdd(soste, listener);
    }

    public static void saveToRepository(Context context, List<Sosta> soste) {
        saveToRepository(context, soste, null);
    }

    public static void saveToRepository(Context context, JSONArray soste,
                                        SQLiteTransactionListener listener) {
        // The JSONArray overloads convert through JsonHelpers.fromJsonArray first, then delegate
        // to the list overloads.
        saveToRepository(context, JsonHelpers.fromJsonArray(soste), listener);
    }

    public static void saveToRepository(Context context, JSONArray soste) {
        saveToRepository(context, JsonHelpers.fromJsonArray(soste));
    }

    public static void deleteAllFromRepository(Context context,
                                               @Nullable SQLiteTransactionListener listener) {
        new SostaRepository<>(context, Sosta.class).truncate(listener);
    }

    public static void deleteAllFromRepository(Context context) {
        deleteAllFromRepository(context, null);
    }

    public static void clearNotificationsForRifVendita(Context context, int rifVendita) {
        // The int is turned into its decimal string, for example 42 becomes "42", because
        // notifications are matched by comparing ids as strings.
        clearNotificationsForRifVendita(context, "" + rifVendita);
    }

    public static void clearNotificationsForRifVendita(Context context, Sosta s) {
        clearNotificationsForRifVendita(context, s.rifVendita);
    }

    /**
     * Returns at most one notification per key and stops scanning once both are found. Any
     * exception ends the scan and returns whatever was found so far, possibly an empty map.
     */
    private static final Map<String, Notification> getNotificationsForRifVendita(Context context, String rifSosta) {
        Map<String, Notification> retVal = new HashMap<>();
        try {
            Manager manager = Manager.getInstance(context);
            for (Notification notification : manager.getAll()) {
                if (retVal.containsKey(KEY_NOTIFICA_ONGOING)
                        && retVal.containsKey(KEY_NOTIFICA_AVVISO_SCADENZA)) {
                    // Non c'è motivo di continuare a fare il giro
                    break;
                }

                // The expiry warning is matched by notification id, in decimal, equal to rifSosta.
                // The ongoing one is matched by the rifVendita inside its "data" extra, ignoring
                // case.
                if (String.valueOf(notification.getId()).equals(rifSosta)) {
                    retVal.put(KEY_NOTIFICA_AVVISO_SCADENZA, notification);
                } else if (notification.getOptions().isOngoing()) {
                    JSONObject jsonObject = new JSONObject(
                            notification.getOptions().getDict().optString("data", "{}")
                    );
                    String rifVendita = jsonObject.optString("rifVendita");
                    // optString returns an empty string rather than null when "rifVendita" is
                    // missing, so such a notification never matches a non-empty rifSosta.
                    if (rifVendita != null && rifVendita.equalsIgnoreCase(rifSosta)) {
                        retVal.put(KEY_NOTIFICA_ONGOING, notification);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    public static void clearNotificationsForRifVendita(Context context, String rifVendita) {
        Map<String, Notification> map = getNotificationsForRifVendita(context, rifVendita);
        // Each notification found is cancelled. If neither kind is found, nothing happens.
        if (map.containsKey(KEY_NOTIFICA_AVVISO_SCADENZA)) {
            map.get(KEY_NOTIFICA_AVVISO_SCADENZA).cancel();
        }

        if (map.containsKey(KEY_NOTIFICA_ONGOING)) {
            map.get(KEY_NOTIFICA_ONGOING).cancel();
        }
    }

    public static void updateNotifications(Context c, @NonNull Sosta sosta) throws JSONException {

        Map<String, Notification> notifications = Sosta.getNotificationsForRifVendita(c, sosta.rifVendita);

        if (notifications.containsKey(KEY_NOTIFICA_AVVISO_SCADENZA)) {
            Notification notification = notifications.get(KEY_NOTIFICA_AVVISO_SCADENZA);
            Options options = new Options(c).parse(notification.getOptions().getDict());
            // setAt takes seconds, so the millisecond value is divided by 1000. Example: dataFine
            // at 10:00 schedules the warning for 09:45. dataFine must be set.
            options.setAt((sosta.dataFine.minusMinutes(15).getMillis()) / 1000);
            // The notification is rebuilt from a freshly parsed copy of its options with the
            // original builder, then scheduled again with the new time.
            Notification updatedNotification = new Notification(c, options, notification.builder, null);
            updatedNotification.schedule();
        }

        if (notifications.containsKey(KEY_NOTIFICA_ONGOING)) {
            Notification notification = notifications.get(KEY_NOTIFICA_ONGOING);
            Options options = new Options(c).parse(notification.getOptions().getDict());
            // The ongoing notification keeps dataInizio as its time and shows dataFine as text in
            // the locale's medium date-time format. It also carries dataFine as ISO 8601 under
            // "endTime" in its extra data, merged into the existing "data" JSON.
            options.setAt(sosta.dataInizio.getMillis() / 1000);
            options.setText(DateTimeFormat.mediumDateTime().print(sosta.dataFine));
            JSONObject extrasJson = new JSONObject(notification.getOptions().getDict().optString("data", "{}"));
            extrasJson.put("endTime", ISODateTimeFormat.dateTime().print(sosta.dataFine));
            options.setExtra(extrasJson);
            Notification updatedNotification = new Notification(c, options, notification.builder, null);
            updatedNotification.schedule();
        }
    }

    public Sosta() {
    }

    public void updateNotifications(Context c) throws JSONException {
        updateNotifications(c, this);
    }

    /**
     * Because the field is transient, Gson neither writes nor reads it. The terminated state
     * exists only in this in-memory object, not in stored or re-parsed copies.
     */
    private transient AtomicBoolean mTerminata = new AtomicBoolean(false);

    public Sosta(String rifVendita, DateTime dataInizio, DateTime dataFine,
                 String vettore,
                 String targa, double importo, String codiceParcheggio,
                 String codiceStallo, String parcheggio, int minuti,
                 int minutiPagati, boolean prolungabile, String comune,
                 String tessera, String guidAccount, Ambiente ambiente) {
        this.rifVendita = rifVendita;
        this.dataInizio = dataInizio;
        this.dataFine = dataFine;
        this.vettore = vettore;
        this.targa = targa;
        this.importo = importo;
        this.codiceParcheggio = codiceParcheggio;
        this.codiceStallo = codiceStallo;
        this.parcheggio = parcheggio;
        this.minuti = minuti;
        this.minutiPagati = minutiPagati;
        this.prolungabile = prolungabile;
        this.comune = comune;
        this.tessera = tessera;
        this.guidAccount = guidAccount;
        this.ambiente = ambiente;
    }

    public void prolunga(@NonNull final Context context, DateTime dataScadenza,
                         @NonNull final SostaServiceCallback<Sosta> callback) {
        try {
            // A session already marked terminated fails at once through callback.onFailure,
            // without contacting the server.
            if (mTerminata.get()) {
                throw new RuntimeException("Impossibile prolngare una sosta già " +
                        "terminata terminata");
            }
            SostaService service = new SostaService(context, ambiente);
            // The new end time is sent as an ISO 8601 string in UTC.
            service.extendParkingTime(tessera, guidAccount,
                    SostaDateHelper.toISO8601(dataScadenza, DateTimeZone.UTC), vettore,
                    rifVendita, new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "onFailure, caused by:", e);
                            callback.onFailure(Sosta.this, e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                // The response must have the shape {"Data":{"SosteAttive":[...]}}.
                                // A missing key throws JSONException, which is caught below and
                                // reported as a failure for this session.
                                JSONObject json = SostaService.getJsonResponseBody(response);
                                JSONArray jsonSoste = json.getJSONObject("Data")
                                        .getJSONArray("SosteAttive");

                                List<Sosta> soste = JsonHelpers.fromJsonArray(jsonSoste);

                                for (Sosta s : soste) {
                                    s.ambiente = ambiente;
                                    s.guidAccount = guidAccount;
                                    s.tessera = tessera;
                                }

                                // The fresh active list is saved, then this session is read back
                                // by rifVendita, so the callback receives the stored copy rather
                                // than this object.
                                saveToRepository(context, soste);
                                Sosta s = fromRepository(context, rifVendita);
                                callback.onSuccess(s);
                            } catch (Exception e) {
                                Log.e(TAG, "Errore su onResponse, caused by:", e);
                                callback.onFailure(Sosta.this, e);
                            }
                        }
                    });
        } catch (Exception e) {
            // Catches errors raised before the request is sent, including the terminated check
            // above, and reports them through the same callback.
            Log.e(TAG, "Errore su prolunga, caused by:", e);
            callback.onFailure(this, e);
        }
    }

    public synchronized void setTerminata() {
        // Only termina calls this, after a response body has been read. The flag is never reset.
        mTerminata.set(true);
    }

    public void termina(@NonNull final Context context,
                        @NonNull final SostaServiceCallback<Sosta> callback) {
        try {
            if (mTerminata.get()) {
                throw new RuntimeException("Sosta già terminata");
            } else {
                final Sosta s = this;
                SostaService service = new SostaService(context, ambiente);
                // Runs stopParking for this session's account, vettore and rifVendita. The
                // response also carries the remaining active sessions.
                service.stopParking(tessera, guidAccount, vettore, rifVendita,
                        new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e(TAG, "onFailure, caused by:", e);
                                callback.onFailure(Sosta.this, e);
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                try {
                                    JSONObject json = SostaService.getJsonResponseBody(response);
                                    // The session is marked terminated as soon as the body has
                                    // been read, before the "Data" section is parsed. A malformed
                                    // "Data" section therefore still leaves it terminated while
                                    // the callback reports a failure.
                                    s.setTerminata();

                                    JSONArray jsonSoste = json.getJSONObject("Data")
                                            .getJSONArray("SosteAttive");

                                    List<Sosta> soste = JsonHelpers.fromJsonArray(jsonSoste);

                                    for (Sosta sosta : soste) {
                                        sosta.ambiente = ambiente;
                                        sosta.guidAccount = guidAccount;
                                        sosta.tessera = tessera;
                                    }

                                    saveToRepository(context, soste);
                                    // The callback receives this same instance, now marked
                                    // terminated, not a copy from the repository.
                                    callback.onSuccess(s);
                                } catch (Exception e) {
                                    Log.e(TAG, "Errore su onResponse, caused by:", e);
                                    callback.onFailure(Sosta.this, e);
                                }
                            }
                        });
            }
        } catch (Exception e) {
            Log.e(TAG, "Errore su termina, caused by:", e);
            callback.onFailure(this, e);
        }
    }

    @Override
    public int compareTo(@NonNull Sosta sosta) {
        // Compares the strings lexicographically, so "100" sorts before "99". Both rifVendita
        // values must be non-null.
        return this.rifVendita.compareTo(sosta.rifVendita);
    }

    @Override
    public boolean equals(Object obj) {
        // TextUtils.equals treats two null keys as equal, which matches hashCode returning 0 for a
        // null rifVendita.
        return obj instanceof Sosta && TextUtils.equals(this.rifVendita, ((Sosta) obj).rifVendita);
    }

    @Override
    public int hashCode() {
        return rifVendita == null ? 0 : rifVendita.hashCode();
    }

    public void clearNotifications(Context c) {
        Sosta.clearNotificationsForRifVendita(c, rifVendita);
    }

    /**
     * Uses only its parameters, not this session's fields. Every failure path reports an empty
     * list together with the exception.
     */
    public void aggiornaElencoSosteAttive(Context c, Ambiente ambiente, String guidAccount,
                                          String tessera,
                                          final SostaServiceCallback<List<Sosta>> callback) {
        try {
            SostaService s = new SostaService(c, ambiente);

            s.fetchSosteAttive(tessera, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(new ArrayList<Sosta>(), e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        JSONObject json = SostaService.getJsonResponseBody(response);
                        // In this response "Data" is the session array itself, not an object
                        // holding "SosteAttive".
                        List<Sosta> soste = JsonHelpers.fromJsonArray(json.getJSONArray("Data"));

                        for (Sosta sosta : soste) {
                            sosta.ambiente = ambiente;
                            sosta.guidAccount = guidAccount;
                            sosta.tessera = tessera;
                        }

                        saveToRepository(c, soste);
                        // The callback gets attiveFromRepository after the save, so the repository
                        // decides which sessions count as active, not the parsed list.
                        callback.onSuccess(attiveFromRepository(c));
                    } catch (Exception e) {
                        callback.onFailure(new ArrayList<Sosta>(), e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            callback.onFailure(new ArrayList<Sosta>(), e);
        }
    }

    public static final class JsonHelpers {

        /**
         * A single static instance, built lazily on the first getGson call.
         */
        private static Gson gson = null;

        /**
         * Built once on first use and then reused; SostaRepository stores with it too.
         */
        static Gson getGson() {
            if (gson == null) {
                gson = new GsonBuilder()
                        .registerTypeAdapter(DateTime.class, new SostaDateHelper())
                        .registerTypeAdapter(Ambiente.class, new JsonDeserializer<Ambiente>() {
                            @Override
                            public Ambiente deserialize(JsonElement json, Type typeOfT,
                                                        JsonDeserializationContext context) {

                                Ambiente retVal = null;
                                String tmpAmbiente = json.getAsString();
                                // Matching ignores case for "test", "stage" and "prod". Any other
                                // string deserializes to null.
                                if (tmpAmbiente.equalsIgnoreCase("test")) {
                                    retVal = Ambiente.Test;
                                } else if (tmpAmbiente.equalsIgnoreCase("stage")) {
                                    retVal = Ambiente.Stage;
                                } else if (tmpAmbiente.equalsIgnoreCase("prod")) {
                                    retVal = Ambiente.Prod;
                                }
                                return retVal;
                            }
                        })
                        .registerTypeAdapter(Ambiente.class, new JsonSerializer<Ambiente>() {
                            @Override
                            public JsonElement serialize(Ambiente src, Type typeOfSrc,
                                                         JsonSerializationContext context) {

                                JsonPrimitive retVal = null;

                                // The serializer is the inverse of the deserializer and writes
                                // lowercase names. Any other value gives a null element.
                                if (src == Ambiente.Test) {
                                    retVal = new JsonPrimitive("test");
                                } else if (src == Ambiente.Stage) {
                                    retVal = new JsonPrimitive("stage");
                                } else if (src == Ambiente.Prod) {
                                    retVal = new JsonPrimitive("prod");
                                }

                                return retVal;
                            }
                        })
                        .create();
            }
            return gson;
        }

        public static Sosta fromJson(JsonElement elem) {
            return getGson().fromJson(elem, Sosta.class);
        }

        public static List<Sosta> fromJsonArray(JSONArray jsonArray) {
            // The anonymous TypeToken subclass keeps the generic ArrayList<Sosta> type, which Gson
            // needs to build Sosta elements. The org.json array is turned into text and parsed
            // again by Gson.
            Type sosteCollectionType = new TypeToken<ArrayList<Sosta>>() {
            }.getType();
            return getGson().fromJson(jsonArray.toString(), sosteCollectionType);
        }
    }
}
