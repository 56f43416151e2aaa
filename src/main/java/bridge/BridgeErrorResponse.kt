package bridge

import kotlinx.serialization.Serializable

/**
 * Nested in a failed dismissal; code names the screen that failed.
 */
@Serializable
internal data class BridgeErrorResponse(
    val code: String,
    val message: String,
)
