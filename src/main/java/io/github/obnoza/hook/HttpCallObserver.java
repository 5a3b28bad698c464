/*
 * A callback contract for HTTP calls: begin returns a Trace that receives a response code or a
 * failure flagged with whether the response was incomplete, and unavailable is a separate signal
 * that yields no trace.
 */
package io.github.obnoza.hook;

/** Observes the lifecycle of an HTTP call. */
public interface HttpCallObserver {
    Trace begin();
    void unavailable();

    interface Trace {
        void failure(Throwable error, boolean incompleteResponse);
        void response(int code);
    }
}
