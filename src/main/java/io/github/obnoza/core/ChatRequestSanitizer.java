/*
 * Builds the outgoing chat body by passing the overlay, model and stream flag through
 * OpenAiRequest.copyForChat. It then keeps only the keys listed in STANDARD_FIELDS. Values are
 * carried over unchanged; their content is not checked.
 */
package io.github.obnoza.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the chat-completion body conservative: only the standard
 * chat-completions fields are copied, any other field is dropped.
 */
public final class ChatRequestSanitizer {
    /**
     * Keys are matched exactly and case-sensitively. Any other top-level field, including
     * provider-specific extensions, is dropped without notice.
     */
    private static final Set<String> STANDARD_FIELDS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "model", "messages", "tools", "tool_choice", "parallel_tool_calls",
                    "stream", "stream_options", "temperature", "top_p", "n",
                    "max_tokens", "max_completion_tokens", "frequency_penalty",
                    "presence_penalty", "stop", "seed", "logit_bias", "logprobs",
                    "top_logprobs", "response_format")));

    private ChatRequestSanitizer() {}

    public static JSONObject sanitize(JSONObject overlay, String model, boolean stream)
            throws ProtocolException {
        JSONObject source = OpenAiRequest.copyForChat(overlay, model, stream);
        JSONObject sanitized = new JSONObject();
        try {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (STANDARD_FIELDS.contains(key)) sanitized.put(key, source.get(key));
            }
        } catch (JSONException exception) {
            // A JSONException while reading keys is reported as ProtocolException, matching the
            // failure type of the copy step.
            throw new ProtocolException("Cannot normalize chat request", exception);
        }
        return sanitized;
    }
}
