/*
 * Carries the HTTP status and the provider's error type and code alongside the message. fromJson
 * reads these fields from a nested "error" object when present, and otherwise from the root
 * object.
 */
package io.github.obnoza.core;

import java.io.IOException;

import org.json.JSONObject;

/** Error reported by the completion provider. */
public final class OpenAiException extends IOException {
    public final int statusCode;
    public final String errorType;
    public final String errorCode;

    public OpenAiException(int statusCode, String message, String errorType, String errorCode) {
        super(message);
        this.statusCode = statusCode;
        this.errorType = errorType;
        this.errorCode = errorCode;
    }

    static OpenAiException fromJson(int statusCode, JSONObject root) {
        Object errorNode = root.opt("error");
        JSONObject object = errorNode instanceof JSONObject ? (JSONObject) errorNode : root;
        // Status 0 marks errors that arrive inside a stream.
        String message = statusCode == 0 ? "Provider reported a streaming error" : "HTTP " + statusCode;
        Object rawMessage = object.opt("message");
        if (rawMessage instanceof String) message = (String) rawMessage;
        // Long messages are cut to 512 characters, plus an ellipsis.
        if (message.length() > 512) message = message.substring(0, 512) + "…";
        return new OpenAiException(
                statusCode, message, string(object.opt("type")), string(object.opt("code")));
    }

    /**
     * Non-string values such as a numeric code become text through String.valueOf. JSON null
     * becomes null.
     */
    private static String string(Object value) {
        return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
    }
}
