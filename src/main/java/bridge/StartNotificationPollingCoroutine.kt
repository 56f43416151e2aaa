package bridge

import co.gartelor.link.api.GartelorLink
import kotlinx.coroutines.CoroutineScope

/**
 * Polling starts only when a scope launches the returned block, not on this call.
 */
internal fun startNotificationPollingCoroutine(): suspend CoroutineScope.() -> Unit = {
    GartelorLink.startNotificationPolling()
}
