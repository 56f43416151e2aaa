package co.gartelor.link.api

/** The SDK's in-app screens; [value] is the name Unity receives. */
enum class InAppScreenType(val value: String) {
    LINKING("linking"),
    REWARD_HUB("reward_hub"),
    OFFER("offer"),
}

/** How an in-app screen ended. */
sealed class InAppScreenResult {
    data object Completed : InAppScreenResult()

    data object Cancelled : InAppScreenResult()

    data class Failed(val reason: String) : InAppScreenResult()
}

/** Where in the host's UI linking was started; sent to the API as sub2. */
enum class PlacementType(val value: String) {
    POPUP("popup"),
    REWARD_HUB("reward_hub");

    companion object {
        fun fromString(value: String): PlacementType? = entries.firstOrNull { it.value == value }
    }
}

/** The state a promo showed when it was clicked. */
enum class PromoState(val value: String) {
    ELIGIBLE("eligible"),
    LINKED("linked");

    companion object {
        fun fromString(value: String): PromoState? = entries.firstOrNull { it.value == value }
    }
}

/** Events a host tracks through [GartelorLink.trackEvent]; [type] is the event name. */
sealed class TrackingEventType(val type: String) {
    class PromoLoad(val state: String) : TrackingEventType("link_promo_load")

    class PromoClick(val state: PromoState) : TrackingEventType("link_promo_click")

    class NotificationsReceive(val notificationIds: List<String>) : TrackingEventType("link_notifications_receive")

    class NotificationsShow(val notificationIds: List<String>) : TrackingEventType("link_notifications_show")

    class NotificationClick(val notificationId: String) : TrackingEventType("link_notification_click")

    object PopupShow : TrackingEventType("link_popup_show")

    object PopupDismiss : TrackingEventType("link_popup_dismiss")

    object PopupCtaClick : TrackingEventType("link_popup_cta_click")
}

/** A notification from the API, as [GartelorLink.onNotifications] delivers it. */
data class LinkNotification(
    val id: String,
    val type: String,
    val title: String,
    val message: String,
    val timestamp: String,
)

/** Marks API that is public for the SDK's own bridges rather than for hosts. */
@MustBeDocumented
annotation class InternalSdkApi
