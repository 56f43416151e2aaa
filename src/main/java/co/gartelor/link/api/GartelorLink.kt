package co.gartelor.link.api

import android.content.Context
import android.os.Build

import androidx.datastore.preferences.preferencesDataStoreFile

import app.linking.JsonListBuilder
import app.linking.LinkingController
import app.tracking.OfferClosedEvent
import app.tracking.OfferOpenedEvent
import app.tracking.RewardHubClosedEvent
import app.tracking.RewardHubOpenedEvent

import bridge.ErrorForwarder
import bridge.LifecycleErrorLogger
import bridge.LinkCancelledForwarder
import bridge.LinkCancelledLogger
import bridge.LinkCompletedCallback
import bridge.LinkCompletedLogger
import bridge.LinkFailedCallback
import bridge.LinkingFailedLogger
import bridge.NotificationsCallback
import bridge.NotificationsReceivedLogger
import bridge.OnScreenPresentedCallback
import bridge.ScreenDismissedCallback
import bridge.ScreenDismissedLogger
import bridge.ScreenPresentedLogger
import bridge.StatusChangedCallback
import bridge.StatusChangedLogger

import core.EventsProvider

import storage.DataStoreProvider

import kotlin.jvm.Volatile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * SDK lifecycle. Use [init] to configure the SDK; then use actions such as
 * [engage], [startLinking], and [fetchNotifications].
 * Initialization runs in a separate coroutine on [initScope], so calling [init] does not block the caller.
 */
object GartelorLink {

    /**
     * Replaceable so tests can swap the scope. The SupervisorJob keeps one failed init coroutine
     * from cancelling the scope, so a later init call can still launch.
     */
    internal var initScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val initMutex = Mutex()

    /**
     * Volatile because init writes this from a Dispatchers.Default thread while public actions
     * read it from the host's threads.
     */
    @Volatile
    internal var sdk: LinkingController? = null

    @Volatile
    private var dataStoreProvider: DataStoreProvider? = null

    @Volatile
    private var eventsProvider: EventsProvider? = null

    /**
     * Minimum Android SDK version supported by GartelorLink (API 25).
     */
    const val MIN_SUPPORTED_SDK_INT: Int = 25

    /** Detected Android SDK level; override in tests. */
    internal var currentSdkInt: Int = Build.VERSION.SDK_INT

    /** Diagnostics sink for lifecycle and warnings. Default: [GartelorLogger.noOp]. */
    @Volatile
    var logger: GartelorLogger = GartelorLogger.noOp

    /** Called when [Status] changes. Default: log via [logger]. */
    @Volatile
    var onStatusChanged: (Status) -> Unit = StatusChangedLogger

    /**
     * Called when the link completes.
     * Default: log via [logger].
     */
    @Volatile
    var onLinkCompleted: (String) -> Unit = LinkCompletedLogger

    /** Called when the user cancels linking. Default: log via [logger]. */
    @Volatile
    var onLinkCancelled: () -> Unit = LinkCancelledLogger

    /** Called when linking fails. Default: log via [logger]. */
    @Volatile
    var onLinkFailed: (GartelorLinkError) -> Unit = LinkingFailedLogger

    /** Called with received notifications. Default: log via [logger]. */
    @Volatile
    var onNotifications: (List<LinkNotification>) -> Unit = NotificationsReceivedLogger

    /** Called for lifecycle errors. Default: log via [logger]. */
    @Volatile
    var onError: (GartelorLinkError) -> Unit = LifecycleErrorLogger

    /**
     * Called when an SDK screen is shown. Default: log via [logger].
     */
    @Volatile
    var onScreenPresented: (InAppScreenType) -> Unit = ScreenPresentedLogger

    /**
     * Called when an SDK screen is dismissed.
     */
    @Volatile
    var onScreenDismissed: (InAppScreenType, InAppScreenResult) -> Unit = ScreenDismissedLogger

