/*
 * Logs at debug level, tagged GartelorLink.Poll, only how many notifications arrived, not their
 * contents.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.debug

object NotificationsReceivedLogger : (List<Any>) -> Unit {
    override fun invoke(list: List<Any>) {
        GartelorLink.logger.debug("GartelorLink.Poll", "Notifications received: ${list.size}")
    }
}
