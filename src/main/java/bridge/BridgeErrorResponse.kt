package bridge

import kotlinx.serialization.Serializable
import util.seenOrThrow

/**
 * Nested in a failed dismissal; code names the screen that failed.
 */
@Serializable(with = BridgeErrorResponseSerializer::class)
internal data class BridgeErrorResponse(
    @JvmField val code: String,
    @JvmField val message: String,
) {
    /** Used by the serializer: [seen] has a bit per field read, and a missing field throws. */
    internal constructor(seen: Int, code: String?, message: String?) : this(
        seenOrThrow(seen, 0b11, BridgeErrorResponseSerializer.INSTANCE.descriptor, code)!!,
        message!!,
    )
}
