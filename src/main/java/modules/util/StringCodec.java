package modules.util;

import android.content.Context;
import android.util.Base64;

import core.AppPreferences;
import core.SdkConfig;

import exceptions.IncorrectDeviceIDException;
import exceptions.SDKNotInitializedException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import modules.common.DeviceNumberProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-way encodings of the SDK: preference keys, file names and credentials are stored in encoded
 * form, and signatures of request and response bodies are hashed.
 */
public class StringCodec {

    /**
     * Deterministic one-way encoding, safe in file and preference names: URL-safe Base64 of the
     * SHA-256 digest, without padding.
     */
    public static String encode(String plain) {
        return Base64.encodeToString(digest("SHA-256", plain),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Signature of a text (ShaSign, purchase URL hash): lower-case hex of its SHA-256 digest.
     */
    public static String hash(String plain) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest("SHA-256", plain)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String encodeBoolean(boolean value) {
        return encode(String.valueOf(value));
    }

    /**
     * Key of the ticket database: a random secret made on first use and kept in the preferences,
     * so it is the same on every start of the same installation.
     */
    public static String deriveKey(AppPreferences preferences) {
        String secretKey = encode("database_secret");
        String secret = preferences.getString(secretKey);
        if (secret == null) {
            secret = UUID.randomUUID().toString();
            preferences.putString(secretKey, secret);
        }
        return hash(secret);
    }

    /**
     * Adds the reseller id and the device number to a request body.
     */
    public static void addDeviceData(Context context, JSONObject body)
            throws IncorrectDeviceIDException, SDKNotInitializedException, JSONException {
        if (context == null) {
            throw new SDKNotInitializedException();
        }
        String deviceNumber = DeviceNumberProvider.getDeviceNumber(context);
        if (deviceNumber == null || deviceNumber.isEmpty()) {
            throw new IncorrectDeviceIDException();
        }
        body.put("ResellerId", SdkConfig.getResellerId(context));
        body.put("DeviceNumber", deviceNumber);
    }

    private static byte[] digest(String algorithm, String plain) {
        try {
            return MessageDigest.getInstance(algorithm).digest(plain.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
