package bridge

import kotlinx.serialization.Serializable

/**
 * Serialized key is linkedAt; renaming the property changes the JSON Unity receives.
 */
@Serializable
internal data class LinkCompletedResponse(val linkedAt: String) {
    override fun toString(): String = "BridgeLinkCompletedResponse(linkedAt=$linkedAt)"
}
