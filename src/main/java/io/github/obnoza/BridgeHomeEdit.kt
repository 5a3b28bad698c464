/*
 * Function object calling SettingsViewModel.edit each time it is invoked.
 */
package io.github.obnoza

internal class BridgeHomeEdit(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() { viewModel.edit() }
}
