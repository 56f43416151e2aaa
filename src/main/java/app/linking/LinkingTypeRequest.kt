/*
 * Suspending block that asks the controller to finish the in-app screen of the type it was built
 * with.
 */
package app.linking

import co.gartelor.link.api.InAppScreenType

internal class LinkingTypeRequest(
    private val controller: LinkingController,
    private val screenType: InAppScreenType
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        controller.finishScreen(screenType)
    }
}
