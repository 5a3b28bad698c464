/*
 * Sends a chat-completion request over HTTPS and returns either the whole JSON response or a
 * completion reassembled from SSE events. Config validates the endpoint, model, key and timeouts
 * up front. OpenAiClient hands out one-shot Call objects, each running start, connect and
 * successBody in that order before reading a body. cancel may come from another thread: it sets a
 * flag and disconnects the active connection, and checkCancelled between steps turns that, or a
 * thread interrupt, into InterruptedIOException. Streaming feeds each SSE message into a
 * ChatCompletionAccumulator and reports every chunk to a StreamListener.
 */
package io.github.obnoza.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small, cancellable client for `POST /chat/completions` over HTTPS.
 */
public final class OpenAiClient {
    /**
     * 120,000 ms is two minutes. It is applied as the HttpURLConnection read timeout, so it bounds
     * each wait for data rather than the whole response.
     */
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 120_000;

    /**
     * Measured on the UTF-8 encoded request body: 16 × 1024 × 1024 = 16,777,216 bytes.
     */
    private static final int MAX_REQUEST_BYTES = 16 * 1024 * 1024;
    private static final int MAX_RESPONSE_BYTES = 16 * 1024 * 1024;

    /**
     * Called on the streaming thread after each accepted chunk. An IOException it throws ends the
     * stream, the connection is disconnected, and the exception is rethrown unless the call was
     * cancelled.
     */
    public interface StreamListener {
        void onChunk(JSONObject rawChunk, ChatCompletionAccumulator.Snapshot accumulated)
                throws IOException;
    }

    public static final class Config {
        public final URL endpoint;
        /**
         * Private, so the key is read only inside this class, when connect builds the
         * Authorization header.
         */
        private final String apiKey;
        public final String model;
        public final int connectTimeoutMillis;
        public final int readTimeoutMillis;

        /**
         * Uses a 20,000 ms connect timeout and the default read timeout.
         */
        public Config(String baseUrl, String apiKey, String model) throws ProtocolException {
            this(baseUrl, apiKey, model, 20_000, DEFAULT_READ_TIMEOUT_MILLIS);
        }

        public Config(String baseUrl, String apiKey, String model,
                      int connectTimeoutMillis, int readTimeoutMillis) throws ProtocolException {
            endpoint = chatCompletionsUrl(baseUrl);
            if (model == null || model.trim().isEmpty()) {
                throw new ProtocolException("Model is empty");
            }
            // The key is later sent as an HTTP header value, where a CR or LF would split the
            // header.
            if (apiKey != null && (apiKey.indexOf('\r') >= 0 || apiKey.indexOf('\n') >= 0)) {
                throw new ProtocolException("API key contains a line break");
            }
            if (connectTimeoutMillis <= 0 || readTimeoutMillis <= 0) {
                throw new ProtocolException("Timeouts must be positive");
            }
            // A null key becomes "", and connect then sends no Authorization header.
            this.apiKey = apiKey == null ? "" : apiKey;
            this.model = model;
            this.connectTimeoutMillis = connectTimeoutMillis;
            this.readTimeoutMillis = readTimeoutMillis;
        }
    }

    /** One-shot HTTP call. Do not reuse; create another call for another request. */
    public final class Call {
        private final JSONObject request;
        /**
         * Makes a Call single-use even when two threads try to run it at once.
         */
        private final AtomicBoolean started = new AtomicBoolean();
        /**
         * Set by connect and cleared by disconnect. It is volatile so that cancel on another
         * thread sees the current connection.
         */
        private volatile HttpURLConnection active;
        private volatile boolean cancelled;
        /**
         * Stays 0 until successBody reads the status. After that it holds the status, for error
         * responses too.
         */
        private volatile int responseCode;

        private Call(JSONObject request) {
            this.request = request;
        }

