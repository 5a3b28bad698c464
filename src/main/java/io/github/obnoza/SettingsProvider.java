/*
 * Content provider that exposes the bridge settings and call logging to one permitted external
 * package, through call() only. Each call first runs enforceCaller, then dispatches on the method
 * name to CallLogStore, ConfigStore or LegacyModuleConfig. Results come back in a Bundle, usually
 * under "ok". Both stores are created in onCreate, and the call log store is closed in shutdown.
 */
package io.github.obnoza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

public final class SettingsProvider extends ContentProvider {
    public static final String AUTHORITY = "io.github.exampledev.obnoza.settings";
    public static final Uri URI = Uri.parse("content://" + AUTHORITY);

    // Only this package, signed with this certificate, may call the provider.
    private static final String TRUSTED_VOICE_PACKAGE =
        "com.meizu.voiceassistant";
    private static final String TRUSTED_VOICE_CERTIFICATE =
        "94153299d67ab1b37a39ed5fe17e893df87084fb129077be51863bcbd9132336";

    private CallLogStore callLogs;
    private ConfigStore store;

    /**
     * Returns false without creating either store when there is no context.
     */
    @Override
    public boolean onCreate() {
        if (getContext() == null) return false;
        store = new ConfigStore(getContext());
        callLogs = new CallLogStore(getContext());
        return true;
    }

    @Override
    public Bundle call(String method, String argument, Bundle extras) {
        // Every operation requires the trusted caller.
        enforceCaller();
        if ("call_log_start".equals(method) || "call_log_finish".equals(method)) {
            var result = new Bundle();
            // Call logs are recorded regardless of the enabled state.
            var ok = "call_log_start".equals(method)
                ? callLogs.start(extras) : callLogs.finish(extras);
            result.putBoolean("ok", ok);
            return result;
        }
        // configured reports any saved profile, even one whose key can't be decrypted. api_key is
        // blanked unless the profile is effectively enabled, and read() makes enabled false
        // whenever decryption fails.
        if ("get_config".equals(method)) {
            var settings = store.read();
            var result = new Bundle();
            result.putBoolean("enabled", settings.enabled);
            result.putBoolean("configured", settings.hasSavedConfig);
            result.putString("base_url", settings.baseUrl);
            result.putString("api_key", settings.enabled ? settings.apiKey : "");
            result.putString("model", settings.model);
            return result;
        }
        // ok is false on any exception, and also when extras are missing or not enabled. It is
        // false as well when importIfEmpty finds that a profile is already saved.
        if ("import_legacy_config".equals(method)) {
            // The named legacy package must carry the expected signature.
            if (!LegacyModuleConfig.trusted(getContext(), argument)) {
                throw new SecurityException("Untrusted legacy module");
            }
            var result = new Bundle();
            try {
                var ok = extras != null && extras.getBoolean("enabled", false)
                    && store.importIfEmpty(extras.getString("base_url", ""),
                        extras.getString("api_key", ""), extras.getString("model", ""));
                result.putBoolean("ok", ok);
            } catch (Exception ignored) {
                // Any failure is reported only as ok=false.
                result.putBoolean("ok", false);
            }
            return result;
        }
        // Unknown or missing codes throw here, whereas ConfigStore.reportStatus would only return
        // false. Null extras give a null code, which isKnown rejects.
        if ("report_status".equals(method)) {
            var code = extras == null ? null : extras.getString("status");
            if (!StatusText.isKnown(code)) {
                throw new IllegalArgumentException("Unknown diagnostic code");
            }
            var result = new Bundle();
            result.putBoolean("ok", store.reportStatus(code));
            return result;
        }
        throw new IllegalArgumentException("Unknown settings operation");
    }

    /**
     * callLogs stays null if onCreate returned early, hence the null check.
     */
    @Override
    public void shutdown() {
        if (callLogs != null) callLogs.close();
        super.shutdown();
    }

    /**
     * Calls from this app's own uid pass at once. Otherwise the framework-reported calling package
     * must equal TRUSTED_VOICE_PACKAGE, and the caller's uid must own that package. That package
     * must also have exactly one signer whose SHA-256 hex equals TRUSTED_VOICE_CERTIFICATE,
     * ignoring case. deny() throws, so no step after a failed check runs.
     */
    private void enforceCaller() {
        var caller = Binder.getCallingUid();
        if (caller == android.os.Process.myUid()) return;
        if (TRUSTED_VOICE_PACKAGE.isEmpty() || TRUSTED_VOICE_CERTIFICATE.isEmpty()) deny();
        if (!TRUSTED_VOICE_PACKAGE.equals(getCallingPackage())) deny();
        var manager = getContext().getPackageManager();
        var packages = manager.getPackagesForUid(caller);
        var matches = false;
        if (packages != null) {
            for (var name : packages) {
                if (TRUSTED_VOICE_PACKAGE.equals(name)) matches = true;
            }
        }
        if (!matches) deny();
        try {
            var flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            var info = manager.getPackageInfo(TRUSTED_VOICE_PACKAGE, flags);
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (info.signingInfo == null) deny();
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = info.signatures;
            }
            if (signatures == null || signatures.length != 1) deny();
            var digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            var builder = new StringBuilder(64);
            for (var value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!builder.toString().equalsIgnoreCase(TRUSTED_VOICE_CERTIFICATE)) deny();
        } catch (PackageManager.NameNotFoundException | GeneralSecurityException ignored) {
            deny();
        }
    }

    /**
     * Throws rather than returns, so each deny() call ends both enforceCaller and the surrounding
     * call().
     */
    private static void deny() {
        throw new SecurityException("Settings access denied");
    }

    /**
     * All data access goes through call(), so the cursor and write entry points only throw.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        throw new UnsupportedOperationException("Use call");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
