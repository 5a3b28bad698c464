/*
 * Function object passing each entered key string to SettingsViewModel.changeKey.
 */
package io.github.obnoza

internal class BridgeHomeChangeKey(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(key: String) { viewModel.changeKey(key) }
}
