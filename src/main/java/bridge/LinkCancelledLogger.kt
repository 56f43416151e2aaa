/*
 * Logs at info level, tagged GartelorLink.Linking, that the user cancelled linking.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.info

object LinkCancelledLogger : () -> Unit {
    override fun invoke() {
        GartelorLink.logger.info("GartelorLink.Linking", "Linking cancelled by user")
    }
}
