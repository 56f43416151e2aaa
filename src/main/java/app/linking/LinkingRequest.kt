/*
 * Suspending block that asks the controller to finish the in-app screen of type LINKING.
 */
package app.linking

import co.gartelor.link.api.InAppScreenType

internal class LinkingRequest(
    private val controller: LinkingController
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        controller.finishScreen(InAppScreenType.LINKING)
    }
}
