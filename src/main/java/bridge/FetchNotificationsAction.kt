/*
 * Suspending wrapper that calls GartelorLink.fetchNotifications with no arguments.
 */
package bridge

import co.gartelor.link.api.GartelorLink

suspend fun FetchNotificationsAction() {
    GartelorLink.fetchNotifications()
}
