/*
 * A deferred action that hands the notification list captured at construction to
 * GartelorLink.onNotifications when invoked.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.LinkNotification

internal class NotificationsCallback(private val notifications: List<LinkNotification>) : () -> Unit {
    override fun invoke() = GartelorLink.onNotifications(notifications)
}
