/*
 * Dismisses the linking screen with the given result, then reports that result to the controller.
 */
package app.linking

import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType

internal class ResultDispatcher(
    private val controller: LinkingController
) : suspend (InAppScreenResult?) -> Unit {
    override suspend operator fun invoke(result: InAppScreenResult?) {
        controller.dismissScreen(InAppScreenType.LINKING, result)
        // A null result is reported as Cancelled, although dismissScreen above still receives the
        // original null.
        controller.reportScreenResult(result ?: InAppScreenResult.Cancelled)
    }
}
