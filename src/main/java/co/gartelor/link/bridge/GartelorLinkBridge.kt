/*
 * Connects Unity to the native SDK: each public entry point either decodes a JSON string from
 * Unity into a bridge request type or launches a bridge action on one shared coroutine scope, and
 * returns without waiting for the work to finish. Errors reach Unity as a JSON BridgeErrorResponse
 * sent to the "GartelorLink" object's OnError method. initialize must run first, because it
 * installs the Unity-facing callbacks on GartelorLink and then calls GartelorLink.init.
 */
package co.gartelor.link.bridge

import android.content.Context
import bridge.BridgeErrorResponse
import bridge.BridgeErrorSender
import bridge.BridgeErrorForwarder
import bridge.BridgeInitializeRequest
import bridge.BridgeJson
import bridge.BridgeLogger
import bridge.BridgeNotificationIdsRequest
import bridge.EngageAction
import bridge.FetchNotificationsAction
import bridge.LinkCompletedUnitySender
import bridge.NativeLogNotifier
import bridge.NotificationsUnitySender
import bridge.PopupShowTracker
import bridge.PromoClickTracker
import bridge.PromoLoadTracker
import bridge.ScreenDismissedNotifier
import bridge.ScreenPresentedNotifier
import bridge.ShowOfferCoroutine
import bridge.ShowRewardHubCoroutine
import bridge.StartLinkingCoroutine
import bridge.StartNotificationPollingCoroutine
import bridge.StatusChangedBridgeSender
import bridge.StopNotificationPolling
import bridge.TrackNotificationClick
import bridge.TrackNotificationsShow
import bridge.TrackPopupCtaClick
import bridge.TrackPopupDismiss

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.Config
import co.gartelor.link.api.PlacementType
import co.gartelor.link.api.PromoState
import co.gartelor.link.api.error
import co.gartelor.link.api.toUnityBridgeConfig
import co.gartelor.link.api.warning

import com.unity3d.player.UnityPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Facade for the Unity bridge. Launches coroutines and parses Unity JSON inputs
 * into native types.
 */
object GartelorLinkBridge {

    /**
     * SupervisorJob keeps a failure in one launched action from cancelling the scope or the other
     * actions. Dispatchers.Main runs every action on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Send an error event to Unity via UnitySendMessage.
     */
    private fun sendUnityError(code: String, message: String) {
        // If encoding fails, the error is dropped without notice. Unity receives it on the
        // "GartelorLink" object's OnError method.
        val response = BridgeErrorResponse(code = code, message = message)
        val jsonString = runCatching { BridgeJson.JSON.encodeToString(response) }
            .getOrNull() ?: return
        UnityPlayer.UnitySendMessage("GartelorLink", "OnError", jsonString)
    }

    /**
     * Maps an [GartelorLinkError] to its Unity error code and sends it to Unity.
     */
    internal fun sendError(error: GartelorLinkError) {
        // The when is an expression with no else branch, so it must cover every error type and a
        // new type needs a code here. ApiError is split by status: 429 gives "rateLimited", and
        // any other status, such as 500, gives "serverError".
        val code = when (error) {
            is GartelorLinkError.InvalidConfiguration -> "invalidConfiguration"
            is GartelorLinkError.ApiError -> if (error.statusCode == 429) "rateLimited" else "serverError"
            is GartelorLinkError.NetworkError -> "networkFailure"
            is GartelorLinkError.SdkDisabled -> "disabled"
            is GartelorLinkError.LinkingError -> "linkingFailed"
            is GartelorLinkError.InvalidState -> "invalidState"
            is GartelorLinkError.UnknownError -> "unexpected"
        }
        // The SDK's own message text is sent unchanged. As in sendUnityError, the error is dropped
        // if encoding fails.
        val response = BridgeErrorResponse(code = code, message = error.message)
        val jsonString = runCatching { BridgeJson.JSON.encodeToString(response) }
            .getOrNull() ?: return
        UnityPlayer.UnitySendMessage("GartelorLink", "OnError", jsonString)
    }

    // region Lifecycle

