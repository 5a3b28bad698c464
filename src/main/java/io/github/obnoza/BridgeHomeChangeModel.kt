/*
 * Function object passing each chosen model string to SettingsViewModel.changeModel.
 */
package io.github.obnoza

internal class BridgeHomeChangeModel(private val viewModel: SettingsViewModel) : (String) -> Unit {
    override fun invoke(model: String) { viewModel.changeModel(model) }
}
