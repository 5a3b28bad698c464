/*
 * Starts BridgeModule the way the framework would: onModuleLoaded with a process name, then
 * onPackageReady with a package name, class loader and first-package flag, after which hooks()
 * lists what was registered. assistant installs the target package at a given version in the
 * shadow package manager and returns a context reporting that package name, so firing the attach
 * hook runs the release check. Outcomes show up as the status code in ConfigStore and as rows in
 * CallLogStore.
 */
package io.github.obnoza.hook

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import io.github.libxposed.api.XposedModuleInterface
import io.github.obnoza.CallLogStore
import io.github.obnoza.ConfigStore
import io.github.obnoza.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module as the framework starts it: loaded into a process, told of a package, attach fired. */
@RunWith(RobolectricTestRunner::class)
class ModuleStartTest {
    /**
     * The defaults give the case that registers a hook: the target package's main process, as the
     * first package.
     */
    private fun load(process: String, pkg: String = BridgeModule.TARGET_PACKAGE, first: Boolean = true) =
        BridgeModule().apply {
            onModuleLoaded { process }
            onPackageReady(object : XposedModuleInterface.PackageReadyParam {
                override fun getPackageName() = pkg
                override fun getClassLoader(): ClassLoader = javaClass.classLoader!!
                override fun isFirstPackage() = first
            })
        }

    /** The assistant's context, its package installed at the given version. */
    private fun assistant(version: String, code: Long): Context {
        shadowOf(Host.app.packageManager).installPackage(PackageInfo().apply {
            packageName = BridgeModule.TARGET_PACKAGE
            versionName = version
            longVersionCode = code
        })
        return object : ContextWrapper(Host.app.baseContext) {
            override fun getPackageName() = BridgeModule.TARGET_PACKAGE
        }
    }

    @Test
    fun hooksApplicationAttachOnlyInTheAssistantsProcess() {
        // Only one hook is registered, on Application.attach(Context). Another process of the same
        // app, another package, or a package that is not first registers none.
        val hooks = load(BridgeModule.TARGET_PACKAGE).hooks()
        assertEquals(listOf("obnoza.application.attach"), hooks.map { it.id() })
        assertEquals(Application::class.java.getDeclaredMethod("attach", Context::class.java), hooks[0].member)
        assertTrue(load("com.meizu.voiceassistant:remote").hooks().isEmpty())
        assertTrue(load(BridgeModule.TARGET_PACKAGE, pkg = "com.example.other").hooks().isEmpty())
        assertTrue(load(BridgeModule.TARGET_PACKAGE, first = false).hooks().isEmpty())
    }

    @Test
    fun aListedReleaseWhoseInstallFailsReportsHookErrorOnce() {
        val context = assistant("13.2.0", 13002000L)
        val attach = load(BridgeModule.TARGET_PACKAGE).hooks().single()
        // The hook fires twice to check that the failure is reported only once.
        attach.fire(Application(), context)
        attach.fire(Application(), context)
        // Waits for the failed row, then sleeps so that a second report, if one were made, would
        // already be stored when single is checked.
        Host.rows { rows -> rows.any { it.state == "failed" } }
        Thread.sleep(200)
        val rows = CallLogStore(Host.app).read()
        assertEquals("hook_error", ConfigStore(Host.app).statusCode())
        val row = rows.single { it.source == "module" }
        // The stage label is the localized text for module initialization.
        assertEquals(listOf("module", "hook_init", "failed", "模块初始化"), listOf(row.source, row.stage, row.state, row.stageLabel()))
    }

    @Test
    fun anUnlistedReleaseIsReportedUnsupported() {
        // A version missing from the release list sets the status to unsupported_version.
        val context = assistant("13.1.0", 13001000L)
        load(BridgeModule.TARGET_PACKAGE).hooks()[0].fire(Application(), context)
        assertEquals("unsupported_version", ConfigStore(Host.app).statusCode())
    }
}
