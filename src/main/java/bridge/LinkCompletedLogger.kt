/*
 * Logs link completion at info level, tagged GartelorLink.Linking, including the given linkedAt
 * value.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.info

object LinkCompletedLogger : (String) -> Unit {
    override fun invoke(linkedAt: String) {
        GartelorLink.logger.info("GartelorLink.Linking", "Link completed (linkedAt: $linkedAt)")
    }
}
