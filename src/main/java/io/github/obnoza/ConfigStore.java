/*
 * Persists the bridge profile and the last hook status in the private "settings"
 * SharedPreferences. Writers hold the static WRITE_LOCK and use commit(), so a failed write shows
 * up as an IOException or a false result, while read() takes one unlocked getAll() snapshot. The
 * API key is stored only as SecretCodec output. read() decrypts it and, if that fails, reports the
 * profile as disabled with an empty key instead of throwing. save, importIfEmpty and setEnabled
 * all build on read() or saveProfile.
 */
package io.github.obnoza;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.obnoza.core.OpenAiClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.util.Map;

public final class ConfigStore {

    /**
     * Snapshot returned by read(). enabled equals savedEnabled only when keyReadable is true;
     * otherwise enabled is false and apiKey is empty. hasApiKey means ciphertext exists, not that
     * it decrypted.
     */
    public static final class Settings {
        public final boolean enabled;
        public final String baseUrl;
        public final String apiKey;
        public final String model;
        public final boolean keyReadable;
        public final boolean hasSavedConfig;
        public final boolean hasApiKey;
        public final boolean savedEnabled;
        public final long savedAt;

        Settings(
            boolean enabled,
            String baseUrl,
            String apiKey,
            String model,
            boolean keyReadable,
            boolean hasSavedConfig,
            boolean hasApiKey,
            boolean savedEnabled,
            long savedAt
        ) {
            this.enabled = enabled;
            this.baseUrl = baseUrl;
            this.apiKey = apiKey;
            this.model = model;
            this.keyReadable = keyReadable;
            this.hasSavedConfig = hasSavedConfig;
            this.hasApiKey = hasApiKey;
            this.savedEnabled = savedEnabled;
            this.savedAt = savedAt;
        }
    }

    private static final String KEY_ALIAS = "obnoza.api-key.v1";
    /**
     * Static, so every ConfigStore instance in the process serializes its writes on this one
     * monitor.
     */
    private static final Object WRITE_LOCK = new Object();

    private final SharedPreferences preferences;
    private final SecretCodec secrets;

