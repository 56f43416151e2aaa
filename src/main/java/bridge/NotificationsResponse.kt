package bridge

import kotlinx.serialization.Serializable

/**
 * JSON is an object holding a notifications array, not a bare list.
 */
@Serializable
internal data class NotificationsResponse(val notifications: List<BridgeNotificationResponse>) {
    override fun toString(): String = "BridgeNotificationsResponse(notifications=$notifications)"
}
