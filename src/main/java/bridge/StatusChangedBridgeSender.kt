package bridge

import co.gartelor.link.api.Status
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.encodeToString

/**
 * Forwards each status to the Unity object named GartelorLink as JSON.
 */
object StatusChangedBridgeSender : (Status) -> Unit {
    override fun invoke(status: Status) {
        // No else branch, so a new Status subtype must be mapped here to compile.
        val stateString = when (status) {
            is Status.NotInitialized -> "notInitialized"
            is Status.Disabled -> "disabled"
            is Status.Eligible -> "eligible"
            is Status.Linked -> "linked"
            is Status.NotAvailable -> "notAvailable"
            is Status.Blocked -> "blocked"
        }
        // Forward the serialized status to the Unity game object; serialization failures are dropped
        runCatching { BridgeJson.JSON.encodeToString(StatusResponse(stateString)) }.onSuccess { json ->
            UnityPlayer.UnitySendMessage("GartelorLink", "OnStatusChanged", json)
        }
    }
}
