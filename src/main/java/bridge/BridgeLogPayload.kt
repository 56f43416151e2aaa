package bridge

import kotlinx.serialization.Serializable

/**
 * All four fields are strings, so timestamp is encoded as text, not as a number.
 */
@Serializable
internal data class BridgeLogPayload(
    val level: String,
    val tag: String,
    val message: String,
    val timestamp: String,
)
