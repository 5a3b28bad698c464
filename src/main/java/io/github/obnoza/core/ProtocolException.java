/*
 * Signals a request or response that breaks the OpenAI-compatible protocol rules checked here: an
 * invalid endpoint, model, key or body, or a malformed reply. It is this package's own type, so
 * CallLogPrivacy can tell it apart from java.net.ProtocolException.
 */
package io.github.obnoza.core;

import java.io.IOException;

public final class ProtocolException extends IOException {
    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
