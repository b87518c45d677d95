/*
 * Runs HTTPS requests inside an IntentService and reports the outcome to a ResultReceiver.
 * RequestBuilder packs the method, URL, JSON body, a ResponseCallback and a Parser instance into
 * an Intent. BaseDownloadService.onHandleIntent unpacks it and calls request, which dispatches to
 * get or post. GET responses are parsed directly, while POST responses are parsed only after
 * HandshakeVerifier has checked the server certificate and the ShaSign response header. Every path
 * uses the same result codes, which ResponseCallback turns into callbacks: 1 start, 0 success, -1
 * error code and message, 2 exception. The static context set by request is shared state that
 * checkErrorCode and handleSessionError read later.
 */
package core.communication;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import core.AppPreferences;
import core.SdkConfig;
import core.util.Logger;

import exceptions.AccountDeferredException;
import exceptions.ConnectionStatusException;
import exceptions.NoUserLoggedException;
import exceptions.OtherDeviceAlreadyRegisteredException;
import exceptions.ParserException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;

import modules.util.StringCodec;

import modules.userAccountManagerModule.UserSession;

import garvovia.vixtechnology.com.vixmticketingsdk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.APIProvider;
import sdk.APIResponse;

public abstract class DownloadUtils {


    /**
     * Serializable because RequestBuilder puts an instance into the Intent as an extra. Subclasses
     * need an accessible no-argument constructor, since setParser creates them by reflection.
     */
    public static abstract class Parser implements Serializable {

        /**
         * Parses the json data, return error code, and fill the bundle if necessary
         */
        public abstract int parse(Context c, JSONObject jsonObject, Bundle data);

        /**
         * Fills the data bundle with the error code and message of the response and returns -1
         */
        protected int handleErrorResponse(Bundle data, BaseResponse baseResponse) {
            // -1 is the error case of ResponseCallback.onReceiveResult, which reads these two keys
            // back. Only the error chosen by findPriorityError is copied; any other errors in
            // baseResponse are dropped.
            int code = -1;
            ResponseError error = baseResponse.findPriorityError();
            data.putInt("error_code", error.getCode());
            data.putString("error_message", error.getMessage());
            return code;

        }

        /**
         * A missing "Success" key counts as failure, and Errors are read only on failure. Each
         * entry must contain ErrorCode, ErrorMessage and ParameterName, or getInt/getString throws
         * JSONException. Each message passes through handleErrorCode, which may log the user out
         * and extend the text, so parsing an error response can change the session.
         */
        protected BaseResponse parseResponse(JSONObject json)
                throws JSONException {

            BaseResponse respone = new BaseResponse();

            if (json.has("Success")) {
                respone.setSuccess( json.getBoolean("Success") );
            } else {
                respone.setSuccess(false);
            }

            if (json.has("Errors")) {
                if (!respone.isSuccess()) {
                    JSONArray errorArray = json.getJSONArray("Errors");
                    if (errorArray != null) {
                        for (int i = 0; i < errorArray.length(); i++) {
                            JSONObject errorJson = errorArray.getJSONObject(i);
                            ResponseError error = new ResponseError();
                            int code = errorJson.getInt("ErrorCode");
                            String message = handleErrorCode(code, errorJson.getString("ErrorMessage"));
                            error.setCode(code);
                            error.setMessage(message);
                            error.setParameterName(errorJson.getString("ParameterName"));

                            respone.addError(error);

                        }

                    }

                }
            }

            return respone;

        }

    }
    /**
     * Set by request and read by checkErrorCode and handleSessionError, so it holds a value only
     * after request has been called at least once in this process.
     */
    private static Context context;
    /**
     * Method 0 selects GET and 1 selects POST. Any other value returns -1 without touching the
     * network. Storing getApplicationContext means the service passed in is not kept in the static
     * field.
     */
    public static int request(Context context, int method, String url, Bundle data, String params, Parser parser, ResultReceiver receiver)
            throws IOException, JSONException, ConnectionStatusException {
        DownloadUtils.context = context.getApplicationContext();
        switch (method) {
            case 0: return get( context, url, params, data, parser, receiver );
            case 1: return post( context, url, params, data, parser, receiver );
            default: return -1;
        }
    }

