/*
 * Function object calling SettingsViewModel.cancelModels each time it is invoked.
 */
package io.github.obnoza

internal class BridgeHomeCancelModels(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() { viewModel.cancelModels() }
}
