/*
 * Handles the app being stopped: unless the SDK is Disabled, it reports a stopped session change
 * with the given reason and flushes tracked events, leaving notification polling as it is.
 */
package app.linking

import co.gartelor.link.api.Status
import co.gartelor.link.api.debug
import co.gartelor.link.api.verbose

internal class StoppedHandler(
    private val controller: LinkingController,
) : suspend (String) -> Unit {
    override suspend fun invoke(reason: String) {
        if (this.controller.statusFlow.value is Status.Disabled) {
            debug(this.controller.logger, "GartelorLink.Lifecycle", "Stopped skipped - SDK disabled")
            return
        }
        this.controller.sendSessionChange("stopped", reason)
        verbose(this.controller.eventTracker.logger, "GartelorLink.Tracking", "Flush requested")
        // The timer flush is requested first, then flushAll sends everything else queued.
        this.controller.eventTracker.flush("timer")
        this.controller.eventTracker.flushAll()
    }
}
