/*
 * Function object calling SettingsViewModel.refreshStatus each time it is invoked.
 */
package io.github.obnoza

internal class BridgeHomeRefreshStatus(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() { viewModel.refreshStatus() }
}