        /**
         * May run on any thread. Disconnecting aborts a blocked read, which surfaces as an
         * IOException; the catch blocks then replace it with InterruptedIOException.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection current = active;
            if (current != null) current.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public JSONObject execute() throws IOException {
            start();
            // The input stream is closed by try-with-resources, and the finally block disconnects,
            // on every path.
            try (InputStream input = successBody(connect(false))) {
                String body = readBody(input, MAX_RESPONSE_BYTES);
                // Checked after the read as well, so a cancel that lands while the body finishes
                // still wins over returning a result.
                checkCancelled();
                JSONObject response = parseJson(body, "Invalid JSON completion response");
                // A 2xx body can still carry an error object; it is reported with status 200.
                if (response.has("error") && !response.isNull("error")) {
                    throw OpenAiException.fromJson(200, response);
                }
                if (!(response.opt("choices") instanceof JSONArray)) {
                    throw new ProtocolException("Completion response choices must be an array");
                }
                return response;
            } catch (IOException exception) {
                // When cancellation caused the failure, the InterruptedIOException replaces the
                // raw socket error.
                checkCancelled();
                throw exception;
            } finally {
                disconnect();
            }
        }

        /**
         * Streams and reassembles one completion. [DONE] is mandatory, giving an
         * explicit terminal state that separates normal completion from a cut network stream.
         */
        public ChatCompletionAccumulator.Snapshot stream(StreamListener listener)
                throws IOException {
            // Checked before start(), so a missing listener does not use up the Call.
            if (listener == null) throw new IllegalArgumentException("Stream listener is missing");
            start();
            try {
                HttpURLConnection connection = connect(true);
                try (InputStream input = successBody(connection)) {
                    // The media type is compared without its parameters: "Text/Event-Stream;
                    // charset=utf-8" becomes "text/event-stream".
                    String contentType = connection.getContentType();
                    if (contentType == null
                            || !contentType.toLowerCase(Locale.ROOT).split(";", 2)[0].trim()
                            .equals("text/event-stream")) {
                        // For any other content type, up to 64 KiB is read as JSON. An error
                        // object gives OpenAiException with status 200, other JSON gives
                        // ProtocolException, and non-JSON gives parseJson's ProtocolException with
                        // the same message.
                        JSONObject error = parseJson(readBody(input, 64 * 1024),
                                "Expected text/event-stream response");
                        if (error.has("error")) throw OpenAiException.fromJson(200, error);
                        throw new ProtocolException("Expected text/event-stream response");
                    }
                    ChatCompletionAccumulator accumulator = new ChatCompletionAccumulator();
                    try (SseReader reader = new SseReader(utf8Reader(input))) {
                        while (true) {
                            // Checked both before the blocking next() and after it returns, so
                            // cancellation is seen on either side of the wait.
                            checkCancelled();
                            SseReader.Event event = reader.next();
                            checkCancelled();
                            // A null event means the input ended. Without the terminal event this
                            // is treated as a cut stream, not a completion.
                            if (event == null) {
                                throw new ProtocolException("SSE stream ended before [DONE]");
                            }
                            // An SSE event typed "error" carries a provider error body, thrown
                            // with status 0.
                            if ("error".equals(event.type)) {
                                throw OpenAiException.fromJson(0,
                                        parseJson(event.data, "Invalid streaming error body"));
                            }
                            // The only normal return. complete() still fails if any choice lacks a
                            // finish_reason or has an incomplete tool call.
                            if (event.isDone()) return accumulator.complete();
                            if (!"message".equals(event.type)) {
                                throw new ProtocolException("Unsupported SSE event type: " + event.type);
                            }
                            JSONObject chunk = parseJson(event.data, "Invalid JSON in SSE data");
                            ChatCompletionAccumulator.Snapshot snapshot = accumulator.accept(chunk);
                            listener.onChunk(chunk, snapshot);
                            checkCancelled();
                        }
                    }
                }
            } catch (IOException exception) {
                checkCancelled();
                throw exception;
            } finally {
                disconnect();
            }
        }

        /**
         * compareAndSet lets exactly one caller proceed. It runs before each try block, so the
         * IllegalStateException skips the disconnect in finally.
         */
        private void start() throws IOException {
            if (!started.compareAndSet(false, true)) {
                throw new IllegalStateException("Call can only be executed once");
            }
            checkCancelled();
        }

        private HttpURLConnection connect(boolean stream) throws IOException {
            checkCancelled();
            // The body is rebuilt on each connect with the real stream flag, so the stored request
            // serves both execute and stream. Its size is checked before any connection opens.
            byte[] body = OpenAiRequest.copyForChat(request, config.model, stream)
                    .toString().getBytes(StandardCharsets.UTF_8);
            if (body.length > MAX_REQUEST_BYTES) {
                throw new ProtocolException("Request exceeds size limit");
            }
            HttpURLConnection connection = connections.open(config.endpoint);
            // Published before configuration, so cancel can disconnect even while connecting or
            // writing the body.
            active = connection;
            checkCancelled();
            // Redirects are not followed. A 3xx reply reaches successBody as a non-2xx status and
            // becomes an error.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(config.connectTimeoutMillis);
            connection.setReadTimeout(config.readTimeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", stream ? "text/event-stream" : "application/json");
            if (!config.apiKey.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + config.apiKey);
            }
            // A fixed-length body sends a Content-Length header and writes the already-encoded
            // bytes directly.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                checkCancelled();
                output.write(body);
            }
            checkCancelled();
            return connection;
        }

