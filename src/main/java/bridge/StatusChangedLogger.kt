/*
 * Logs every status change at info level through the SDK logger, tagged GartelorLink.Lifecycle,
 * using the status's string form.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.Status
import co.gartelor.link.api.info

internal object StatusChangedLogger : (Status) -> Unit {
    override fun invoke(status: Status) {
        GartelorLink.logger.info(
            tag = "GartelorLink.Lifecycle",
            message = "Status changed: $status",
        )
    }
}
