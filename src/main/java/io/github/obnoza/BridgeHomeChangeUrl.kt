/*
 * Function object passing each entered URL string to SettingsViewModel.changeUrl.
 */
package io.github.obnoza

internal class BridgeHomeChangeUrl(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(url: String) { viewModel.changeUrl(url) }
}
