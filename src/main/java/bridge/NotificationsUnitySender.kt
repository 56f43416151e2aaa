/*
 * Maps each LinkNotification to a bridge DTO, wraps the list in NotificationsResponse, and sends
 * its JSON to Unity object GartelorLink, method OnNotifications.
 */
package bridge

import co.gartelor.link.api.LinkNotification
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.encodeToString

object NotificationsUnitySender : (List<LinkNotification>) -> Unit {
    override fun invoke(notifications: List<LinkNotification>) {
        // Copies fields one for one in list order; an empty input still sends an empty list.
        val dtos = notifications.map { BridgeNotificationResponse(it.id, it.title, it.message, it.timestamp, it.type) }
        val response = NotificationsResponse(dtos)
        // Encoding failures are dropped; only an encoded payload is sent to Unity
        runCatching { BridgeJson.JSON.encodeToString(response) }
            .onSuccess { UnityPlayer.UnitySendMessage("GartelorLink", "OnNotifications", it) }
    }
}
