package bridge

import com.unity3d.player.UnityPlayer
import kotlinx.serialization.encodeToString

/**
 * Sends linkedAt as JSON to Unity object GartelorLink, method OnLinkCompleted; both names must
 * match Unity.
 */
object LinkCompletedUnitySender : (String) -> Unit {
    override fun invoke(linkedAt: String) {
        val response = LinkCompletedResponse(linkedAt)
        // Encoding failures are dropped; only an encoded payload is sent to Unity
        runCatching { BridgeJson.JSON.encodeToString(response) }
            .onSuccess { UnityPlayer.UnitySendMessage("GartelorLink", "OnLinkCompleted", it) }
    }
}
