/*
 * Runs when the app returns to the foreground, unless the SDK is Disabled. It loads stored data
 * for the context, restarts polling if allowed, flushes pending events and reports a foreground
 * session change. It then resolves status once, verifies a link after a system-browser trip, or
 * logs why the refresh was skipped when a screen is open or a sync is running.
 */
package app.linking

import android.content.Context
import app.errors.ErrorMapper
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.Status
import co.gartelor.link.api.debug
import co.gartelor.link.api.info
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ForegroundRefreshHandler(
    private val controller: LinkingController,
    private val context: Context,
) : suspend (String) -> Unit {
    override suspend fun invoke(reason: String) {
        // Names the work in progress for the skip log at the end, and is assigned only on the
        // paths that reach that log.
        val inProgress: String
        if (this.controller.statusFlow.value is Status.Disabled) {
            debug(
                this.controller.logger, "GartelorLink.Lifecycle",
                "Foreground refresh skipped - SDK is disabled"
            )
            return
        }
        this.controller.dataStore.ensureLoaded(this.context)
        // Polling restarts only when the status is Linked and the host had turned polling on.
        if ((this.controller.statusFlow.value is Status.Linked) && this.controller.notificationPoller.isPollingEnabled()) {
            this.controller.notificationPoller.startPolling()
        }
        this.controller.eventTracker.flushPending()
        this.controller.sendSessionChange("foreground", reason)
        // An open in-app screen takes priority, so no status refresh or browser check runs while
        // it is shown.
        if (this.controller.screenManager.activeType != null) {
            inProgress = "in-app screen"
        } else if (!this.controller.syncing.get()) {
            if (!this.controller.browserOpened) {
                // With no sync running and no browser trip, status is resolved once and the
                // handler stops.
                this.controller.resolveStatusOnce()
                return
            }
            // Returning from the system browser: confirm whether linking finished there.
            this.controller.browserOpened = false
            info(
                this.controller.logger, "GartelorLink.Linking",
                "Foreground after system browser - verifying linked status"
            )
            // Only a failure matters here; a successful value is dropped.
            val postError = this.controller.fetchPostLinkingStatus().exceptionOrNull()
            if (postError != null) {
                // A failed check is tracked as link_failed with reason state_fetch_failed and is
                // also passed, mapped, to the host error callback.
                this.controller.eventTracker.send(
                    "link_failed",
                    buildJsonObject { put("reason", "state_fetch_failed") })
                GartelorLink.invokeOnError(ErrorMapper.map(postError))
            }
            return
        } else {
            // Reached only while syncing; activeType was null at the earlier check, so this
            // normally yields "Foreground refresh skipped - initialization in progress".
            inProgress = (if (this.controller.screenManager.activeType == null) "initialization" else "in-app screen")
        }
        debug(
            this.controller.logger, "GartelorLink.Lifecycle",
            "Foreground refresh skipped - " + inProgress + " in progress"
        )
    }
}
