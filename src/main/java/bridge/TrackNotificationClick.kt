/*
 * Suspending wrapper that records a NotificationClick tracking event for the given notification
 * ID.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.TrackingEventType

suspend fun TrackNotificationClick(notificationId: String) {
    GartelorLink.trackEvent(
        TrackingEventType.NotificationClick(notificationId)
    )
}
