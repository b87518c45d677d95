package net.velberio.plusnetworking;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

import net.velberio.plusnetworking.crypto.CryptoHelper;

import o.u131;
import o.u13a5;
import o.u15ae;
import o.u1d4b;
import o.u1d4c;
import o.u1d59;

import org.json.JSONObject;

public final class PlusNetworking {
    private final static u13a5 mediaType;
    private u1d4c httpClient;
    private String userAgent = decryptString(0, 11, (char) 0x0).intern();
    private String secretKey = decryptString(11, 69, (char) 0x0).intern();
    private CryptoHelper signer;
    private String baseUrl;
    private String apiToken;
    private String sessionId;
    protected Ambiente environment;
    private static char[] charTable;
    private static long xorKey;
    static {
        initKeys();
        mediaType = u13a5.ˎ(decryptString(258, 31, (char) 0x0).intern());
    }
    // Decodes a string stored in the character table.
    private static String decryptString(int offset, int length, char mask) {
        char[] r = new char[length];
        for (int i = 0; i < length; i++) {
            r[i] = (char)(charTable[offset + i] ^ ((long)i * xorKey) ^ mask);
        }
        return new String(r);
    }
    static void initKeys() {
        charTable = new char[] {}; 
        xorKey = 8259430035448036788L;
    }


    @Keep
    public PlusNetworking(@NonNull String baseUrl, @NonNull String apiToken, @NonNull Ambiente environment) {
        this(baseUrl, apiToken, environment, null);
    }

    @Keep
    public PlusNetworking(@NonNull String baseUrl, @NonNull String apiToken, @NonNull Ambiente environment, @Nullable CertificatePinningRule[] pinningRule) {
        this.baseUrl = baseUrl;
        this.apiToken = apiToken;
        this.environment = environment;

        sessionId = UUID.randomUUID().toString();
        signer = new CryptoHelper(userAgent, secretKey);

        u1d4c.u2cb clientBuilder = new u1d4c.u2cb();

        if (pinningRule != null) {
            u131.u2cb certificates = new u131.u2cb();

            for (CertificatePinningRule rule : pinningRule) {
                certificates.ˎ(rule.hostPattern, rule.pins);
            }
            clientBuilder.ˋ(certificates.ˏ());
        }

        httpClient = clientBuilder.ˏ();
    }

    @Keep
    public final void post(@NonNull String resource, @NonNull JSONObject jsonBody, @NonNull final u1d4b callback) {
        u15ae.iF requestBuilder = new u15ae.iF();
        String endpoint = "";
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

        u15ae.iF builder = requestBuilder
                .ˊ(endpoint + resource)
                .ˊ(decryptString(240, 6, (char) 0x0).intern(), apiToken)
                ;
        builder = builder
                    .ˊ(decryptString(246, 12, (char) 0x5595).intern(), decryptString(258, 31, (char) 0x0).intern());
        String headerName = decryptString(289, 4, (char) 0x0).intern();
        String body = jsonBody.toString();
        String userAgent = signer.key;
        String timeStamp = System.currentTimeMillis() + "";

        // Signed header: key, session id and timestamp joined by a separator, followed by the signature
        String header = "" + userAgent + decryptString(293, 1, (char) 0xA8B6).intern() + sessionId + decryptString(293, 1, (char) 0xA8B6).intern()
                + timeStamp + decryptString(293, 1, (char) 0xA8B6).intern()
        ;
        String payload = signer.key + sessionId + timeStamp;
        String signature = signer.sign(payload, baseUrl);
        builder = builder
                .ˊ(headerName, header + signature);

        u13a5 mediaType = PlusNetworking.mediaType;

        final u15ae userRequest = builder
                .ˎ(u1d59.ˋ(mediaType, body))
                .ˊ();

        httpClient.ˎ(userRequest).ॱ(callback);
    }

}
