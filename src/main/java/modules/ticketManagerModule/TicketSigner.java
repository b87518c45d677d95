/*
 * Loads an RSA private key from the ticket database and produces Base64 SHA1withRSA signatures
 * with it. The constructor saves the Context in a static field that the static loadPrivateKey
 * reads, then loads the key once for all later sign calls.
 */
package modules.ticketManagerModule;

import android.content.Context;
import android.util.Base64;

import core.TicketDatabase;

import exceptions.NoPrivateKeyException;
import exceptions.SDKNotInitializedException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

public class TicketSigner
{
    private static Context context;
    private PrivateKey privateKey;

    public TicketSigner(Context con)
    {
        // Must be set before loading, because loadPrivateKey takes its context from this shared
        // field.
        context = con;
        try
        {
            privateKey = loadPrivateKey("");
        }
        catch (Exception ex)
        {
            // On failure the trace is printed and privateKey stays null.
            ex.printStackTrace();
        }
    }

    public static PrivateKey loadPrivateKey(String path) throws NoPrivateKeyException, SDKNotInitializedException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        String key = PrivateKeyReader.getClientPrivateKey(TicketDatabase.getInstance( context));

        // The stored key is Base64 text of a PKCS#8 encoding, which KeyFactory turns into an RSA
        // key.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        return keyFactory.generatePrivate(keySpec);
    }

    public String sign(byte[] inBytes) throws SignatureException
    {
        byte[] signedBytes;
        String signedString;
        try
        {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(this.privateKey);
            signature.update(inBytes);
            signedBytes = signature.sign();

            signedString = Base64.encodeToString(signedBytes, Base64.NO_WRAP);
        }
        catch (Exception ex)
        {
            // Every failure while signing is rethrown as SignatureException with its cause kept.
            throw new SignatureException(ex);
        }

        return signedString;
    }
}
