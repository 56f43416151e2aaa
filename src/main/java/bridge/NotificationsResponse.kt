package bridge

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import util.seenOrThrow

/**
 * JSON is an object holding a notifications array, not a bare list.
 */
@Serializable(with = BridgeNotificationsResponseSerializer::class)
internal data class NotificationsResponse(@JvmField val notifications: List<BridgeNotificationResponse>) {
    /** Used by the serializer: [seen] has a bit per field read, and a missing field throws. */
    internal constructor(seen: Int, notifications: List<BridgeNotificationResponse>?) : this(
        seenOrThrow(seen, 0b1, BridgeNotificationsResponseSerializer.INSTANCE.descriptor, notifications)!!,
    )

    override fun toString(): String = "BridgeNotificationsResponse(notifications=$notifications)"

    companion object {
        /** The serializer of each element, in element order: the notifications list. */
        @JvmField
        val childSerializers: Array<Lazy<KSerializer<*>>> =
            arrayOf(lazy { ListSerializer(BridgeNotificationResponse.serializer()) })
    }
}