        /**
         * For 2xx it returns the body stream; for any other status it always throws
         * OpenAiException.
         */
        private InputStream successBody(HttpURLConnection connection) throws IOException {
            int code = connection.getResponseCode();
            responseCode = code;
            checkCancelled();
            if (code >= 200 && code < 300) return connection.getInputStream();
            InputStream input = connection.getErrorStream();
            // With no error body, only the status is reported.
            if (input == null) throw new OpenAiException(code, "HTTP " + code, null, null);
            try {
                String body = readBody(input, 64 * 1024);
                try {
                    throw OpenAiException.fromJson(code, new JSONObject(body));
                } catch (JSONException exception) {
                    throw new OpenAiException(
                            code, "HTTP " + code + " with a non-JSON error body", null, null);
                }
            } catch (Throwable failure) {
                try {
                    input.close();
                } catch (Throwable closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
                throw failure;
            }
        }

        /**
         * isInterrupted does not clear the interrupt flag, so the thread stays marked interrupted
         * after this throws.
         */
        private void checkCancelled() throws InterruptedIOException {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Request cancelled");
            }
        }

        /**
         * active is cleared before disconnecting, so a later cancel finds no connection to touch.
         */
        private void disconnect() {
            HttpURLConnection current = active;
            active = null;
            if (current != null) current.disconnect();
        }

    }

    /**
     * Lets package code supply connections. The public constructor's factory accepts only
     * HttpsURLConnection.
     */
    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    private final Config config;
    private final ConnectionFactory connections;

    public OpenAiClient(Config config) {
        // Rejects any connection that is not HTTPS, beyond the https-scheme check already made in
        // Config.
        this(config, url -> {
            URLConnection connection = url.openConnection();
            if (!(connection instanceof HttpsURLConnection)) {
                throw new ProtocolException("HTTPS is required");
            }
            return (HttpsURLConnection) connection;
        });
    }

    OpenAiClient(Config config, ConnectionFactory connections) {
        if (config == null || connections == null) {
            throw new IllegalArgumentException("Client configuration is missing");
        }
        this.config = config;
        this.connections = connections;
    }

    /**
     * The overlay is copied once here with stream false. connect copies it again with the actual
     * flag.
     */
    public Call newCall(JSONObject overlay) throws ProtocolException {
        return new Call(OpenAiRequest.copyForChat(overlay, config.model, false));
    }

    /**
     * Path examples: "" becomes "/chat/completions", "/v1/" becomes "/v1/chat/completions", and
     * "/v1/chat/completions" is kept as it is.
     */
    public static URL chatCompletionsUrl(String configuredBaseUrl) throws ProtocolException {
        if (configuredBaseUrl == null || configuredBaseUrl.trim().isEmpty()) {
            throw new ProtocolException("Base URL is empty");
        }
        String input = configuredBaseUrl.trim();
        try {
            URI uri = new URI(input);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                throw new ProtocolException("Base URL must use HTTPS and include a host");
            }
            if (uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null) {
                throw new ProtocolException(
                        "Base URL must not contain credentials, a query or a fragment");
            }
            String path = uri.getRawPath();
            if (path == null) path = "";
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if (!path.endsWith("/chat/completions")) path += "/chat/completions";
            // Rebuilt from the scheme, the raw authority (host and any port) and the path only.
            return new URI(uri.getScheme() + "://" + uri.getRawAuthority() + path).toURL();
        } catch (URISyntaxException | MalformedURLException exception) {
            throw new ProtocolException("Invalid base URL", exception);
        }
    }

    /**
     * With REPORT, malformed UTF-8 throws during reading instead of being replaced by U+FFFD.
     */
    private static InputStreamReader utf8Reader(InputStream input) {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        return new InputStreamReader(input, decoder);
    }

    /**
     * "/v1/chat/completions" becomes "/v1/models". This relies on chatCompletionsUrl always
     * returning a URL that ends in that suffix.
     */
    public static URL modelsUrl(String configuredBaseUrl) throws ProtocolException {
        String completions = chatCompletionsUrl(configuredBaseUrl).toExternalForm();
        try {
            String suffix = "chat/completions";
            return new URL(completions.substring(0, completions.length() - suffix.length()) + "models");
        } catch (MalformedURLException exception) {
            throw new ProtocolException("Invalid models URL", exception);
        }
    }

    /**
     * The limit is checked before each write. With a maximum of 65,536, eight full 8,192-byte
     * reads are allowed, and one more byte makes 65,537 and throws. The long cast keeps the sum
     * from overflowing.
     */
    static String readBody(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if ((long) output.size() + read > maximum) {
                throw new ProtocolException("Response body exceeds size limit");
            }
            output.write(buffer, 0, read);
        }
        // Decoding runs on the complete byte array, so a character split across read buffers
        // decodes correctly. Malformed UTF-8 throws CharacterCodingException, which is an
        // IOException.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray()))
                .toString();
    }

    /**
     * Shares one failure type with the other checks: a JSON syntax failure becomes
     * ProtocolException with the caller's message.
     */
    static JSONObject parseJson(String body, String failureMessage) throws ProtocolException {
        try {
            return new JSONObject(body);
        } catch (JSONException exception) {
            throw new ProtocolException(failureMessage, exception);
        }
    }
}
