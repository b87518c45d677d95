/*
 * Sends JSON POST requests through one OkHttp client and signs each with a header. The constructor
 * stores the credentials and environment, picks a random session id, builds a CryptoHelper from
 * two decoded strings and optionally adds certificate pins. Each post call chooses a base URL from
 * the environment, adds the token header and the signed header, and queues the call so that the
 * caller's callback receives the outcome. Strings are decoded at run time from charTable, so the
 * static setup must finish before any decoding.
 */
package net.velberio.plusnetworking;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

import net.velberio.plusnetworking.crypto.CryptoHelper;

import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class PlusNetworking {
    private final static MediaType mediaType;
    private OkHttpClient httpClient;
    private String userAgent = decryptString(0, 11, (char) 0x0).intern();
    private String secretKey = decryptString(11, 69, (char) 0x0).intern();
    private CryptoHelper signer;
    private String masterKey;
    private String apiToken;
    private String sessionId;
    protected Ambiente environment;
    private static char[] charTable;
    private static long xorKey;
    static {
        // initKeys must run first, because decryptString reads charTable and xorKey, and mediaType
        // is decoded right after it.
        initKeys();
        mediaType = MediaType.parse(decryptString(258, 31, (char) 0x0).intern());
    }
    // Decodes a string stored in the character table.
    private static String decryptString(int offset, int length, char mask) {
        char[] r = new char[length];
        for (int i = 0; i < length; i++) {
            // Each char is XORed with its index times xorKey and with mask, and the cast keeps
            // only the low 16 bits; at i = 0 the key term is zero, so the result is just the table
            // char XOR mask.
            r[i] = (char)(charTable[offset + i] ^ ((long)i * xorKey) ^ mask);
        }
        return new String(r);
    }
    static void initKeys() {
        charTable = new char[] {}; 
        xorKey = 8259430035448036788L;
    }


    @Keep
    public PlusNetworking(@NonNull String masterKey, @NonNull String apiToken, @NonNull Ambiente environment) {
        this(masterKey, apiToken, environment, null);
    }

    @Keep
    public PlusNetworking(@NonNull String masterKey, @NonNull String apiToken, @NonNull Ambiente environment, @Nullable CertificatePinningRule[] pinningRule) {
        this.masterKey = masterKey;
        this.apiToken = apiToken;
        this.environment = environment;

        // The session id is set once per instance, so every request from this object shares it and
        // only the timestamp changes between signatures.
        sessionId = UUID.randomUUID().toString();
        signer = new CryptoHelper(userAgent, secretKey);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // With null rules no pinner is set on the builder.
        if (pinningRule != null) {
            CertificatePinner.Builder certificates = new CertificatePinner.Builder();

            for (CertificatePinningRule rule : pinningRule) {
                certificates.add(rule.hostPattern, rule.pins);
            }
            clientBuilder.certificatePinner(certificates.build());
        }

        httpClient = clientBuilder.build();
    }

    @Keep
    public final void post(@NonNull String resource, @NonNull JSONObject jsonBody, @NonNull final Callback callback) {
        Request.Builder requestBuilder = new Request.Builder();
        String endpoint = "";
        // An environment value not listed here leaves endpoint as "", so the URL is the resource
        // alone.
        switch(environment) {
            case Prod:
                endpoint = decryptString(190, 50, (char) 0x0).intern();
                break;
            case Stage:
                endpoint = decryptString(137, 53, (char) 0x0).intern();
                break;
            case Test:
                endpoint = decryptString(80, 57, (char) 0x0).intern();
                break;
            default:
                break;
        }

        Request.Builder builder = requestBuilder
                .url(endpoint + resource)
                .header(decryptString(240, 6, (char) 0x0).intern(), apiToken)
                ;
        // The value is the same decoded string that mediaType parses.
        builder = builder
                    .header(decryptString(246, 12, (char) 0x5595).intern(), decryptString(258, 31, (char) 0x0).intern());
        String headerName = decryptString(289, 4, (char) 0x0).intern();
        String body = jsonBody.toString();
        String timeStamp = System.currentTimeMillis() + "";

        // Signed header: key, session id and timestamp joined by a separator, followed by the signature
        String header = "" + signer.key + decryptString(293, 1, (char) 0xA8B6).intern() + sessionId + decryptString(293, 1, (char) 0xA8B6).intern()
                + timeStamp + decryptString(293, 1, (char) 0xA8B6).intern()
        ;
        // The signed payload joins the same three parts with no separator, unlike the header, and
        // leaves out the request body.
        String payload = signer.key + sessionId + timeStamp;
        String signature = signer.sign(payload, masterKey);
        builder = builder
                .header(headerName, header + signature);

        final Request userRequest = builder
                .post(RequestBody.create(mediaType, body))
                .build();

        // enqueue returns at once, and OkHttp later calls the callback on its own thread with the
        // response or the failure.
        httpClient.newCall(userRequest).enqueue(callback);
    }

}
