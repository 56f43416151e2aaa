/*
 * Unpacks the request's notification ID list and records the whole list as one NotificationsShow
 * tracking event.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.TrackingEventType

suspend fun TrackNotificationsShow(request: BridgeNotificationIdsRequest) {
    GartelorLink.trackEvent(
        TrackingEventType.NotificationsShow(request.notificationIds)
    )
}
