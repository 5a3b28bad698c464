/*
 * What the tests share: the keystore stand-in installed before the app starts, SettingsActivity
 * launched from its launcher intent, the stand-in provider, and calls into the app's provider.
 */
package io.github.obnoza

import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import standin.AndroidKeyStoreProvider

object Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun launch(): ActivityScenario<SettingsActivity> {
        AndroidKeyStoreProvider.install()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return ActivityScenario.launch(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun store(): ConfigStore {
        AndroidKeyStoreProvider.install()
        return ConfigStore(app)
    }

    /** The call-log rows once check holds for them, or after 5 s; the reporter writes on its own thread. */
    fun rows(check: (List<CallLogStore.Entry>) -> Boolean): List<CallLogStore.Entry> {
        val deadline = System.currentTimeMillis() + 5_000
        var rows = CallLogStore(app).read()
        while (!check(rows) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            rows = CallLogStore(app).read()
        }
        return rows
    }

    fun call(method: String, extras: Bundle? = null, argument: String? = null): Bundle? =
        app.contentResolver.call(SettingsProvider.URI, method, argument, extras)
}

fun ComposeTestRule.waitForTag(tag: String) =
    waitUntil(10_000) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
