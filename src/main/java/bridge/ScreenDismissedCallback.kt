/*
 * Captures a screen type and its result at construction and passes both to
 * GartelorLink.onScreenDismissed when invoked.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType

internal class ScreenDismissedCallback(
    private val type: InAppScreenType,
    private val result: InAppScreenResult,
) : () -> Unit {
    override fun invoke() {
        GartelorLink.onScreenDismissed(type, result)
    }
}
