package bridge

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Serialized key is linkedAt; renaming the property changes the JSON Unity receives.
 */
@Serializable
internal data class LinkCompletedResponse(val linkedAt: String) {
    override fun toString(): String = "BridgeLinkCompletedResponse(linkedAt=$linkedAt)"
}

/** The serializer of [LinkCompletedResponse], as BridgeResponseSerializerAccessor hands it out. */
internal object LinkCompletedResponseSerializer : KSerializer<LinkCompletedResponse> by LinkCompletedResponse.serializer()
