package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.error

/**
 * Error callback that only logs, tagged GartelorLink.Lifecycle, without rethrowing.
 */
object LifecycleErrorLogger : (GartelorLinkError) -> Unit {
    override fun invoke(e: GartelorLinkError) {
        GartelorLink.logger.error("GartelorLink.Lifecycle", "Error: $e")
    }
}
