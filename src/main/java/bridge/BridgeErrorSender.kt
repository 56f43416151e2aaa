package bridge

import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.bridge.GartelorLinkBridge

/**
 * Sends each error unchanged to GartelorLinkBridge.sendError; nothing is logged here.
 */
object BridgeErrorSender : (GartelorLinkError) -> Unit {
    override fun invoke(e: GartelorLinkError) {
        GartelorLinkBridge.sendError(e)
    }
}
