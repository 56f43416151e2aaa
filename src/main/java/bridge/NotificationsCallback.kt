package bridge

import co.gartelor.link.api.GartelorLink

/**
 * An empty list is still forwarded, because nothing is filtered here.
 */
internal class NotificationsCallback(private val notifications: List<Notification<*>>) : () -> Unit {
    override fun invoke() = GartelorLink.onNotifications(notifications)
}
