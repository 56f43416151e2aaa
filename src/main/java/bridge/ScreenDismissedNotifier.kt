/*
 * Turns a screen dismissal into a JSON message for Unity. The result is mapped to a
 * BridgeScreenDismissedResponse, encoded with the shared BridgeJson settings, and sent to the
 * OnScreenDismissed method of the GartelorLink object. Only a failed result carries an error
 * object.
 */
package bridge

import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.encodeToString

internal object ScreenDismissedNotifier : (InAppScreenType, InAppScreenResult) -> Unit {
    override fun invoke(screenType: InAppScreenType, result: InAppScreenResult) {
        // The when is an expression, so each InAppScreenResult subtype needs a branch; for
        // example, Cancelled gives screen set to screenType.value, result "cancelled" and no
        // error.
        val bridgeResult = when (result) {
            is InAppScreenResult.Completed -> BridgeScreenDismissedResponse(
                screen = screenType.value,
                result = "completed",
                error = null,
            )
            is InAppScreenResult.Cancelled -> BridgeScreenDismissedResponse(
                screen = screenType.value,
                result = "cancelled",
                error = null,
            )
            is InAppScreenResult.Failed -> BridgeScreenDismissedResponse(
                screen = screenType.value,
                result = "failed",
                error = BridgeErrorResponse(
                    code = when (screenType) {
                        // The error code depends only on the screen type; the failure reason goes
                        // into message instead.
                        InAppScreenType.LINKING -> "linkingFailed"
                        InAppScreenType.REWARD_HUB -> "rewardHubFailed"
                        InAppScreenType.OFFER -> "offerFailed"
                    },
                    message = result.reason,
                ),
            )
        }

        // Serialization failures are silently dropped.
        runCatching { BridgeJson.JSON.encodeToString(bridgeResult) }
            .onSuccess { UnityPlayer.UnitySendMessage("GartelorLink", "OnScreenDismissed", it) }
    }
}
