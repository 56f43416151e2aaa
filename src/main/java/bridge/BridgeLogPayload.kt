package bridge

import kotlinx.serialization.Serializable
import util.seenOrThrow

/**
 * All four fields are strings, so timestamp is encoded as text, not as a number.
 */
@Serializable(with = BridgeLogPayloadSerializer::class)
internal data class BridgeLogPayload(
    @JvmField val level: String,
    @JvmField val tag: String,
    @JvmField val message: String,
    @JvmField val timestamp: String,
) {
    /** Used by the serializer: [seen] has a bit per field read, and a missing field throws. */
    internal constructor(seen: Int, level: String?, tag: String?, message: String?, timestamp: String?) : this(
        seenOrThrow(seen, 0b1111, BridgeLogPayloadSerializer.INSTANCE.descriptor, level)!!,
        tag!!,
        message!!,
        timestamp!!,
    )
}