    /**
     * Enforces a fixed 15-second deadline on one connection. run sleeps, then calls disconnect
     * unless setFinished(true) was called first. The thread always sleeps the full time, even when
     * the request finished early.
     */
    public static class ConnectionWatchdog implements Runnable {
        boolean finished;
        Thread owner;
        URLConnection connection;

        public ConnectionWatchdog(Thread owner, URLConnection connection) {
            this.owner = owner;
            this.connection = connection;
            this.finished = false;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public void run() {
            // An interrupt only shortens the wait; the finished check still runs afterwards.
            try {
                Thread.sleep(15000);
            } catch (InterruptedException exp) {
                // do nothing
            }

            if (!finished) {
                Logger.error("Timer thread forcing parent to quit connection");
                ((HttpURLConnection)connection).disconnect();
                Logger.error(
                        "Timer thread closed connection held by parent, exiting");
            }
        }
    }

    /**
     * Reports through result rather than through the return value. On HTTP 200 it returns 0 at
     * once, and the body is read and parsed by HandshakeVerifier. A non-200 status sends code 2
     * and returns 2. Any exception sends code 2 with a ConnectionStatusException and returns 0,
     * because code changes only in the non-200 branch. A malformed URL throws
     * IllegalArgumentException before anything is sent.
     */
    public static int post(Context context, String url, String params, Bundle resultData, Parser parser,
                    ResultReceiver result) {

        URL realUrl;
        try {
            realUrl = new URL(url);
        } catch (MalformedURLException exp) {
            throw new IllegalArgumentException("Invalid url: " + url);
        }

        HttpsURLConnection urlConnection = null;
        ConnectionWatchdog watchdog = null;
        int code = 0;

        try {
            urlConnection = (HttpsURLConnection) realUrl.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8");

            // Timeouts, the signature header and the watchdog are set up only when there is a
            // body, so a POST with null params has none of them.
            if (params != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                // The signature is computed over the params text written below, once for the log
                // and once for the ShaSign header.
                Logger.info("request hash: " + computeSignature(context, params));
                urlConnection.setRequestProperty("ShaSign", computeSignature(context, params));

                // Started just before writing, so the 15-second deadline covers sending the body
                // and waiting for the status.
                watchdog = new ConnectionWatchdog(Thread.currentThread(), urlConnection);
                (new Thread(watchdog)).start();
                OutputStream out = urlConnection.getOutputStream();
                outputStreamWriter(params, out);
            }

            int responseCode = urlConnection.getResponseCode();
            if( responseCode == HttpURLConnection.HTTP_OK ){
                if (watchdog != null) {
                    watchdog.setFinished(true);
                }
                // Port -1 means the URL has no explicit port, so 443, the HTTPS default, is used
                // for the second connection that checkServerCertificate opens.
                checkServerCertificate(context, urlConnection, urlConnection.getURL().getHost(), ((urlConnection.getURL().getPort() == -1) ? 443 : urlConnection.getURL().getPort()), parser, result);
                return 0;
            } else {
                Logger.info("throwing exception !!!!");
                code = 2;
                ConnectionStatusException e = new ConnectionStatusException("Post failed with error code " + responseCode);
                resultData.putSerializable ("exception", e);
                result.send (2, resultData);
                return code;
            }


        } catch (Exception exp) {
            // Only the original exception's message is kept, inside a new
            // ConnectionStatusException.
            resultData.putSerializable("exception", new ConnectionStatusException(exp.getMessage()));
            if (result != null) { result.send(2, resultData); }
            Logger.error("exception in post: "+exp.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
                if (watchdog != null) {
                    watchdog.setFinished(true);
                }
            }
        }

        return code;

    }

    /**
     * These keys match the ones read in the -1 case of ResponseCallback.onReceiveResult.
     * onHandleIntent uses -2 for ConnectException and -3 for other IOExceptions.
     */
    public static Bundle errorBundle(int code, String message){
        Bundle b = new Bundle();
        b.putInt("error_code", code);
        b.putString("error_message", message);
        return b;
    }

    /**
     * Pairs with result code 2, whose handler reads the "exception" key.
     */
    public static Bundle exceptionBundle(SerializableException e) {
        Bundle b = new Bundle();
        b.putSerializable("exception", e);
        return b;
    }

    /**
     * Encodes the text as UTF-8, then closes the stream, which ends the request body.
     */
    private static void outputStreamWriter(String params, OutputStream out) throws IOException {
        byte[] data = params.getBytes("UTF-8");
        out.write(data);
        out.close();
    }