    /**
     * Returns the initialized controller, or warns and reports an error via [onError] when
     * [init] has not completed yet.
     */
    private fun requireSdk(): LinkingController? {
        // Reads the volatile field once, so the null check and the returned value agree even if
        // init assigns the field concurrently.
        val sdk = sdk
        if (sdk == null) {
            logger.warning("GartelorLink.Lifecycle", "SDK API called before init()")
            // Invoked directly on the caller's thread, unlike the invoke* helpers, which switch to
            // the main dispatcher.
            onError(GartelorLinkError.InvalidState("Operation not allowed: GartelorLink not initialized"))
        }
        return sdk
    }

    internal fun getOrCreateDataStoreProvider(context: Context): DataStoreProvider =
        dataStoreProvider
            ?: DataStoreProvider(context.preferencesDataStoreFile("link_sdk_preferences"))
                .also { dataStoreProvider = it }

    internal fun getOrCreateEventsProvider(context: Context): EventsProvider =
        eventsProvider
            ?: EventsProvider(context.dataDir.resolve("datastore/tracking_events.json"))
                .also { eventsProvider = it }

    /**
     * Starts a linking session and presents the consent UI.
     *
     * Requires a prior successful [init] call. If not initialized, reports an error via [onError]
     * and returns immediately.
     *
     * @param context Host [Context]
     * @param placement UI placement; defaults to [PlacementType.POPUP]
     */
    suspend fun startLinking(context: Context, placement: PlacementType = PlacementType.POPUP) {
        // A missing controller only reports through onError; this function never throws for it.
        requireSdk()?.startLinking(context, placement)
    }

    /**
     * Starts periodic notification polling.
     *
     * Requires a prior successful [init] call. If not initialized, reports an error via [onError]
     * and returns immediately.
     */
    suspend fun startNotificationPolling() {
        requireSdk()?.startNotificationPolling()
    }

    /**
     * Stops notification polling.
     *
     * Requires a prior successful [init] call. If not initialized, reports an error via [onError]
     * and returns immediately.
     */
    suspend fun stopNotificationPolling() {
        requireSdk()?.let { sdk ->
            sdk.stopNotificationPolling()
        }
    }

    /**
     * Engages the app with the current account.
     *
     * Requires a prior successful [init] call. If not initialized, reports an error via [onError]
     * and returns immediately.
     *
     * @param context Host [Context]
     */
    suspend fun engage(context: Context) {
        requireSdk()?.engage(context)
    }

    /**
     * Fetches notifications into [onNotifications].
     *
     * Requires a prior successful [init] call. If not initialized, reports an error via [onError]
     * and returns immediately.
     */
    suspend fun fetchNotifications() {
        requireSdk()?.fetchNotifications()
    }

    /**
     * Tracks reward hub, popup and notification events. Skipped while the status is [Status.Disabled].
     *
     * Requires a prior successful [init] call. If not initialized, reports an error via [onError]
     * and returns immediately.
     *
     * @param event Event descriptor and its parameters
     * @see TrackingEventType
     */
    @InternalSdkApi
    suspend fun trackEvent(event: TrackingEventType) {
        val sdk = requireSdk() ?: return
        // Status is read once, when the call starts. A status change after this check does not
        // stop the event from being tracked.
        if (sdk.statusFlow.value is Status.Disabled) return

        val params = buildJsonObject {
            when (event) {
                is TrackingEventType.PromoLoad -> put("state", event.state)
                is TrackingEventType.PromoClick -> put("state", event.state.value)
                is TrackingEventType.NotificationsReceive -> putJsonArray(
                    "notification_ids",
                    JsonListBuilder(event.notificationIds)
                )

                is TrackingEventType.NotificationsShow -> putJsonArray(
                    "notification_ids",
                    JsonListBuilder(event.notificationIds)
                )

                is TrackingEventType.NotificationClick -> put(
                    key = "notification_id",
                    event.notificationId
                )

                // These events carry no parameters, so the tracker receives an empty JSON object.
                TrackingEventType.PopupShow, TrackingEventType.PopupDismiss, TrackingEventType.PopupCtaClick -> {}
            }
        }
        // The event type string is the event name, and the built object is its payload.
        sdk.eventTracker.send(event.type, params)
    }

