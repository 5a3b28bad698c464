/*
 * Reports HTTP call outcomes to the log store over ContentResolver.call on the "<application
 * id>.settings" authority. Host and model are cleaned once, with the secret redacted, when the
 * reporter is built. begin creates a Trace and queues a start record, and the Trace's first
 * outcome queues a finish record. Both go through one shared single-thread queue, so a start's
 * reply always arrives before its finish is checked. Every failure is swallowed, so logging never
 * interrupts the call it observes.
 */
package io.github.obnoza;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import io.github.obnoza.core.OpenAiException;
import io.github.obnoza.hook.HttpCallObserver;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CallLogReporter implements HttpCallObserver {
    private static final Uri URI = Uri.parse(
            "content://" + BuildConfig.APPLICATION_ID + ".settings");
    /**
     * One daemon worker shared by all reporters. Tasks run in FIFO order, which the
     * start-then-finish handshake depends on.
     */
    private static final ThreadPoolExecutor WORKER = worker();

    private final Context context;
    private final String host;
    private final String model;


    public CallLogReporter(Context context, String url, String model,
            String secret) {
        Context app = context.getApplicationContext();
        // Falls back to the given context if getApplicationContext returns null.
        this.context = app == null ? context : app;
        host = CallLogPrivacy.host(url, secret);
        this.model = CallLogPrivacy.text(model, secret, 128);
    }

    @Override
    public Trace begin() {
        return begin("aicy", "http");
    }

    public Trace begin(String source, String stage) {
        Trace trace = new Trace();
        Bundle start = new Bundle();
        start.putString("id", trace.id);
        start.putString("source", source);
        start.putString("stage", stage);
        start.putString("host", host);
        start.putString("model", model);
        start.putLong("started_at", System.currentTimeMillis());
        // started_at uses wall-clock time for the stored row, while elapsed time uses nanoTime.
        // The Trace is returned before the provider replies, and accepted later records whether
        // the start row was stored.
        enqueue(() -> trace.accepted.set(
                send("call_log_start", start)));
        return trace;
    }

    /**
     * Logs a one-off failed trace for an error that happens outside a request, such as during
     * setup.
     */
    public void diagnostic(String source, String stage, Throwable error) {
        try {
            begin(source, stage).failure(error, false);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void unavailable() {
        try {
            // Records a module/client_init row with code "logging_unavailable" and status 0.
            begin("module", "client_init").end("failed", 0, "logging_unavailable");
        } catch (Throwable ignored) {
        }
    }

    public final class Trace implements HttpCallObserver.Trace {
        private final String id = UUID.randomUUID().toString();
        private final long started = System.nanoTime();
        /**
         * accepted is set by the worker from the start reply, and finished lets only the first
         * outcome through.
         */
        private final AtomicBoolean accepted = new AtomicBoolean();
        private final AtomicBoolean finished = new AtomicBoolean();

        @Override
        public void response(int status) {
            try {
                // For example, status 404 gives state "response" with code "http", 204 gives an
                // empty code, and 0 gives "status_unavailable".
                end("response", status,
                        status == 0 ? "status_unavailable" :
                                (status >= 200 && status < 300 ? "" : "http"));
            } catch (Throwable ignored) {
            }
        }

        public void success() {
            success(0);
        }

        public void success(int status) {
            try {
                end("succeeded", status, "");
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void failure(Throwable error, boolean cancelled) {
            try {
                String code = CallLogPrivacy.error(error, cancelled);
                // The status is taken only when the thrown object itself is an OpenAiException,
                // not a wrapped cause. Otherwise it is 0.
                int status = error instanceof OpenAiException ?
                        ((OpenAiException) error).statusCode : 0;
                end("cancelled".equals(code) ? "cancelled" : "failed",
                        status, code);
            } catch (Throwable ignored) {
            }
        }

        // Only the first end is reported, and only if the start was accepted.
        private void end(String requestState, int status, String code) {
            if (!finished.compareAndSet(false, true)) return;
            Bundle finish = new Bundle();
            finish.putString("id", id);
            finish.putString("state", requestState);
            finish.putString("error", code);
            finish.putInt("http_status", status);
            // Wall-clock changes don't affect nanoTime, and the result is clamped so it is never
            // negative.
            finish.putLong("elapsed_ms", Math.max(0, (System.nanoTime() - started) / 1_000_000));
            enqueue(() -> {
                // If the start was dropped or refused, the finish is not sent either, so the store
                // never sees a finish without a start.
                if (accepted.get()) {
                    send("call_log_finish", finish);
                }
            });
        }
    }

    private boolean send(String method, Bundle payload) {
        try {
            Bundle reply = context.getContentResolver()
                    .call(URI, method, null, payload);
            // A send counts as accepted only when the reply carries ok = true. A null reply or any
            // throwable counts as refused.
            return reply != null && reply.getBoolean("ok", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void enqueue(Runnable task) {
        try {
            WORKER.execute(task);
        } catch (Throwable ignored) {
        }
    }

    private static ThreadPoolExecutor worker() {
        // One core and one maximum thread, with a bounded queue of 128. DiscardPolicy drops
        // overflow silently, and a dropped start leaves accepted false, so its finish is skipped
        // too. The thread ends after 30 seconds idle because core timeout is allowed.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                1, 1, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(128),
                runnable -> {
                    Thread thread = new Thread(runnable, "ObnoZa-CallLogs");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.DiscardPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
