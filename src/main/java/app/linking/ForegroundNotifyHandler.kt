/*
 * Reports a foreground session change with the given reason, and does nothing at all while the SDK
 * status is Disabled.
 */
package app.linking

import co.gartelor.link.api.Status

internal class ForegroundNotifyHandler(
    private val controller: LinkingController,
) : suspend (String) -> Unit {
    override suspend fun invoke(reason: String) {
        if (this.controller.statusFlow.value is Status.Disabled) {
            return
        }
        this.controller.sendSessionChange("foreground", reason)
    }
}
