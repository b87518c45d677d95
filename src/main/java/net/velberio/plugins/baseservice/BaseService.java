/*
 * Builds the shared networking setup for service classes. The constructor asks the subclass for
 * its pinning rules, client name and master key. It joins the client name with the app's version
 * name and passes all of them, with the environment, to a PlusNetworking kept in a protected
 * field. Java runs the whole base constructor before any subclass field initializers, so the
 * abstract methods must not rely on subclass fields. urlForResource builds request paths from
 * getBaseUrl, and logCertificateSignature is a diagnostic helper for reading a host's certificate
 * pins.
 */
package net.velberio.plugins.baseservice;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.lang.reflect.Field;

import net.velberio.plusnetworking.Ambiente;
import net.velberio.plusnetworking.CertificatePinningRule;
import net.velberio.plusnetworking.PlusNetworking;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class BaseService {

    /**
     * Being private, this constructor cannot be used by subclasses, so each of them must go
     * through the two-argument constructor that creates networking.
     */
    private BaseService() {}

    protected Context context;
    protected Ambiente ambiente;

    protected PlusNetworking networking;

    public BaseService(final Context context, final Ambiente ambiente) {
        this.context = context;
        this.ambiente = ambiente;

        CertificatePinningRule[] rules = getCertificatePinningRules();

        // Example: a client name "app" with version "1.2" gives "app;1.2". If the version lookup
        // fails, the result is "app;".
        String appClient = getAppClient() + ";" + getVersionName();

        String masterKey = getMasterKey();

        networking = new PlusNetworking(masterKey, appClient, ambiente, rules);
    }

    protected String getVersionName() {
        String retVal = "";
        try {
            // Loads the BuildConfig class found under the app's package name by reflection. Any
            // failure, such as a missing class or field, is printed and leaves the empty string as
            // the result.
            Class<?> buildClass = Class.forName(context.getPackageName() + ".BuildConfig");
            Field versionName = buildClass.getDeclaredField("VERSION_NAME");
            // VERSION_NAME is read as a static field, so the object passed to get is not used for
            // the lookup.
            retVal = (String) versionName.get(buildClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    abstract protected String getAppClient();

    abstract protected CertificatePinningRule[] getCertificatePinningRules();

    abstract protected String getMasterKey();

    abstract protected String getBaseUrl();

    protected void logCertificateSignature(final String host) {
        // The request runs on an AsyncTask background thread because Android forbids network calls
        // on the main thread. Nothing is returned to the caller; the only output is the printed
        // exception.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    // A placeholder pin makes pinning fail, so the printed exception shows the host's actual pins
                    CertificatePinner pinner = new CertificatePinner.Builder().add(host, "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=").build();
                    OkHttpClient client = new OkHttpClient.Builder().certificatePinner(pinner).build();
                    Request request = new Request.Builder().url("https://" + host).build();
                    client.newCall(request).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    @NonNull
    protected String urlForResource(@NonNull String... args) {
        String retVal = getBaseUrl();

        for (String arg : args) {
            retVal = retVal.concat("/").concat(arg);
        }

        return retVal;
    }
}
