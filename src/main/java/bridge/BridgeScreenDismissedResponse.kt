package bridge

import kotlinx.serialization.Serializable
import util.seenOrThrow

/**
 * error is null unless result is "failed". A null error is still written out as JSON null.
 */
@Serializable(with = BridgeScreenDismissedResponseSerializer::class)
internal data class BridgeScreenDismissedResponse(
    @JvmField val screen: String,
    @JvmField val result: String,
    @JvmField val error: BridgeErrorResponse?,
) {
    /** Used by the serializer: [seen] has a bit per field read, and a missing field throws. */
    internal constructor(seen: Int, screen: String?, result: String?, error: BridgeErrorResponse?) : this(
        seenOrThrow(seen, 0b111, BridgeScreenDismissedResponseSerializer.INSTANCE.descriptor, screen)!!,
        result!!,
        error,
    )
}
