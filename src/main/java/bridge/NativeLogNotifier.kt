package bridge

import com.unity3d.player.UnityPlayer
import kotlinx.serialization.encodeToString

/**
 * Forwards log entries coming from the native SDK to Unity via
 * UnityPlayer.UnitySendMessage.
 */
internal object NativeLogNotifier : (BridgeLogPayload) -> Unit {
    /**
     * If encoding fails, Unity's OnNativeLog never sees that entry, and it is not retried or
     * logged.
     */
    override fun invoke(payload: BridgeLogPayload) {
        // Serialization failures are silently dropped.
        runCatching { BridgeJson.JSON.encodeToString(payload) }
            .onSuccess { UnityPlayer.UnitySendMessage("GartelorLink", "OnNativeLog", it) }
    }
}
