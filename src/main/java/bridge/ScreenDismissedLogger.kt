/*
 * Logs each screen dismissal at info level through the SDK logger, tagged GartelorLink.WebView.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.info

internal object ScreenDismissedLogger : (InAppScreenType, InAppScreenResult) -> Unit {
    override fun invoke(screenType: InAppScreenType, result: InAppScreenResult) {
        // The message uses the toString forms of screenType and result, so its wording depends on
        // those types.
        GartelorLink.logger.info(
            tag = "GartelorLink.WebView",
            message = "Screen dismissed: $screenType ($result)",
        )
    }
}
