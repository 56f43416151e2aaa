/*
 * Serializable payload holding a list of notification IDs, read by TrackNotificationsShow.
 */
package bridge

import kotlinx.serialization.Serializable

@Serializable
data class BridgeNotificationIdsRequest(
    val notificationIds: List<String>
)