    /**
     * Presents Gartelor's hosted offer flow when the user is linked.
     *
     * If not initialized, GartelorLink reports that error through [onError] and returns immediately.
     *
     * @param context Host [Context]
     */
    suspend fun showOffer(context: Context) {
        // The screen opens only when the current status is Linked and the API gave an offer URL.
        requireSdk()?.let { sdk ->
            sdk.openInAppScreen(
                context = context,
                type = InAppScreenType.OFFER,
                allowedStatuses = setOf(Status.Linked::class),
                url = sdk.linkingState.offerUrl,
                openEvent = OfferOpenedEvent,
                closeEvent = OfferClosedEvent
            )
        }
    }

    /**
     * Presents Gartelor's hosted reward hub when the user is linked.
     *
     * If not initialized, GartelorLink reports that error through [onError] and returns immediately.
     *
     * @param context Host [Context]
     */
    suspend fun showRewardHub(context: Context) {
        // Same gating as showOffer, with the reward hub URL.
        requireSdk()?.let { sdk ->
            sdk.openInAppScreen(
                context = context,
                type = InAppScreenType.REWARD_HUB,
                allowedStatuses = setOf(Status.Linked::class),
                url = sdk.linkingState.rewardHubUrl,
                openEvent = RewardHubOpenedEvent,
                closeEvent = RewardHubClosedEvent
            )
        }
    }

    /**
     * Configures state and callbacks and triggers background initialization.
     *
     * The init body runs on [initScope] ([Dispatchers.Default]), so work queued before [init]
     * finishes may run first.
     *
     * @param context [Context] used for initialization and DataStore
     * @param config Account settings
     * @param logger Diagnostics sink ([GartelorLogger.noOp] by default)
     */
    fun init(
        context: Context,
        config: Config,
        logger: GartelorLogger = GartelorLogger.noOp
    ) {
        // Returns right away. Every public action that runs before this coroutine sets the
        // controller takes the not-initialized path in requireSdk. Each call launches its own
        // coroutine on the shared scope. The logger argument goes to the init action and is not
        // assigned to the logger property here.
        initScope.launch(block = InitializeAction(logger, config, context))
    }

    /** Account id of the current configuration. Null before [init]. */
    internal val currentAccountId: String?
        get() = sdk?.config?.accountId

    /** Runs [block] on the main dispatcher and captures its outcome. */
    private suspend fun dispatch(block: () -> Unit): Result<Unit> =
        withContext(Dispatchers.Main) { runCatching { block() } }

    /**
     * Every invoke* helper runs the host callback on Dispatchers.Main. An exception thrown by the
     * callback is returned as a failed Result instead of propagating into the SDK coroutine.
     * Callers need a main looper, or the withContext call itself fails.
     */
    internal suspend fun invokeOnError(error: GartelorLinkError): Result<Unit> =
        dispatch(ErrorForwarder(error))

    internal suspend fun invokeOnLinkCancelled(): Result<Unit> =
        dispatch(LinkCancelledForwarder)

    internal suspend fun invokeOnLinkCompleted(linkedAt: String): Result<Unit> =
        dispatch(LinkCompletedCallback(linkedAt))

    internal suspend fun invokeOnLinkFailed(error: GartelorLinkError): Result<Unit> =
        dispatch(LinkFailedCallback(error))

    internal suspend fun invokeOnNotifications(notifications: List<LinkNotification>): Result<Unit> =
        dispatch(NotificationsCallback(notifications))

    internal suspend fun invokeOnScreenDismissed(
        screen: InAppScreenType,
        result: InAppScreenResult
    ): Result<Unit> =
        dispatch(ScreenDismissedCallback(screen, result))

    internal suspend fun invokeOnScreenPresented(screen: InAppScreenType): Result<Unit> =
        dispatch(OnScreenPresentedCallback(screen))

    internal suspend fun invokeOnStatusChanged(status: Status): Result<Unit> =
        dispatch(StatusChangedCallback(status))
}
