package bridge

import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.bridge.GartelorLinkBridge

/**
 * Passes each error unchanged to GartelorLinkBridge.sendError, with no logging here.
 */
object BridgeErrorForwarder : (GartelorLinkError) -> Unit {
    override fun invoke(e: GartelorLinkError) {
        GartelorLinkBridge.sendError(e)
    }
}
