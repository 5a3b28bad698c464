/*
 * Function object calling SettingsViewModel.openModelPicker each time it is invoked.
 */
package io.github.obnoza

internal class BridgeHomeOpenModelPicker(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() { viewModel.openModelPicker() }
}
