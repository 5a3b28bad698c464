/*
 * Fetches the model catalogue over HTTP and turns its JSON into a sorted list of unique model IDs.
 * The constructor checks the endpoint, key and timeouts once, then newCall hands out single-use
 * Call objects that share them. A Call runs on the caller's thread. Another thread may call
 * cancel, which disconnects the live connection so that blocking I/O fails and comes back as
 * InterruptedIOException.
 */
package io.github.obnoza.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cancellable client for the model catalogue endpoint. */
public final class OpenAiModelsClient {
    /**
     * Cap on the response body passed to OpenAiClient.readBody, so a huge reply cannot exhaust
     * memory.
     */
    private static final int MAX_RESPONSE_BYTES = 4 * 1024 * 1024;
    /**
     * A data array longer than this is rejected as a whole, not cut short.
     */
    private static final int MAX_MODELS = 5_000;

    private final URL endpoint;
    private final String apiKey;
    private final int connectTimeout;
    private final int readTimeout;
    private final OpenAiClient.ConnectionFactory connections;

    /** Creates a client that only accepts HTTPS endpoints. */
    public OpenAiModelsClient(String baseUrl, String apiKey, int connectTimeout, int readTimeout)
            throws ProtocolException {
        // The default factory fails with ProtocolException when the URL does not give an
        // HttpsURLConnection, so plain http endpoints are refused.
        this(baseUrl, apiKey, connectTimeout, readTimeout, url -> {
            URLConnection connection = url.openConnection();
            if (!(connection instanceof HttpsURLConnection)) {
                throw new ProtocolException("HTTPS is required");
            }
            return (HttpsURLConnection) connection;
        });
    }

    /**
     * Takes any connection factory. The HTTPS check exists only in the public constructor's
     * factory.
     */
    OpenAiModelsClient(String baseUrl, String apiKey, int connectTimeout, int readTimeout,
            OpenAiClient.ConnectionFactory connections) throws ProtocolException {
        this.endpoint = OpenAiClient.modelsUrl(baseUrl);
        // The key goes into the Authorization header, so a CR or LF would let it split that
        // header.
        if (apiKey != null && (apiKey.indexOf('\r') >= 0 || apiKey.indexOf('\n') >= 0)) {
            throw new ProtocolException("API key contains a line break");
        }
        if (connectTimeout <= 0 || readTimeout <= 0 || connections == null) {
            throw new ProtocolException("Invalid transport configuration");
        }
        // A null key becomes empty, and execute then sends no Authorization header.
        this.apiKey = apiKey == null ? "" : apiKey;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.connections = connections;
    }

    /** Creates one cancellable request. */
    public Call newCall() {
        return new Call();
    }

    /** One synchronous model-catalogue request. */
    public final class Call {
        /**
         * Makes execute single-use even when two threads race to call it.
         */
        private final AtomicBoolean started = new AtomicBoolean();
        private volatile boolean cancelled;
        private volatile HttpURLConnection active;
        private volatile int responseCode;

        /** Requests cancellation and disconnects the active connection. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection connection = active;
            if (connection != null) {
                connection.disconnect();
            }
        }

        /** Whether cancellation was requested. */
        public boolean isCancelled() {
            return cancelled;
        }

        /** HTTP response code observed by the call. */
        public int getResponseCode() {
            return responseCode;
        }

        /** Executes the request once and returns deterministic, deduplicated model IDs. */
        public List<String> execute() throws IOException {
            // compareAndSet lets exactly one caller pass; every later call throws.
            if (!started.compareAndSet(false, true)) {
                throw new IllegalStateException("Call can only be executed once");
            }
            checkCancelled();
            HttpURLConnection connection;
            try {
                connection = connections.open(endpoint);
                // active is set before the cancellation check. A cancel that ran before the
                // assignment saw null and could not disconnect, so it is caught here, and finally
                // still closes the connection.
                active = connection;
                checkCancelled();
                // Redirects are not followed, so a 3xx fails the 2xx check below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                if (!apiKey.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + apiKey);
                }
                // Stored in a volatile field so getResponseCode shows the status even after
                // execute throws.
                responseCode = connection.getResponseCode();
                checkCancelled();
                if (responseCode < 200 || responseCode >= 300) {
                    throw new OpenAiException(responseCode, "Model catalogue request failed",
                            null, null);
                }
                String body;
                try (InputStream input = connection.getInputStream()) {
                    body = OpenAiClient.readBody(input, MAX_RESPONSE_BYTES);
                }
                checkCancelled();
                JSONObject root = OpenAiClient.parseJson(body, "Invalid model catalogue JSON");
                // A 2xx body that still carries a non-null error object is treated as a failure.
                if (root.has("error") && !root.isNull("error")) {
                    throw OpenAiException.fromJson(responseCode, root);
                }
                JSONArray data = root.optJSONArray("data");
                if (data == null || data.length() > MAX_MODELS) {
                    throw new ProtocolException("Invalid model catalogue data");
                }
                // Keeps the first occurrence after trimming, so " gpt " and "gpt" give one entry.
                LinkedHashSet<String> unique = new LinkedHashSet<>();
                for (int index = 0; index < data.length(); index++) {
                    JSONObject item = data.optJSONObject(index);
                    Object value = item == null ? null : item.opt("id");
                    if (value instanceof String) {
                        String id = ((String) value).trim();
                        // Empty, overlong or control-bearing IDs are skipped silently and do not
                        // fail the call.
                        if (id.isEmpty() || id.length() > 512 || hasControl(id)) continue;
                        unique.add(id);
                    }
                }
                ArrayList<String> models = new ArrayList<>(unique);
                // Case-insensitive order, with natural order breaking ties so that
                // equal-ignoring-case IDs sort the same every time: ["b","B","a"] becomes
                // ["a","B","b"].
                models.sort(String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()));
                checkCancelled();
                return Collections.unmodifiableList(models);
            } catch (IOException e) {
                // When cancel disconnects mid-read, the resulting IOException is replaced by
                // InterruptedIOException. Other I/O errors are rethrown unchanged.
                checkCancelled();
                throw e;
            } finally {
                // Clearing active first means a later cancel does not touch a finished connection.
                // The connection is disconnected on every exit path.
                HttpURLConnection current = active;
                active = null;
                if (current != null) {
                    current.disconnect();
                }
            }
        }

        private void checkCancelled() throws InterruptedIOException {
            // Also honours thread interruption, which does not set the cancelled flag.
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Model catalogue request cancelled");
            }
        }
    }

    /**
     * Flags C0/C1 controls, format characters such as zero-width ones, and the Unicode line and
     * paragraph separators.
     */
    private static boolean hasControl(String value) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isISOControl(character)
                    || Character.getType(character) == Character.FORMAT
                    || character == '\u2028' || character == '\u2029') {
                return true;
            }
        }
        return false;
    }
}
