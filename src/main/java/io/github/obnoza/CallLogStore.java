/*
 * Keeps the call log in a SQLite database and a logging switch in SharedPreferences. start
 * validates a start record and inserts a "started" row, then trims the table to the newest 200
 * rows. finish moves a started row to its final state. read returns the newest rows, and clear
 * deletes all rows. clear also moves a "cleared_before" watermark, so a start that predates the
 * clear cannot bring an old call back. Fields arriving in Bundles are checked against fixed lists
 * and cleaned again before they are stored.
 */
package io.github.obnoza;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class CallLogStore extends SQLiteOpenHelper {

    public static final int MAX_ENTRIES = 200;

    /**
     * The lock is static, so opening the database is serialized across every instance in the
     * process, not just within one helper.
     */
    private static final Object DATABASE_OPEN_LOCK = new Object();

    private final SharedPreferences preferences;

    public CallLogStore(Context context) {
        this(context, "call-logs.db");
    }

    CallLogStore(Context context, String name) {
        // Schema version 1. Any other version reaches onUpgrade, which throws.
        super(context, name, null, 1);
        preferences = context.getSharedPreferences(
                "call_logging", Context.MODE_PRIVATE);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // call_id is UNIQUE, so a repeated start is ignored. elapsed_ms defaults to -1 until a
        // finish writes it. log_meta holds the clear watermark, which starts at 0.
        database.execSQL("CREATE TABLE IF NOT EXISTS calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, call_id TEXT NOT NULL UNIQUE, started_at INTEGER NOT NULL, source TEXT NOT NULL, stage TEXT NOT NULL, host TEXT NOT NULL, model TEXT NOT NULL, state TEXT NOT NULL, http_status INTEGER NOT NULL DEFAULT 0, elapsed_ms INTEGER NOT NULL DEFAULT -1, error TEXT NOT NULL DEFAULT '')");
        database.execSQL("CREATE TABLE IF NOT EXISTS log_meta (name TEXT PRIMARY KEY, value INTEGER NOT NULL)");
        database.execSQL("INSERT OR IGNORE INTO log_meta (name, value) VALUES ('cleared_before', 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        throw new IllegalStateException("Unsupported call log database version");
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (DATABASE_OPEN_LOCK) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        synchronized (DATABASE_OPEN_LOCK) {
            return super.getReadableDatabase();
        }
    }

    public boolean isEnabled() {
        // Logging is on unless it has been switched off.
        return preferences.getBoolean("enabled", true);
    }

    public boolean setEnabled(boolean value) {
        // commit writes synchronously and reports whether the value was stored.
        return preferences.edit()
                .putBoolean("enabled", value)
                .commit();
    }

    public boolean start(Bundle values) {
        if (!isEnabled() || values == null) return false;
        String id = values.getString("id", "");
        String source = values.getString("source", "");
        String stage = values.getString("stage", "");
        // Only listed source and stage values and canonical UUID ids are accepted. Anything else
        // returns false without touching the database.
        if (!validId(id) || !Arrays.asList("aicy", "test", "module").contains(source) ||
                !Arrays.asList("http", "test", "models", "client_init",
                        "request_body", "hook_init").contains(stage)) return false;
        long startedAt = values.getLong("started_at", 0);
        if (startedAt <= 0) return false;
        ContentValues row = new ContentValues();
        row.put("call_id", id);
        // A start time in the future is pulled back to now, so it cannot stay at the top of the
        // newest-first order or outlast a later clear.
        startedAt = Math.min(startedAt, System.currentTimeMillis());
        row.put("started_at", startedAt);
        row.put("source", source);
        row.put("stage", stage);
        // The sender's cleaning is not relied on: host is capped at 253 and model at 128 again,
        // with no secret to redact here.
        row.put("host",
                CallLogPrivacy.text(values.getString("host", ""), "", 253));
        row.put("model",
                CallLogPrivacy.text(values.getString("model", ""), "", 128));
        row.put("state", "started");
        SQLiteDatabase database = getWritableDatabase();
        boolean inserted = false;
        database.beginTransaction();
        try {
            long clearedBefore = DatabaseUtils.longForQuery(database,
                    "SELECT value FROM log_meta WHERE name = 'cleared_before'", null);
            // Calls that started before the last clear are not recorded.
            if (startedAt <= clearedBefore) {
                database.setTransactionSuccessful();
                return false;
            }
            // insertWithOnConflict returns -1 when call_id already exists, so a duplicate start
            // returns false.
            inserted = database.insertWithOnConflict(
                    "calls", null, row,
                    SQLiteDatabase.CONFLICT_IGNORE) != -1;
            // Keeps the 200 newest rows by start time, with _id breaking ties, which matches
            // MAX_ENTRIES and the order used by read.
            database.execSQL("DELETE FROM calls WHERE _id NOT IN (SELECT _id FROM calls ORDER BY started_at DESC, _id DESC LIMIT 200)");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return inserted;
    }

    public boolean finish(Bundle values) {
        // finish does not check isEnabled, so a call started while logging was on can still finish
        // after it is turned off.
        if (values == null || !validId(values.getString("id", ""))) return false;
        String state = values.getString("state", "");
        String error = values.getString("error", "");
        int status = values.getInt("http_status", 0);
        if (!Arrays.asList("response", "succeeded", "failed", "cancelled")
                .contains(state) || !CallLogPrivacy.knownError(error) ||
                (status != 0 && (status < 100 || status > 599))) return false;
        ContentValues row = new ContentValues();
        row.put("state", state);
        row.put("error", error);
        row.put("http_status", status);
        row.put("elapsed_ms",
                Math.max(0, Math.min(values.getLong("elapsed_ms", 0), 86_400_000L)));
        return getWritableDatabase().update(
                "calls", row,
                "call_id = ? AND state = 'started'",
                new String[]{values.getString("id")}) > 0;
    }

    public List<Entry> read() {
        ArrayList<Entry> entries = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(
                "calls",
                new String[]{"call_id", "started_at", "source", "stage", "host", "model", "state",
                        "http_status", "elapsed_ms", "error"}, null, null,
                null, null, "started_at DESC, _id DESC",
                String.valueOf(MAX_ENTRIES))) {
            while (cursor.moveToNext()) entries.add(new Entry(cursor));
        }
        return entries;
    }

    public void clear() {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // The watermark and the delete share one transaction. A start that already holds a
            // time at or before this moment is refused afterwards.
            database.execSQL("UPDATE log_meta SET value = ? WHERE name = 'cleared_before'",
                    new Object[]{System.currentTimeMillis()});
            database.delete("calls", null, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private static boolean validId(String value) {
        try {
            // Only the canonical lowercase, zero-padded form passes, because it must survive a
            // parse-and-print round trip. "1-1-1-1-1" parses but prints differently, so it is
            // refused. A null value throws and is caught as a RuntimeException, giving false.
            return value.equals(UUID.fromString(value).toString());
        } catch (RuntimeException error) {
            return false;
        }
    }

    public static final class Entry {
        public final String id;
        public final long startedAt;
        public final String source;
        public final String stage;
        public final String host;
        public final String model;
        public final String state;
        public final int httpStatus;
        public final long elapsedMs;
        public final String error;

        Entry(Cursor cursor) {
            id = cursor.getString(0);
            startedAt = cursor.getLong(1);
            source = cursor.getString(2);
            stage = cursor.getString(3);
            host = cursor.getString(4);
            model = cursor.getString(5);
            state = cursor.getString(6);
            httpStatus = cursor.getInt(7);
            elapsedMs = cursor.getLong(8);
            error = cursor.getString(9);
        }

        /**
         * A "response" row with status 0 is neither a success nor a failure.
         */
        public boolean isSuccess() {
            return "succeeded".equals(state) ||
                    ("response".equals(state) &&
                            httpStatus >= 200 && httpStatus < 300);
        }

        public boolean isFailure() {
            // Any non-2xx status counts as a failure whatever the state, so a "response" with 500
            // is a failure.
            return "failed".equals(state) ||
                    (httpStatus != 0 && (httpStatus < 200 || httpStatus >= 300));
        }

        public String sourceLabel() {
            if ("test".equals(source)) return "连接测试";
            if ("module".equals(source)) return "模块";
            // Every source other than test and module, including "aicy", shows the default label.
            return "Aicy";
        }

        public String stageLabel() {
            switch (stage) {
                case "models": return "模型列表";
                case "client_init": return "客户端创建";
                case "hook_init": return "模块初始化";
                case "request_body": return "请求准备";
                default: return "API 请求";
            }
        }

        public String stateLabel() {
            switch (state) {
                case "succeeded":
                    if ("models".equals(stage)) return "获取成功";
                    return "test".equals(source) ? "测试成功" : "请求成功";
                case "response":
                    return httpStatus == 0 ? "已收到响应（状态未知）" :
                            (httpStatus >= 200 && httpStatus < 300 ?
                                    "已收到响应" : "HTTP 响应异常");
                case "failed": return "调用失败";
                case "cancelled": return "已取消";
                // Rows still in the "started" state show as waiting for a response.
                default: return "等待响应";
            }
        }
    }
}
