/*
 * Stand-in for the ticketing server (MtsService.svc and the ticket-token URL), which can't be had
 * here. HTTPS on the loopback with the certificate in mts-localhost.p12 (CN=localhost, the value
 * of R.string.certificate_issued_to); every answer is the JSON envelope the SDK's parsers read
 * ({Success, Errors:[{ErrorCode, ErrorMessage, ParameterName}], ...}), dates as /Date(ms)/, and
 * ShaSign = StringCodec.hash(resellerKey + body) is checked on requests and set on responses.
 * Its state is kept in memory and every answer is computed from the requests.
 */
package mts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import modules.util.StringCodec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MtsServer {

    /** An answer of the service: the fields that join Success and Errors. */
    public interface Endpoint {
        JSONObject handle(JSONObject request) throws MtsError, JSONException;
    }

    /** A refusal: its code, message and parameter name go into Errors. */
    public static class MtsError extends Exception {
        final int code;
        final String parameter;

        public MtsError(int code, String message, String parameter) {
            super(message);
            this.code = code;
            this.parameter = parameter;
        }
    }

    public static final String SERVICE = "/api/MtsService.svc";
    /** Error code of a request whose ShaSign does not match its body. */
    public static final int INVALID_SIGNATURE = 401;

    public final String resellerId;
    public final String resellerKey;
    /** The key that signs the answers; another one makes the SDK refuse them. */
    public String responseKey;
    public final DataEndpoints data;
    public final UserEndpoints users;
    public final TicketEndpoints tickets;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private HttpsServer server;

    public MtsServer(String resellerId, String resellerKey) {
        this.resellerId = resellerId;
        this.resellerKey = resellerKey;
        this.responseKey = resellerKey;
        this.data = new DataEndpoints(this);
        this.users = new UserEndpoints(this);
        this.tickets = new TicketEndpoints(this);
    }

    public void register(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Starts listening on 127.0.0.1 at the given port, with the keystore in the given folder. */
    public void start(int port, String keystorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String sign(String body) {
        return StringCodec.hash(resellerKey + body);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(SERVICE)) {
            path = path.substring(SERVICE.length());
        }
        String body = read(exchange.getRequestBody());
        JSONObject answer;
        try {
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                send(exchange, 404, "");
                return;
            }
            String shaSign = exchange.getRequestHeaders().getFirst("ShaSign");
            if (!body.isEmpty() && !sign(body).equals(shaSign)) {
                throw new MtsError(INVALID_SIGNATURE, "Invalid signature", "ShaSign");
            }
            answer = endpoint.handle(body.isEmpty() ? new JSONObject() : new JSONObject(body));
            answer.put("Success", true);
            answer.put("Errors", new JSONArray());
        } catch (MtsError e) {
            answer = failure(e);
        } catch (JSONException e) {
            answer = failure(new MtsError(400, "Invalid request: " + e.getMessage(), ""));
        }
        send(exchange, 200, answer.toString());
    }

    private static JSONObject failure(MtsError e) {
        try {
            JSONObject error = new JSONObject().put("ErrorCode", e.code).put("ErrorMessage", e.getMessage())
                    .put("ParameterName", e.parameter);
            return new JSONObject().put("Success", false).put("Errors", new JSONArray().put(error));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("ShaSign", StringCodec.hash(responseKey + body));
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A date as the service writes it. */
    public static String date(long millis) {
        return "/Date(" + millis + ")/";
    }
}
