/*
 * Function object forwarding each switch state to SettingsViewModel.toggle unchanged.
 */
package io.github.obnoza

internal class BridgeHomeToggle(private val viewModel: SettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { viewModel.toggle(enabled) }
}
