/*
 * Adapts a boolean callback into a toggle call on the held view model.
 */
package io.github.obnoza

private class ViewModelToggle(
    private val receiver: CallLogsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.toggle(enabled)
    }
}
