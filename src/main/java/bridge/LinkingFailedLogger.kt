package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.error

/**
 * Logs linking failures at error level under the GartelorLink.Linking tag.
 */
object LinkingFailedLogger : (GartelorLinkError) -> Unit {
    override fun invoke(e: GartelorLinkError) {
        GartelorLink.logger.error("GartelorLink.Linking", "Linking failed: $e")
    }
}
