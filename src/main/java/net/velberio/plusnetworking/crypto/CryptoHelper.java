/*
 * Signs a message with a MAC and returns the result as Base64. The MAC key is kept encrypted in
 * encryptedKey: sign decrypts it with a cipher key made by hashing the password, then uses the
 * plain text as the MAC key. Algorithm and charset names are built at run time by decodeString
 * from index arrays and the static table, which initDecoder fills in the static block. Failures in
 * deriveKey, decrypt and sign are returned as null rather than thrown.
 */
package net.velberio.plusnetworking.crypto;

import android.support.annotation.Nullable;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoHelper {

    /**
     * Subtracted from each character looked up in decoderTable.
     */
    private static int decoderKey;
    private static char[] decoderTable;
    private static Charset charset;

    public String key;

    private String encryptedKey;

    static {
        // Must run before the charset lookup below, which already calls decodeString and so reads
        // the table.
        initDecoder();
        charset = Charset.forName(decodeString(127, new byte[]{}).intern());
    }

    /**
     * encryptedKey must hold cipher text and IV in the joined form that decrypt splits.
     */
    public CryptoHelper(String key, String encryptedKey) {
        this.key = key;
        this.encryptedKey = encryptedKey;
    }

    static void initDecoder() {
        decoderKey = 27;
        decoderTable = new char[]{};
    }

    // Builds a string by reading the encoded indices backwards and mapping them through the decoder table
    private static String decodeString(int offset, byte[] encoded) {
        int length = encoded.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // The table index is a byte read from the end plus offset, so with offset 127 the byte
            // -121 reads index 6. The output comes out in reverse byte order.
            chars[i] = (char) (decoderTable[encoded[length - 1 - i] + offset] - decoderKey);
        }
        return new String(chars);
    }

    // Hashes the password and uses the first 32 bytes of the digest as key
    @Nullable
    private static SecretKeySpec deriveKey(String password) {
        try {
            byte[] bytes = password.getBytes(charset);
            // copyOf pads a shorter digest with zero bytes up to 32 and cuts a longer one.
            byte[] digest = Arrays.copyOf(MessageDigest.getInstance(decodeString(127,
                    new byte[]{-121, -122, -123, -124, -125, -126, -127}).intern()).digest(bytes), 32);
            return new SecretKeySpec(digest, decodeString(127, new byte[]{}).intern());
        } catch (Exception e) {
            // A null key makes cipher.init fail in decrypt, whose catch also returns null.
            return null;
        }
    }

    // The input holds the Base64 cipher text and the Base64 IV joined by a separator
    @Nullable
    private static String decrypt(String encrypted, String password) {
        try {
            SecretKeySpec spec = deriveKey(password);
            // parts[0] is the cipher text and parts[1] the IV; input with no separator fails on
            // parts[1] and returns null.
            String[] parts = encrypted.split(decodeString(127, new byte[]{-124}).intern());
            byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
            String cipherTextBase64 = parts[0];
            byte[] cipherText = Base64.decode(cipherTextBase64, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(decodeString(127, new byte[]{}).intern());
            cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
            byte[] plain = cipher.doFinal(cipherText);
            // This decodes with the platform default charset, not the static charset.
            return new String(plain);
        } catch (Exception e) {
            return null;
        }
    }

    // Signs the message with a MAC whose key is the decrypted encryptedKey
    public final String sign(String message, String password) {
        try {
            // A null from decrypt, caused by a wrong password or malformed input, throws here and
            // is caught below, so sign returns null.
            byte[] keyBytes = decrypt(encryptedKey, password).getBytes();
            SecretKeySpec spec = new SecretKeySpec(keyBytes, decodeString(127, new byte[]{}).intern());
            Mac mac = Mac.getInstance(decodeString(127, new byte[]{}).intern());
            mac.init(spec);
            byte[] signature = mac.doFinal(message.getBytes());
            // NO_WRAP keeps the signature on one line with no trailing newline.
            return Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
