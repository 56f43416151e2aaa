package bridge

import co.gartelor.link.api.InAppScreenType
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.encodeToString

internal object ScreenPresentedNotifier : (InAppScreenType) -> Unit {
    override fun invoke(screenType: InAppScreenType) {
        // Unity gets the screen's value string, not the enum name, in OnScreenPresented on the
        // GartelorLink object.
        val payload = BridgeScreenPresentedResponse(
            screen = screenType.value,
        )
        // Serialization failures are silently dropped.
        runCatching { BridgeJson.JSON.encodeToString(payload) }
            .onSuccess { UnityPlayer.UnitySendMessage("GartelorLink", "OnScreenPresented", it) }
    }
}
