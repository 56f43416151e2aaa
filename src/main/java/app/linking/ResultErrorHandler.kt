/*
 * Logs a screen result, then fetches the post-linking status; only when that fetch fails is its
 * error converted and handed to GartelorLink's error callback.
 */
package app.linking

import app.errors.toLinkError
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.InAppScreenResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class ResultErrorHandler(
    private val controller: LinkingController
) : suspend (InAppScreenResult) -> Unit {
    override suspend operator fun invoke(result: InAppScreenResult) {
        controller.logScreenResult(result)
        // A successful fetch yields no exception, so the method returns here and nothing below
        // runs.
        val error = controller.fetchPostLinkingStatus().exceptionOrNull() ?: return
        // Only a Completed result also sends a link_failed event with reason state_fetch_failed
        // before the error is reported.
        if (result is InAppScreenResult.Completed) {
            controller.eventTracker.send(
                "link_failed",
                buildJsonObject { put("reason", "state_fetch_failed") }
            )
        }
        GartelorLink.invokeOnError(error.toLinkError())
    }
}
