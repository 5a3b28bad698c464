/*
 * Checks whether a legacy module package is installed with a single signer whose certificate
 * SHA-256 equals a fixed value. It also copies that package's settings into this app's provider
 * once. importOnce runs trusted() for each package and reads the legacy provider's get_config. It
 * then asks the settings provider to import the result and returns the provider's fresh config.
 */
package io.github.obnoza;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.security.MessageDigest;
import java.util.Locale;

public final class LegacyModuleConfig {
    // SHA-256 of the signing certificate expected on a legacy module package.
    private static final String CERTIFICATE =
        "85e5d46dea60f76910f4b62c94333355f4aaccf84904d7659bf67a62284dc7cf";

    private static final String[] PACKAGES = {
        "io.github.obnoza", "io.github.exampledev.obnoza"
    };

    private LegacyModuleConfig() {}

    /**
     * A null name, or a name outside PACKAGES, fails at once. The method reads signers with the
     * API-28+ flag or the older flag and requires exactly one. It hashes that signer's encoded
     * certificate with SHA-256 and compares the lowercase hex to CERTIFICATE. A multi-signer
     * package fails, and any exception returns false.
     */
    public static boolean trusted(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        var match = false;
        for (var candidate : PACKAGES) if (candidate.equals(packageName)) match = true;
        if (!match) return false;
        try {
            var flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            var info = context.getPackageManager().getPackageInfo(packageName, flags);
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (info.signingInfo == null) return false;
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = info.signatures;
            }
            if (signatures == null || signatures.length != 1) return false;
            var digest = MessageDigest.getInstance("SHA-256")
                .digest(signatures[0].toByteArray());
            var hex = new StringBuilder(CERTIFICATE.length());
            for (var value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return CERTIFICATE.equals(hex.toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns current unchanged when it already reports configured. A legacy bundle is used only
     * if it is enabled with a non-empty api_key. It is forwarded as extras, with the package name
     * as the argument. On ok, the method returns a re-read get_config bundle; if nothing imports,
     * current comes back.
     */
    public static Bundle importOnce(Context context, Uri settingsUri, Bundle current) {
        if (current.getBoolean("configured", false)) return current;
        for (var packageName : PACKAGES) {
            if (!trusted(context, packageName)) continue;
            try {
                var legacy = context.getContentResolver().call(
                    Uri.parse("content://" + packageName + ".settings"), "get_config", null, null);
                if (legacy == null || !legacy.getBoolean("enabled")
                    || legacy.getString("api_key", "").isEmpty()) continue;
                var result = context.getContentResolver()
                    .call(settingsUri, "import_legacy_config", packageName, legacy);
                if (result != null && result.getBoolean("ok")) {
                    var imported = context.getContentResolver()
                        .call(settingsUri, "get_config", null, null);
                    if (imported != null) return imported;
                }
            } catch (RuntimeException ignored) {
                // Another legacy package may still be readable.
            }
        }
        return current;
    }
}
