/*
 * Suspending wrapper that asks GartelorLink to stop its notification polling.
 */
package bridge

import co.gartelor.link.api.GartelorLink

suspend fun StopNotificationPolling() {
    GartelorLink.stopNotificationPolling()
}