    fun initialize(context: Context, jsonString: String) {
        // Logger for bridge-level messages, also handed to GartelorLink.init()
        val bridgeLogger = BridgeLogger(notifier = NativeLogNotifier)
        // Only decoding runs inside runCatching, so malformed JSON or missing required fields go
        // to onFailure. An exception thrown inside the onSuccess block is not caught here and
        // reaches the caller.
        runCatching {
            BridgeJson.JSON.decodeFromString<BridgeInitializeRequest>(jsonString)
        }
            .onSuccess { request ->
                // Empty optional values are passed on as null
                val config = Config(
                    request.integrationKey,
                    request.gaid?.takeIf { it.isNotEmpty() },
                    request.asid?.takeIf { it.isNotEmpty() },
                    request.oaid?.takeIf { it.isNotEmpty() },
                    request.adid?.takeIf { it.isNotEmpty() },
                    request.afid?.takeIf { it.isNotEmpty() },
                    request.accountId?.takeIf { it.isNotEmpty() },
                    request.notificationsPollingIntervalSec
                ).toUnityBridgeConfig()
                // Callbacks are set before init so that statuses and errors raised during
                // initialization still reach Unity, for example the NotAvailable status and
                // InvalidState error from the OS check. Each call to initialize assigns them
                // again.
                GartelorLink.onStatusChanged = StatusChangedBridgeSender
                GartelorLink.onLinkCompleted = LinkCompletedUnitySender
                GartelorLink.onLinkFailed = BridgeErrorForwarder
                GartelorLink.onNotifications = NotificationsUnitySender
                GartelorLink.onError = BridgeErrorSender
                GartelorLink.onScreenPresented = ScreenPresentedNotifier
                GartelorLink.onScreenDismissed = ScreenDismissedNotifier
                // bridgeLogger is the same logger used for this method's parse error, so bridge
                // messages and SDK messages go through one logger.
                GartelorLink.init(context, config, logger = bridgeLogger)
            }
            .onFailure { e ->
                error(bridgeLogger, "GartelorLink.Bridge", "Failed to parse initialize request: $e")
                // On a parse failure neither the callbacks nor init are touched, so any earlier
                // setup stays in place.
                sendUnityError(
                    code = "invalidConfiguration",
                    message = "Failed to parse initialize request"
                )
            }
    }

    /**
     * Returns at once. Any failure inside the launched action stays within that coroutine because
     * of the SupervisorJob.
     */
    fun engage(context: Context) {
        scope.launch { EngageAction(context) }
    }

    // endregion

    // region Linking

    fun startLinking(context: Context, placement: String) {
        // A placement that fromString does not recognise falls back to POPUP instead of being
        // reported. For example, a string for which fromString returns null starts linking as
        // POPUP.
        val placementType = PlacementType.fromString(placement) ?: PlacementType.POPUP
        // The object itself is passed as the coroutine body, so it must be a suspend
        // CoroutineScope.() -> Unit, the same function type InitializeAction implements.
        scope.launch(block = StartLinkingCoroutine(context, placementType))
    }

    // endregion

    // region Notifications

    fun startNotificationPolling() {
        // As with startLinking, the object is the coroutine body itself and is not called from
        // inside a lambda.
        scope.launch(block = StartNotificationPollingCoroutine())
    }

    fun stopNotificationPolling() {
        scope.launch { StopNotificationPolling() }
    }

    fun fetchNotifications() {
        scope.launch { FetchNotificationsAction() }
    }

    fun trackNotificationsShow(jsonString: String) {
        // Unity sends the notification IDs as JSON. Unlike a parse failure in initialize, a
        // failure here is reported as "unexpected" and logged through GartelorLink.logger.
        runCatching {
            BridgeJson.JSON.decodeFromString<BridgeNotificationIdsRequest>(jsonString)
        }
            .onSuccess { request -> scope.launch { TrackNotificationsShow(request) } }
            .onFailure { e ->
                error(GartelorLink.logger, "GartelorLink.Bridge", "Failed to parse notification IDs for NotificationsShow: $e")
                sendUnityError("unexpected", "Failed to parse notification ids")
            }
    }

    fun trackNotificationClick(notificationId: String) {
        scope.launch { TrackNotificationClick(notificationId) }
    }

    // endregion

    // region Screens

    fun showOffer(context: Context) {
        scope.launch(block = ShowOfferCoroutine(context))
    }

    fun showRewardHub(context: Context) {
        scope.launch(block = ShowRewardHubCoroutine(context))
    }

    // endregion

    // region Popup Tracking

    fun trackPopupShow() {
        scope.launch { PopupShowTracker() }
    }

    fun trackPopupDismiss() {
        scope.launch { TrackPopupDismiss() }
    }

    fun trackPopupCtaClick() {
        scope.launch { TrackPopupCtaClick() }
    }

    // endregion

    // region Promo Tracking

    fun trackPromoLoad(state: String) {
        // The raw state string is passed on unchecked, while trackPromoClick parses its string
        // here first.
        scope.launch { PromoLoadTracker(state) }
    }

    fun trackPromoClick(state: String) {
        val promoState = PromoState.fromString(state)
        // An unknown state is only logged as a warning. No error is sent to Unity and no action is
        // launched.
        if (promoState == null) {
            warning(GartelorLink.logger, "GartelorLink.Bridge", "trackPromoClick ignored - unknown state '$state'")
            return
        }
        scope.launch { PromoClickTracker(promoState) }
    }

    // endregion
}
