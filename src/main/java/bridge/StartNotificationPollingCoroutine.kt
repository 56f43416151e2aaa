/*
 * Builds a suspend block that starts SDK notification polling when a scope runs it.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import kotlinx.coroutines.CoroutineScope

internal fun StartNotificationPollingCoroutine(): suspend CoroutineScope.() -> Unit = {
    GartelorLink.startNotificationPolling()
}
