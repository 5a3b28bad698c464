/*
 * Validates a chat request body and returns an independent copy with the model and streaming flag
 * set.
 */
package io.github.obnoza.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Helpers for building validated chat request bodies. */
public final class OpenAiRequest {
    private OpenAiRequest() {}

    /**
     * Requires a non-null body, a non-blank model and a non-empty messages array, and throws
     * ProtocolException otherwise.
     */
    public static JSONObject copyForChat(JSONObject body, String model, boolean streaming)
            throws ProtocolException {
        if (body == null) {
            throw new ProtocolException("Request is missing");
        }
        if (model == null || model.trim().isEmpty()) {
            throw new ProtocolException("Model is empty");
        }
        Object messages = body.opt("messages");
        if (!(messages instanceof JSONArray) || ((JSONArray) messages).length() == 0) {
            throw new ProtocolException("Request messages must be a non-empty array");
        }
        try {
            // Re-parsing the serialized text gives a deep copy, so the caller's object is never
            // changed. model and stream replace any values already present.
            JSONObject copy = new JSONObject(body.toString());
            copy.put("model", model);
            copy.put("stream", streaming);
            return copy;
        } catch (JSONException e) {
            throw new ProtocolException("Cannot encode chat request", e);
        }
    }
}
