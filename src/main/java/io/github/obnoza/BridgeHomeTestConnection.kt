/*
 * Function object calling SettingsViewModel.testConnection each time it is invoked.
 */
package io.github.obnoza

internal class BridgeHomeTestConnection(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() { viewModel.testConnection() }
}