    public ConfigStore(Context context) {
        this(
            context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE),
            new AndroidSecretCodec(KEY_ALIAS)
        );
    }

    ConfigStore(SharedPreferences preferences, SecretCodec secrets) {
        this.preferences = preferences;
        this.secrets = secrets;
    }

    /**
     * hasSavedConfig is also true when base_url or model exists without the has_saved_config flag.
     * A listed decrypt failure keeps the stored flags but clears enabled, keyReadable and the key,
     * so callers can tell a locked profile from an absent one.
     */
    public Settings read() {
        var values = preferences.getAll();
        var baseUrl = string(values, "base_url", "https://api.openai.com/v1");
        var model = string(values, "model", "");
        var encryptedKey = string(values, "encrypted_api_key", "");
        var hasSavedConfig = Boolean.TRUE.equals(values.get("has_saved_config"))
            || values.containsKey("base_url") || values.containsKey("model");
        var savedEnabled = Boolean.TRUE.equals(values.get("enabled"));
        var savedAt = values.get("config_saved_at") instanceof Long time ? time : 0L;
        try {
            var key = secrets.decrypt(encryptedKey);
            return new Settings(savedEnabled, baseUrl, key, model, true,
                hasSavedConfig, !encryptedKey.isEmpty(), savedEnabled, savedAt);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException
            | ProviderException exception) {
            return new Settings(false, baseUrl, "", model, false,
                hasSavedConfig, !encryptedKey.isEmpty(), savedEnabled, savedAt);
        }
    }

    public void save(boolean enabled, String baseUrl, String apiKey, String model)
        throws GeneralSecurityException, IOException {
        saveProfile(enabled, baseUrl, apiKey, model, false);
    }

    /**
     * The lock spans both the check and the save, so two imports can't both see an empty store.
     * save re-enters the same lock through saveProfile, which Java monitors allow.
     */
    public boolean importIfEmpty(String baseUrl, String apiKey, String model)
        throws GeneralSecurityException, IOException {
        synchronized (WRITE_LOCK) {
            if (read().hasSavedConfig) return false;
            save(true, baseUrl, apiKey, model);
            return true;
        }
    }

    /**
     * Builds an OpenAiClient.Config and discards it, so only an exception from that constructor
     * matters. With reuseStoredKey and existing ciphertext, apiKey is ignored and the old
     * ciphertext is kept, provided the new URL shares the stored https origin; otherwise apiKey is
     * encrypted afresh. All six values go into one commit.
     */
    public void saveProfile(boolean enabled, String baseUrl, String apiKey, String model,
        boolean reuseStoredKey) throws GeneralSecurityException, IOException {
        new OpenAiClient.Config(baseUrl, apiKey, model);
        synchronized (WRITE_LOCK) {
            var values = preferences.getAll();
            var currentBaseUrl = string(values, "base_url", "");
            var current = string(values, "encrypted_api_key", "");
            var encryptedKey = reuseStoredKey && !current.isEmpty()
                ? current : secrets.encrypt(apiKey);
            if (reuseStoredKey && !current.isEmpty()) {
                if (!sameOrigin(currentBaseUrl, baseUrl)) {
                    throw new IllegalArgumentException(
                        "A different API origin requires an explicit credential");
                }
                // Refuse to mark a profile usable before its credential can be
                // decrypted.
                if (enabled) secrets.decrypt(current);
            }
            var committed = preferences.edit()
                .putBoolean("enabled", enabled)
                .putBoolean("has_saved_config", true)
                .putLong("config_saved_at", System.currentTimeMillis())
                .putString("base_url", baseUrl)
                .putString("encrypted_api_key", encryptedKey)
                .putString("model", model)
                .commit();
            if (!committed) {
                throw new IOException("Settings could not be committed");
            }
        }
    }

    /**
     * Enabling re-checks the saved profile before writing: it must exist, its key must decrypt and
     * its config must build. Disabling writes with no checks. A failed commit throws here, unlike
     * in disable().
     */
    public void setEnabled(boolean enabled) throws GeneralSecurityException, IOException {
        synchronized (WRITE_LOCK) {
            if (enabled) {
                var saved = read();
                if (!saved.hasSavedConfig) throw new IllegalStateException("Save a profile first");
                if (!saved.keyReadable) {
                    throw new GeneralSecurityException("Credential temporarily unavailable");
                }
                new OpenAiClient.Config(saved.baseUrl, saved.apiKey, saved.model);
            }
            if (!preferences.edit().putBoolean("enabled", enabled).commit()) {
                throw new IOException("Enable state could not be committed");
            }
        }
    }

    public boolean disable() {
        synchronized (WRITE_LOCK) {
            return preferences.edit().putBoolean("enabled", false).commit();
        }
    }

    public String statusCode() {
        return preferences.getString("hook_status", "waiting");
    }

    public long statusTime() {
        return preferences.getLong("hook_status_time", 0);
    }

    /**
     * Unknown codes return false before the lock is taken. A stored code carries the current time,
     * which statusTime() returns; that value is 0 before any report.
     */
    public boolean reportStatus(String status) {
        if (!StatusText.isKnown(status)) return false;
        synchronized (WRITE_LOCK) {
            return preferences.edit()
                .putString("hook_status", status)
                .putLong("hook_status_time", System.currentTimeMillis())
                .commit();
        }
    }

    /**
     * Falls back when the key is absent or when it holds a non-String value.
     */
    private static String string(Map<String, ?> values, String key, String fallback) {
        var value = values.get(key);
        return value instanceof String text ? text : fallback;
    }

    /**
     * Both URLs must use https, their hosts must match ignoring case, and a missing port counts as
     * 443. So an https URL without a port matches one with the same host upper-cased and :443,
     * while an http URL or an unparsable string gives false.
     */
    private static boolean sameOrigin(String leftRaw, String rightRaw) {
        try {
            var left = new URI(leftRaw);
            var right = new URI(rightRaw);
            if (left.getScheme() == null || right.getScheme() == null
                || !"https".equalsIgnoreCase(left.getScheme())
                || !"https".equalsIgnoreCase(right.getScheme())
                || left.getHost() == null || !left.getHost().equalsIgnoreCase(right.getHost())) {
                return false;
            }
            var leftPort = left.getPort() < 0 ? 443 : left.getPort();
            var rightPort = right.getPort() < 0 ? 443 : right.getPort();
            return leftPort == rightPort;
        } catch (URISyntaxException ignored) {
            return false;
        }
    }
}
