/*
 * Stand-in for an OpenAI-compatible provider, a server that can't be had here. It serves HTTPS on
 * the loopback interface with the certificate in the key store that javax.net.ssl.keyStore names
 * (the build makes a self-signed one; clients trust it through javax.net.ssl.trustStore):
 *   GET  <base>/models            the model ids it was started with
 *   POST <base>/chat/completions  a completion whose text is computed from the request's messages,
 *                                 as JSON, or with "stream": true as SSE chunks then [DONE]
 * A missing or wrong bearer key gets 401 with an OpenAI-style error body; other paths get 404.
 * Base URL, key and models come from its arguments; port 0 picks a free port.
 *   usage: ProviderServer <https base URL> <API key> [model ...]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves HTTPS on a loopback address. GET models returns the ids the server was started with, and
 * POST chat completions returns text built from the request itself, either as one JSON body or as
 * server-sent event chunks. Each request goes through handle, which checks path and method first,
 * then the bearer key, then the body. Unlike a real provider, no model runs here.
 */
public final class ProviderServer implements Closeable {
    private final HttpsServer server;
    private final String basePath;
    private final String key;
    private final List<String> models;

    private ProviderServer(URI base, String key, List<String> models)
            throws IOException, GeneralSecurityException {
        if (!"https".equals(base.getScheme()) || base.getHost() == null) {
            throw new IllegalArgumentException("An https base URL is required: " + base);
        }
        this.basePath = base.getPath().replaceAll("/+$", "");
        this.key = key;
        this.models = models;
        InetAddress host = InetAddress.getByName(base.getHost());
        if (!host.isLoopbackAddress()) throw new IllegalArgumentException("Serves on loopback only");
        server = HttpsServer.create(new InetSocketAddress(host, Math.max(base.getPort(), 0)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/", this::handle);
        server.start();
    }

    public static ProviderServer start(String baseUrl, String key, String... models)
            throws IOException, GeneralSecurityException {
        return new ProviderServer(URI.create(baseUrl), key, Arrays.asList(models));
    }

    /** The base URL with the port actually bound. */
    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort() + basePath;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ProviderServer <https base URL> <API key> [model ...]");
            System.exit(2);
        }
        ProviderServer server = start(args[0], args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Stand-in provider at " + server.baseUrl() + " (Ctrl-C stops it)");
    }

    private static SSLContext context() throws IOException, GeneralSecurityException {
        String path = System.getProperty("javax.net.ssl.keyStore");
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        if (path == null) throw new IllegalStateException("Set javax.net.ssl.keyStore");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(path)) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            boolean models = path.equals(basePath + "/models") && method.equals("GET");
            boolean chat = path.equals(basePath + "/chat/completions") && method.equals("POST");
            if (!models && !chat) {
                send(exchange, 404, error("Unknown endpoint " + method + " " + path, "not_found"));
                return;
            }
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("Incorrect API key provided", "invalid_api_key"));
                return;
            }
            if (models) {
                JSONArray data = new JSONArray();
                for (String id : this.models) {
                    data.put(new JSONObject().put("id", id).put("object", "model").put("owned_by", "stand-in"));
                }
                send(exchange, 200, new JSONObject().put("object", "list").put("data", data));
                return;
            }
            JSONObject request;
            try {
                request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException invalid) {
                send(exchange, 400, error("Request body is not JSON", "invalid_json"));
                return;
            }
            String model = request.optString("model", "");
            String text = reply(request.optJSONArray("messages"));
            // Any non-empty model is accepted, even one not among the served ids, where a real
            // provider answers an unknown model with an error.
            if (model.isEmpty() || text == null) {
                send(exchange, 400, error("model and messages are required", "invalid_request"));
                return;
            }
            String id = "chatcmpl-" + UUID.randomUUID();
            if (!request.optBoolean("stream", false)) {
                JSONObject message = new JSONObject().put("role", "assistant").put("content", text);
                // The body has no created timestamp and no usage counts, both of which real chat
                // completion responses carry.
                send(exchange, 200, new JSONObject().put("id", id).put("object", "chat.completion")
                        .put("model", model).put("choices", new JSONArray().put(new JSONObject()
                                .put("index", 0).put("message", message).put("finish_reason", "stop"))));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            OutputStream output = exchange.getResponseBody();
            event(output, chunk(id, model, new JSONObject().put("role", "assistant"), null));
            // The reply is streamed in pieces of eight characters, not tokens. A 20-character
            // reply goes out as pieces starting at 0, 8 and 16, and the last piece is four
            // characters long.
            for (int start = 0; start < text.length(); start += 8) {
                String piece = text.substring(start, Math.min(text.length(), start + 8));
                event(output, chunk(id, model, new JSONObject().put("content", piece), null));
            }
            event(output, chunk(id, model, new JSONObject(), "stop"));
            output.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException impossible) {
            throw new IOException(impossible);
        }
    }

    /**
     * The answer names how many messages came and quotes the last user message, so it always
     * follows the request.
     */
    private static String reply(JSONArray messages) {
        if (messages == null || messages.length() == 0) return null;
        String last = "";
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message != null && "user".equals(message.optString("role"))) {
                last = message.optString("content", "");
            }
        }
        return "Received " + messages.length() + " message(s). Last user message: " + last;
    }

    private static JSONObject chunk(String id, String model, JSONObject delta, String finish)
            throws JSONException {
        JSONObject choice = new JSONObject().put("index", 0).put("delta", delta)
                .put("finish_reason", finish == null ? JSONObject.NULL : finish);
        return new JSONObject().put("id", id).put("object", "chat.completion.chunk")
                .put("model", model).put("choices", new JSONArray().put(choice));
    }

    private static void event(OutputStream output, JSONObject chunk) throws IOException {
        output.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    private static JSONObject error(String message, String code) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message)
                .put("type", "invalid_request_error").put("code", code));
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
