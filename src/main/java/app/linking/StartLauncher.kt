/*
 * Starts, without waiting for it, a coroutine in the controller's scope that syncs status with the
 * web view.
 */
package app.linking

import kotlinx.coroutines.launch

internal class StartLauncher(
    private val controller: LinkingController
) : () -> Unit {
    override fun invoke() {
        controller.scope.launch {
            controller.syncStatusWithWebView()
        }
    }
}
