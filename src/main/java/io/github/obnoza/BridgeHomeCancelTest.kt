/*
 * Function object calling SettingsViewModel.cancelTest each time it is invoked.
 */
package io.github.obnoza

internal class BridgeHomeCancelTest(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() { viewModel.cancelTest() }
}
