/*
 * Serves as the Xposed entry point. Once the target package loads in the process named after it,
 * it hooks Application.attach. On the first attach whose context belongs to that package, it looks
 * up the installed release and installs NativeModeHooks for it. readConfig and reportStatus call
 * the settings content provider and swallow runtime failures.
 */
package io.github.obnoza.hook;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import io.github.obnoza.CallLogReporter;
import io.github.obnoza.LegacyModuleConfig;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BridgeModule extends XposedModule {
    private static final String TAG = "ObnoZa";
    public static final String TARGET_PACKAGE = "com.meizu.voiceassistant";
    private static final Uri PROVIDER_URI =
            Uri.parse("content://io.github.exampledev.obnoza.settings");
    /**
     * These flags keep the attach hook and the adapter to one installation each per process, even
     * if callbacks repeat.
     */
    private final AtomicBoolean attachInstalled = new AtomicBoolean();
    private final AtomicBoolean adapterInstalled = new AtomicBoolean();
    private String processName;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // Stored because onPackageReady compares it with TARGET_PACKAGE, which skips processes
        // with any other name.
        processName = param.getProcessName();
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        if (TARGET_PACKAGE.equals(param.getPackageName()) && TARGET_PACKAGE.equals(processName)
                && param.isFirstPackage() && getApiVersion() >= 102
                && attachInstalled.compareAndSet(false, true)) {
            try {
                ClassLoader app = param.getClassLoader();
                Method attach = Application.class.getDeclaredMethod("attach", Context.class);
                hook(attach).setId("obnoza.application.attach").intercept(chain -> {
                    // proceed runs first so the Application is attached before its context is used
                    // for package info and provider calls.
                    Object result = chain.proceed();
                    Context context = (Context) chain.getArg(0);
                    if (context != null && TARGET_PACKAGE.equals(context.getPackageName())
                            && adapterInstalled.compareAndSet(false, true)) {
                        installForSupportedRelease(context, app);
                    }
                    return result;
                });
            } catch (Throwable e) {
                log(Log.ERROR, TAG, "Module entry failed: " + e.getClass().getSimpleName());
            }
        }
    }

    private void installForSupportedRelease(Context context, ClassLoader app) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(TARGET_PACKAGE, 0);
            // getLongVersionCode requires API 28. Older releases fall back to the int versionCode.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            AicyRelease release = AicyRelease.forVersion(versionCode, packageInfo.versionName);
            if (release != null) {
                NativeModeHooks.install(this, context, app, release);
            } else {
                reportStatus(context, "unsupported_version");
                log(Log.WARN, TAG, "Unsupported Aicy release; hooks were not installed");
            }
        } catch (Throwable e) {
            reportStatus(context, "hook_error");
            try {
                new CallLogReporter(context, "", "", "").diagnostic("module", "hook_init", e);
            } catch (Throwable ignored) {
                // The status callback is the final best-effort signal for logging failures.
            }
            // Only the exception's simple class name is logged.
            log(Log.ERROR, TAG, "Adapter installation failed: " + e.getClass().getSimpleName());
        }
    }

    public static Bundle readConfig(Context context) {
        try {
            Bundle config = context.getContentResolver().call(PROVIDER_URI, "get_config", null, null);
            return config == null ? new Bundle() : LegacyModuleConfig.importOnce(context, PROVIDER_URI, config);
        } catch (RuntimeException ignored) {
            return new Bundle();
        }
    }

    public static void reportStatus(Context context, String status) {
        try {
            Bundle extras = new Bundle();
            extras.putString("status", status);
            context.getContentResolver().call(PROVIDER_URI, "report_status", null, extras);
        } catch (RuntimeException ignored) {
            // Observability must not alter Aicy behavior.
        }
    }
}
