/*
 * Handles the app moving to the background: unless the SDK is Disabled, it stops notification
 * polling, reports a background session change with the given reason, then flushes tracked events.
 */
package app.linking

import co.gartelor.link.api.Status
import co.gartelor.link.api.debug
import co.gartelor.link.api.verbose

internal class BackgroundRefreshHandler(
    private val controller: LinkingController,
) : suspend (String) -> Unit {
    override suspend fun invoke(reason: String) {
        // A Disabled status ends the call early, so there is no polling stop, session event or
        // flush.
        if (this.controller.statusFlow.value is Status.Disabled) {
            debug(this.controller.logger, "GartelorLink.Lifecycle", "Background skipped - SDK disabled")
            return
        }
        // Foreground refresh restarts polling only if the status is Linked and polling was on.
        this.controller.notificationPoller.stopPolling()
        this.controller.sendSessionChange("background", reason)
        verbose(this.controller.eventTracker.logger, "GartelorLink.Tracking", "Flush requested")
        // The timer flush is requested before flushAll runs.
        this.controller.eventTracker.flush("timer")
        this.controller.eventTracker.flushAll()
    }
}
