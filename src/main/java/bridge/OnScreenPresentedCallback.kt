/*
 * No-argument callback that holds a screen type and passes it to GartelorLink.onScreenPresented
 * when invoked.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.InAppScreenType

class OnScreenPresentedCallback(private val type: InAppScreenType) : () -> Unit {
    override fun invoke() {
        GartelorLink.onScreenPresented.invoke(type)
    }
}
