/*
 * Logs each screen presentation at info level through the SDK logger, under the same
 * GartelorLink.WebView tag the dismissal logger uses.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.info

internal object ScreenPresentedLogger : (InAppScreenType) -> Unit {
    override fun invoke(screenType: InAppScreenType) {
        GartelorLink.logger.info(
            tag = "GartelorLink.WebView",
            message = "Screen presented: $screenType",
        )
    }
}
