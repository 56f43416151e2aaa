package bridge

import kotlinx.serialization.Serializable
import util.seenOrThrow

/**
 * Serializes as an object with one status string field, keyed status.
 */
@Serializable(with = BridgeStatusResponseSerializer::class)
internal data class StatusResponse(@JvmField val status: String) {
    /** Used by the serializer: [seen] has a bit per field read, and a missing field throws. */
    internal constructor(seen: Int, status: String?) : this(
        seenOrThrow(seen, 0b1, BridgeStatusResponseSerializer.INSTANCE.descriptor, status)!!,
    )

    override fun toString(): String = "BridgeStatusResponse(status=$status)"
}
