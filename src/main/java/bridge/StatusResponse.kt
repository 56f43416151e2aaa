package bridge

import kotlinx.serialization.Serializable

/**
 * Serializes as an object with one status string field, keyed status.
 */
@Serializable
internal data class StatusResponse(val status: String) {
    override fun toString(): String = "BridgeStatusResponse(status=$status)"
}
