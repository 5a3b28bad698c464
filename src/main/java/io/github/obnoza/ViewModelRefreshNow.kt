/*
 * Wraps the view model as a no-argument callback that requests an immediate refresh.
 */
package io.github.obnoza

private class ViewModelRefreshNow(
    private val receiver: CallLogsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.refreshNow()
    }
}