    /**
     * Decodes with the default charset and drops line separators, so "ab\ncd\n" becomes "abcd".
     * JSON parsing is unaffected, but HandshakeVerifier computes the response signature over this
     * joined text.
     */
    public static String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder response = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            response.append(line);
        }

        in.close();
        return response.toString();
    }

    /**
     * Opens a second TLS socket to the same host and port, enables every supported cipher suite
     * and runs a handshake. The HandshakeVerifier listener then reads the certificates and the
     * body from the original connection. An IOException here is sent to result as code 2.
     */
    private static void checkServerCertificate( Context c, HttpsURLConnection connection, String host, int port, Parser parser, ResultReceiver result ) {
        try {
            javax.net.ssl.SSLSocketFactory factory = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
            javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) factory.createSocket( host, port);
            socket.setEnabledCipherSuites( socket.getSupportedCipherSuites());
            socket.addHandshakeCompletedListener( new HandshakeVerifier(c, connection, parser, result) );
            socket.startHandshake();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            result.send(2, exceptionBundle(new ConnectionStatusException(e.getMessage())));
        }
    }


    /**
     * Unlike post, the body is parsed here on the calling thread, with no certificate or ShaSign
     * check, and the code is both sent and returned. IOException propagates to onHandleIntent and
     * becomes result -1 (error -2 or -3). JSONException also propagates there and becomes result
     * 2.
     */
    public static int get(Context context, String url, String params, Bundle data,
                    Parser parser, ResultReceiver receiver)
            throws IOException, JSONException, ConnectionStatusException {

        URL realUrl;
        try {
            realUrl = new URL(url);
        } catch (MalformedURLException exp) {
            throw new IllegalArgumentException("Invalid url: " + url);
        }

        HttpsURLConnection urlConnection = null;
        ConnectionWatchdog watchdog = null;
        try {
            urlConnection = (HttpsURLConnection) realUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8");
            // Here the watchdog runs for every GET, while the timeouts are set only when params is
            // not null.
            watchdog = new ConnectionWatchdog(Thread.currentThread(), urlConnection);
            (new Thread(watchdog)).start();


            if(params != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                urlConnection.setRequestProperty("ShaSign", computeSignature(context, params));
                OutputStream out = urlConnection.getOutputStream();
                outputStreamWriter(params, out);
            }

            int responseCode = urlConnection.getResponseCode();


            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Cleared before the body is read, so the 15-second deadline covers connecting and
                // waiting for the status but not reading the response.
                watchdog.setFinished(true);
                String response = readStream(urlConnection.getInputStream());
                JSONObject json = new JSONObject(response);

                BaseResponse baseResponse = parser.parseResponse(json);

                int code;
                // Whatever parse returns is sent as the result code. It must be 0, -1, 1 or 2, or
                // ResponseCallback ignores the result.
                if (!baseResponse.isSuccess()) {
                    code = parser.handleErrorResponse(data, baseResponse);
                } else {
                    code = parser.parse(context, json, data);
                }
                receiver.send(code, data);
                return code;

            }

            // report the exception
            Logger.info("throwing exception !!!!");
            ConnectionStatusException e = new ConnectionStatusException("Post failed with error code " + responseCode);
            data.putSerializable ("exception", e);
            receiver.send (2, data);
            return 2;


        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
                if( watchdog != null ) {
                    watchdog.setFinished(true);
                }
            }
        }

    }

    /**
     * Concrete subclasses are what RequestBuilder.start launches. As an IntentService it handles
     * queued Intents one at a time on a worker thread, so receiver refers to the Intent in
     * progress.
     */
    public abstract static class BaseDownloadService extends IntentService {

        protected ResultReceiver receiver;

        public BaseDownloadService(String name) {
            super(name);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            receiver = null;
        }

        @Override
        protected void onHandleIntent(Intent intent) {

            // These are the extras written by RequestBuilder.start. method defaults to 0 (GET)
            // when absent.
            receiver = intent.getParcelableExtra("receiver");
            int method = intent.getIntExtra("method", 0);
            String url = intent.getStringExtra("url");
            String params = intent.getStringExtra("params");
            Parser parser = (Parser) intent.getSerializableExtra("parser");
            if( receiver != null ) {
                // Code 1 triggers ResponseCallback.onStart before any network work.
                receiver.send( 1, Bundle.EMPTY );
            }
            try {

                Bundle data = new Bundle();
                int code = request(this, method, url, data, params, parser, receiver);

                // get has already sent its own -1, so method 0 is excluded; post never returns -1.
                // That leaves unknown methods. For method 5, request returns -1 and the empty
                // bundle is sent, so onReceiveResult reads error_code 0 and a null message and
                // calls onError(0, null).
                if (code == -1 && method != 0 && receiver != null) {
                    receiver.send(code, data);
                }

            } catch (ConnectException e) {
                if( receiver != null ) {
                    receiver.send( -1, errorBundle(-2,e.getMessage()) );
                }
            } catch (IOException e) {
                if( receiver != null ) {
                    receiver.send( -1, errorBundle(-3,e.getMessage()) );
                }
            } catch (ConnectionStatusException e) {
                if( receiver != null ) {
                    receiver.send( 2, exceptionBundle( new ConnectionStatusException(e.getMessage())) );
                }
            } catch (Exception e) {
                if( receiver != null ) {
                    receiver.send( 2, exceptionBundle( new SerializableException(e.getMessage())) );
                }
            }

        }
    }


    /**
     * The caller creates it and it travels as a Parcelable extra, so results come back to this
     * object.
     */
    public abstract static class ResponseCallback extends ResultReceiver {



        public ResponseCallback() {
            super(createHandler());
        }

        // Results are delivered on the main thread when created there, otherwise on an arbitrary thread
        private static Handler createHandler() {
            Looper mainLooper = Looper.getMainLooper();
            Thread mainThread = mainLooper.getThread();
            Thread currentThread = Thread.currentThread();
            Handler handler = null;
            if (mainThread == currentThread) {
                // This branch runs only on the main thread, so the new Handler is bound to the
                // main looper.
                handler = new Handler();
            }

            return handler;
        }

        public abstract void onStart();

        public abstract void onError(int code, String message);

        public abstract void onSuccess(Bundle data);

        public abstract void onException(SerializableException e);

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            switch (resultCode) {
                case 1:
                    onStart();
                    break;
                case 2:
                    // Every code-2 sender in this class stores a ConnectionStatusException,
                    // ParserException or SerializableException under "exception".
                    onException( (SerializableException) resultData.getSerializable("exception") );
                    break;
                case -1:
                    int errorCode = resultData.getInt("error_code");
                    String errorMessage = resultData.getString("error_message");
                    try {
                        // checkErrorCode either throws for its two special codes, turning them
                        // into onException, or returns false, so every other code reaches onError.
                        if(!checkErrorCode(errorCode, errorMessage))
                            onError(errorCode, errorMessage);
                    } catch (OtherDeviceAlreadyRegisteredException e) {
                        onException(e);
                    } catch (SDKNotInitializedException e) {
                        onException(e);
                    } catch (AccountDeferredException e) {
                        onException(e);
                    }
                    break;
                // Any other result code, including an unexpected value from a custom parse, is
                // ignored.
                case 0:
                    onSuccess(resultData);
                    break;
            }

        }

    }

    /**
     * Collects the parts of a request; start is the only step that sends anything. Unset fields
     * keep their defaults: method 0 (GET) and null params, receiver and parser.
     */
    public static class RequestBuilder {

        private int method;
        private ResponseCallback receiver;
        private String url;
        private String params;
        private Parser parser;

        public RequestBuilder setMethod(int method) {
            this.method = method;
            return this;
        }

        public RequestBuilder setReceiver(ResponseCallback receiver) {
            this.receiver = receiver;
            return this;
        }

        /**
         * If reflection fails, the error is only printed and parser keeps its previous value. With
         * a null parser, the later parseResponse call surfaces as result code 2 in both get and
         * the verifier.
         */
        public RequestBuilder setParser(Class<? extends Parser> parser) {
            try {
                this.parser = parser.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return this;
        }

        public RequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * With a null url nothing is started, and the receiver is never called.
         */
        public void start(Context context, Class<? extends BaseDownloadService> serviceClass) {
            if( url != null ) {
                Logger.logInfo("","REQUEST TO: "+url+"  method: "+method+"  params: "+params);
                context.startService(new Intent(context, serviceClass)
                        .setAction("com.webservice.AbstractDownloadService")
                        .putExtra("method", method)
                        .putExtra("url", url)
                        .putExtra("params", params)
                        .putExtra("receiver", receiver)
                        .putExtra("parser", parser));
            }
        }

        public RequestBuilder setParams(String params) {
            this.params = params;
            return this;
        }

    }

    /**
     * parseResponse calls this for every server error message; if handleSessionError throws, the
     * message comes back unchanged.
     */
    public static String handleErrorCode(int code, String message){
        try {
            message=handleSessionError(code, message);

        } catch (SDKNotInitializedException e) {

            e.printStackTrace();
        } catch (NoUserLoggedException e) {

            e.printStackTrace();
        }
        return message;
    }

    /**
     * Registered on the extra socket opened by checkServerCertificate, but reads the certificates
     * and body from the original HttpsURLConnection. Every outcome is sent to receiver.
     */
    static class HandshakeVerifier implements  HandshakeCompletedListener {

        private HttpsURLConnection connection;
        private Parser parser;
        private ResultReceiver receiver;
        private Context context;

        public HandshakeVerifier(Context c, HttpsURLConnection connection, Parser parser, ResultReceiver receiver){
            this.connection = connection;
            this.parser = parser;
            this.receiver = receiver;
            this.context = c;
        }
        @Override
        public void handshakeCompleted(HandshakeCompletedEvent event) {

            try {
            // Each certificate is cast to X509Certificate; a failed cast ends in the outer catch
            // as code 2.
            java.security.cert.Certificate[] certificates = connection.getServerCertificates();
            X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
            int i = 0;
            for (java.security.cert.Certificate c : certificates)
                x509Certificates[i++] = (X509Certificate) c;

            String result = readStream(connection.getInputStream()); // The point where all the buffered input is read.
            Boolean hostIsCorrect = true;

            // The host is compared with the handshake session's peer host only below Android 9
            // (API level P). On newer versions hostIsCorrect stays true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                hostIsCorrect = connection.getURL().getHost().equals(event.getSession().getPeerHost());

            Boolean valid = false;
            if( hostIsCorrect ) {
                // A certificate is accepted if it is within its validity dates and either its
                // common name equals the certificate_issued_to string resource or its first
                // subject alternative name matches the host's suffix. The first accepted
                // certificate ends the loop. valid stays false if none qualifies, including when
                // the array is empty.
                for (X509Certificate cert : x509Certificates) {

                    try {
                        cert.checkValidity();
                        valid = true;
                    } catch (CertificateExpiredException e) {
                        Logger.error(e.getMessage());
                        valid = false;
                    } catch (CertificateNotYetValidException e) {
                        Logger.error(e.getMessage());
                        valid = false;
                    }

                    if (valid) {
                        boolean certificateMatch = false;
                        boolean sanMatch = false;


                        if (new SslCertificate(cert).getIssuedTo().getCName().equals(context.getResources().getString(R.string.certificate_issued_to)))
                            certificateMatch = true;
                        if (cert.getSubjectAlternativeNames() != null && ((List) cert.getSubjectAlternativeNames().toArray()[0]).get(1) != null) {
                            String subjectAlternateName = (String) ((List) cert.getSubjectAlternativeNames().toArray()[0]).get(1);
                            // For example, the name "api.example.com" gives ".example.com", which
                            // matches the host "pay.example.com", and a name without a dot never
                            // matches. Only the first entry of getSubjectAlternativeNames is
                            // checked, and an empty collection makes toArray()[0] throw.
                            if (subjectAlternateName.contains(".") && subjectAlternateName.substring(subjectAlternateName.indexOf(".")).equals(connection.getURL().getHost().substring(connection.getURL().getHost().indexOf(".")))) {
                                sanMatch = true;
                            }
                        }
                        if (certificateMatch || sanMatch) {
                            valid = true;
                            break;
                        }
                        valid = false;

                    }
                }

                Bundle bundle = new Bundle();

                int code = -1;
                // Codes 998 and 997 built here go straight to the receiver without passing through
                // handleSessionError.
                if (!valid) {
                    bundle.putInt("error_code", 998);
                    bundle.putString("error_message", "Incorrect certificate");
                    code = -1;
                } else {

                    try {
                        JSONObject json = new JSONObject(result);

                        BaseResponse baseResponse = parser.parseResponse(json);


                        if (!baseResponse.isSuccess()) {
                            code = parser.handleErrorResponse(bundle, baseResponse);
                        } else {
                            Logger.info("server hash " + connection.getHeaderField("ShaSign"));
                            Logger.info("response hash " + computeSignature(context, result));
                            // The ShaSign response header must equal computeSignature over the
                            // joined body text from readStream. A missing or different header
                            // gives error 997 instead of parsing.
                            if ( connection.getHeaderField("ShaSign") != null && connection.getHeaderField("ShaSign").equals(computeSignature(context, result))) {
                                code = parser.parse(context, json, bundle);
                            } else {
                                bundle.putInt("error_code", 997);
                                bundle.putString("error_message", "Incorrect response");
                                code = -1;
                            }

                        }
                    } catch (Exception ex) {
                        bundle.putSerializable("exception", new ParserException(ex.getMessage()));
                        code = 2;
                        Logger.error("invalid JSON");
                    }

                }

                receiver.send(code, bundle);
            } else {

                Bundle bundle = new Bundle();
                bundle.putInt("error_code", 998);
                bundle.putString("error_message", "Incorrect certificate");
                receiver.send(-1, bundle);

            }
            }catch (Exception e){
                // Covers failures outside parsing, such as reading the body or casting the
                // certificates.
                Logger.error("exception "+e.getMessage());
                receiver.send(2, exceptionBundle(new ConnectionStatusException(e.getMessage())));
            }

        }
    }

    /**
     * The same function signs outgoing bodies and checks incoming ones. It prefixes the reseller
     * key from SdkConfig to the text and hashes the result with StringCodec.hash.
     */
    private static String computeSignature(Context context, String params) {
        String resellerKey = SdkConfig.getResellerKey(context);
        return StringCodec.hash(resellerKey + params);
    }

    /**
     * Runs on the receiver side from onReceiveResult. It returns false whenever it returns
     * normally; the two handled codes leave as exceptions instead.
     */
    public static boolean checkErrorCode(int code, String message)
            throws AccountDeferredException,  OtherDeviceAlreadyRegisteredException, SDKNotInitializedException {
        switch (code){
            case APIResponse.ERROR_CODE_WRONG_DEVICE_NUMBER_FOR_CLIENT: throw new OtherDeviceAlreadyRegisteredException();
            // AppPreferences comes from the static context saved by request, and getInstance can
            // throw the declared SDKNotInitializedException.
            case 165:  throw new AccountDeferredException( UserSession.getDeferredUntil(AppPreferences.getInstance(context)));
        }

        return false;
    }

    /**
     * The listed codes always end the session; NOT_EXISTING_CLIENT ends it only while UserSession
     * reports a logged-in user. The logout and the extra text happen only if APIProvider also
     * reports a login, so a repeated error after logout leaves the message unchanged. For example,
     * "Key rejected" becomes "Key rejected " followed by the user_logged_out string.
     */
    public static String handleSessionError(int code, String message) throws NoUserLoggedException, SDKNotInitializedException {
        boolean loggedOut = false;
        // Fetched before the switch, so an uninitialized SDK throws for every code;
        // handleErrorCode catches that and keeps the original message.
        AppPreferences p = AppPreferences.getInstance(context);
        switch (code){
            case APIResponse.ERROR_CODE_TOPOLOGY_DISABLED:
            case APIResponse.ERROR_CODE_CLIENT_SUSPENDED:
            case APIResponse.ERROR_CODE_ACCOUNT_DELETED:
            case APIResponse.ERROR_CODE_NOT_EXISTING_RESELLER:
            case APIResponse.ERROR_CODE_INVALID_COMMUNICATION_KEY:
            case APIResponse.ERROR_CODE_TENANT_SUSPENDED:
            case 999:
            case 997:
            case 998:
            case 169:
                loggedOut = true;
                break;
            case APIResponse.ERROR_CODE_NOT_EXISTING_CLIENT:
                if(UserSession.isLoggedIn(p))
                    loggedOut = true;
                break;

        }

        if(loggedOut) {
            if(APIProvider.isLoggedIn()) {
                APIProvider.logOut();
                message += " " + context.getString(R.string.user_logged_out);
            }
        }
        return message;
    }

}
