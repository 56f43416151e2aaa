/*
 * Drives one SDK instance from construction to shutdown. The init block launches initialize, which
 * loads config. If that works it resolves the account status into statusFlow. If it fails the
 * instance switches to Disabled and stops polling and tracking. Public calls such as engage,
 * startLinking and the polling methods read statusFlow first: they either report SdkDisabled or
 * InvalidState, stay silent, or open an in-app WebView through screenManager or an external app or
 * browser. Fetched statuses are applied through applyStatus under syncMutex, and screen close and
 * result callbacks refresh status the same way.
 */
package app.linking

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import androidx.datastore.preferences.core.edit
import app.config.ConfigRepository
import app.errors.ErrorMapper
import app.network.DecodingException
import app.network.HttpStatusException
import app.gartelor.poll.NotificationPoller
import app.platform.PlatformBridge
import app.screen.ScreenManager
import app.status.StatusRepository
import app.tracking.EventSender
import app.tracking.RewardHubClosedEvent
import app.tracking.RewardHubOpenedEvent
import app.tracking.TrackingEvent
import app.tracking.linkBrowserOpenedParams
import app.tracking.linkCompletedParams
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.Config
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.PlacementType
import co.gartelor.link.api.Status
import co.gartelor.link.api.debug
import co.gartelor.link.api.error
import co.gartelor.link.api.info
import co.gartelor.link.api.verbose
import co.gartelor.link.core.manager.SdkLifecycleObserver
import configuration.DataStoreHolder
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Owns one SDK instance: it loads config, resolves the account status into statusFlow, opens
 * linking and reward hub screens, and reports the outcomes through tracking events and GartelorLink
 * callbacks. A Disabled status turns most public calls into silent no-ops.
 */
class LinkingController internal constructor(
    context: Context,
    internal val scope: CoroutineScope,
    internal val config: Config,
    internal val configLoader: ConfigRepository,
    internal val statusFetcher: StatusRepository,
    internal val notificationPoller: NotificationPoller,
    internal val eventTracker: EventSender,
    internal val dataStore: DataStoreHolder,
    internal val logger: GartelorLogger,
    internal val screenExtras: Map<String, Any>?,
) {
    /**
     * Written only by the browser branch of startLinking. It is true once an activity was started
     * for the linking URL and false when none could be. Volatile because it may be read from other
     * threads.
     */
    @Volatile
    internal var browserOpened = false

    /**
     * Filled by the callback that toStatus receives on each successful status fetch.
     */
    @Volatile
    private var statusDetail: String? = null

    /**
     * Bound to the context in init and released in shutdown; findForegroundActivity asks it for
     * the Activity a screen is shown over.
     */
    internal val activityTracker = PlatformBridge(logger)
    /**
     * A non-null activeType blocks opening another screen from this class. shutdown closes the
     * open screen through controller, or stores pendingResult while it is still opening.
     */
    internal val screenManager = ScreenManager(logger)
    /**
     * Stays NotInitialized until initialize applies a fetched status. Every public method gates on
     * its current value, and Blocked or Disabled stop resolveStatusOnce from fetching again.
     */
    internal val statusFlow = MutableStateFlow<Status>(Status.NotInitialized)
    /**
     * Used only with tryLock in resolveStatusOnce, so an overlapping call returns at once instead
     * of waiting for the running fetch.
     */
    private val statusMutex = Mutex()
    /**
     * True while initialize runs, including a failed config load; the finally block clears it on
     * any exit, exceptions included.
     */
    internal val syncing = AtomicBoolean(false)
    /**
     * Updated by toStatus during status fetches. It supplies linkingUrl and rewardHubUrl, and a
     * null value there turns an open into a failure or a no-op.
     */
    internal val linkingState = LinkingState(UnsupportedStatusWarner(this))

    /** linkedAt of a link completed while a screen was open, reported when the screen finishes. */
    @Volatile
    internal var pendingLinkedAt: String? = null

    /**
     * The handlers in order: return to the foreground (status refresh, or the check after the
     * system browser), background, stop, and an orientation change.
     */
    internal val lifecycleObserver = SdkLifecycleObserver(
        context,
        scope,
        ForegroundRefreshHandler(this, context),
        BackgroundRefreshHandler(this),
        StoppedHandler(this),
        ForegroundNotifyHandler(this),
        logger,
    )

    /**
     * Order of startup: initialize is launched first, the activity tracker is bound right away on
     * the calling thread, and MainThreadRegistration is launched second. When the two launched
     * blocks run relative to the bind depends on the scope's dispatcher.
     */
    init {
        scope.launch {
            initialize()
        }
        activityTracker.bind(context)
        scope.launch(block = MainThreadRegistration(this))
    }

    /**
     * Serializes status application and the post-dismissal notification fetch. withSyncLock locks
     * it with the current Job as owner, so a nested lock attempt from the same job throws
     * IllegalStateException instead of waiting on itself.
     */
    internal val syncMutex = Mutex()

    /**
     * Routes by status. Eligible starts linking with the REWARD_HUB placement, and Linked opens
     * the reward hub screen, which allows only Linked. Any other status, Disabled included, is
     * only logged at debug level and no error callback fires.
     */
    suspend fun engage(context: Context) {
        when (val value = statusFlow.value) {
            is Status.Eligible -> startLinking(context, PlacementType.REWARD_HUB)
            is Status.Linked -> openInAppScreen(
                context = context,
                type = InAppScreenType.REWARD_HUB,
                allowedStatuses = setOf(Status.Linked::class),
                url = linkingState.rewardHubUrl,
                openEvent = RewardHubOpenedEvent,
                closeEvent = RewardHubClosedEvent,
            )
            else -> logger.debug(
                TAG_WEBVIEW,
                "engage called but current status is ${value::class.simpleName} - no-op",
            )
        }
    }

    suspend fun startLinking(
        context: Context,
        placement: PlacementType,
    ) {
        // Disabled is checked first so that the host gets SdkDisabled rather than the InvalidState
        // the Eligible check below would give.
        if (statusFlow.value is Status.Disabled) {
            GartelorLink.invokeOnError(GartelorLinkError.SdkDisabled())
            return
        }

        val value = statusFlow.value
        if (value !is Status.Eligible) {
            val msg = "startLinking requires status Eligible, current status is ${value::class.simpleName}"
            logger.debug(TAG_LINKING, msg)
            GartelorLink.invokeOnError(GartelorLinkError.InvalidState("Operation not allowed: $msg"))
            return
        }

        // Fetched before the URL check. Exactly "webview" selects the in-app screen, and any other
        // value selects the external app or browser path.
        val strategy = configLoader.fetchStrategy()

        // A missing linking URL counts as a link failure, not an invalid state: it sends
        // link_failed with reason unknown and calls the link-failed callback.
        val baseUrl = linkingState.linkingUrl
        if (baseUrl == null) {
            logger.debug(TAG_LINKING, "startLinking called but no linking URL is available")
            eventTracker.send(
                eventName = EVENT_LINK_FAILED,
                params = buildJsonObject { put("reason", "unknown") },
            )
            GartelorLink.invokeOnLinkFailed(
                GartelorLinkError.LinkingError("Account linking failed: startLinking called but no linking URL is available"),
            )
            return
        }

        // Each attempt gets a fresh click id, which goes into the URL and the log line, so an open
        // can be matched to its log entry.
        val clickId = UUID.randomUUID()
        // Example: base p?a=1&click_id=old, placement value x and account id "a b" give
        // p?a=1&click_id=<new uuid>&sub2=x&account_id=a+b, because URLEncoder turns the space into
        // a plus.
        val url = buildLinkingUrl(
            baseUrl = baseUrl,
            clickId = clickId,
            sub2 = placement.value,
            accountId = config.accountId,
        )

        // In this branch the active-screen check and the Activity lookup come before link_started,
        // so a refused open sends no event. The browser branch sends link_started and
        // link_browser_opened before trying, so both go out even when nothing can open the URL.
        if (strategy == "webview") {
            if (screenManager.activeType != null) {
                logScreenAlreadyActive(InAppScreenType.LINKING)
                return
            }
            val activity = findForegroundActivity(context, InAppScreenType.LINKING) ?: return
            logger.info(TAG_LINKING, "Opening WebView (placement=$placement, clickId=$clickId)")
            eventTracker.send(
                eventName = EVENT_LINK_STARTED,
                params = buildJsonObject {
                    put("strategy", strategy)
                    put("placement", placement.value)
                },
            )
            // The cancel lambda reports a Cancelled dismissal, and the status lambda gives the
            // screen the live statusFlow value at each call rather than a snapshot.
            screenManager.open(
                activity,
                InAppScreenType.LINKING,
                url,
                screenExtras,
                ResultDispatcher(this),
                ResultErrorHandler(this),
                { notifyScreenCancelled(InAppScreenType.LINKING) },
                { statusFlow.value },
                StartLauncher(this),
                LinkingRequest(this),
            )
        } else {
            logger.info(TAG_LINKING, "Opening system browser (placement=$placement, clickId=$clickId)")
            eventTracker.send(
                eventName = EVENT_LINK_STARTED,
                params = buildJsonObject {
                    put("strategy", strategy)
                    put("placement", placement.value)
                },
            )
            eventTracker.send(
                eventName = EVENT_LINK_BROWSER_OPENED,
                params = linkBrowserOpenedParams,
            )
            // false means openLinkingUrlInBrowser has already sent link_failed and called the
            // link-failed callback.
            browserOpened = openLinkingUrlInBrowser(context, url)
        }
    }

    /**
     * Disabled returns silently, and any other non-Linked status reports InvalidState with the
     * current status name.
     */
    suspend fun startNotificationPolling() {
        if (statusFlow.value is Status.Disabled) return

        if (statusFlow.value !is Status.Linked) {
            GartelorLink.invokeOnError(
                GartelorLinkError.InvalidState(
                    "Operation not allowed: startNotificationPolling requires status Linked, " +
                        "current status is ${statusFlow.value::class.simpleName}",
                ),
            )
            return
        }
        // The flag is written before polling starts, so the stored value is set even if
        // startPolling then fails.
        dataStore.dataStore.edit { prefs ->
            prefs[NotificationPoller.KEY_POLLING_ENABLED] = true
        }
        notificationPoller.startPolling()
    }

    suspend fun stopNotificationPolling() {
        // Unlike start, there is no Linked check: every status but Disabled clears the flag and
        // stops polling.
        if (statusFlow.value is Status.Disabled) return

        dataStore.dataStore.edit { prefs ->
            prefs[NotificationPoller.KEY_POLLING_ENABLED] = false
        }
        notificationPoller.stopPolling()
    }

    suspend fun shutdown() {
        logger.info(TAG_LIFECYCLE, "Shutting down SDK instance")

        // Without a controller the screen is still opening, so the result is kept for it.
        val controller = screenManager.controller
        if (controller != null) {
            controller.close(InAppScreenResult.Cancelled)
        } else if (screenManager.activeType != null) {
            screenManager.pendingResult = InAppScreenResult.Cancelled
        }
        // Teardown order: the tracker and poller stop, queued events are flushed with reason
        // "timer" before the event sender stops, and the lifecycle observer is released on the
        // main thread. scope is cancelled last, because cancelling it earlier would cancel this
        // coroutine too if it runs in scope.
        activityTracker.release()
        notificationPoller.stopPolling()
        eventTracker.logger.verbose(TAG_TRACKING, "Flush requested")
        eventTracker.flush("timer")
        eventTracker.stop()

        withContext(Dispatchers.Main) {
            lifecycleObserver.release()
        }

        scope.cancel()
    }

    private suspend fun initialize() {
        // Runs once, from init. The poller learns the account before config loads. A config
        // failure goes to onConfigFetchFailed and returns before status and session_start, so a
        // disabled instance sends no session_start.
        syncing.set(true)
        try {
            notificationPoller.onAccountChanged(config.accountId)
            val error = configLoader.load().exceptionOrNull()
            if (error != null) {
                onConfigFetchFailed(error)
                return
            }
            logger.info(TAG_LIFECYCLE, "Config loaded successfully")
            resolveStatusOnce()
            sendSessionStart()
        } finally {
            syncing.set(false)
        }
    }

    private suspend fun sendSessionStart() {
        // Only ORIENTATION_LANDSCAPE maps to landscape; portrait, square and undefined
        // configurations all send portrait.
        val ctx = lifecycleObserver.context
        val orientation = if (ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "landscape"
        } else {
            "portrait"
        }
        eventTracker.send(
            eventName = EVENT_SESSION_START,
            params = buildJsonObject { put("orientation", orientation) },
        )
    }

    private suspend fun applyStatus(status: Status, notifyLinked: Boolean) {
        // The handler runs under syncMutex and returns whether this change completed a link.
        // link_completed is sent after the lock is released, so the send does not hold up other
        // status updates.
        val linkCompleted = withSyncLock(StatusChangeHandler(this, status, notifyLinked))
        if (!linkCompleted) return

        eventTracker.send(eventName = EVENT_LINK_COMPLETED, params = linkCompletedParams)
    }

    internal suspend fun resolveStatusOnce() {
        // tryLock collapses concurrent calls: while a resolve is running, a second call returns
        // without fetching. Once the status is Blocked or Disabled, this method never fetches
        // again.
        if (!statusMutex.tryLock()) return
        try {
            val value = statusFlow.value
            if (value is Status.Blocked || value is Status.Disabled) return
            syncStatusLogged("Status resolved", "State fetch failed")
        } finally {
            statusMutex.unlock()
        }
    }

    private fun errorCategory(error: Throwable): String {
        // One GartelorLinkError wrapper is unwrapped. Checks run in order and the first match wins.
        // For example, an HttpStatusException with 429 gives "rate_limited" and one with 500 gives
        // "server".
        val cause = (error as? GartelorLinkError)?.cause ?: error
        return when (cause) {
            is DecodingException -> "decoding"
            is HttpStatusException ->
                when (cause.statusCode) {
                    HTTP_FORBIDDEN -> "forbidden"
                    HTTP_RATE_LIMITED -> "rate_limited"
                    else -> "server"
                }
            is IOException -> "network"
            is GartelorLinkError.NetworkError -> "network"
            else -> "server"
        }
    }

    /**
     * Used by resolveStatusOnce. Success applies the status with notifyLinked false, whereas the
     * WebView, screen-close and post-linking paths pass true. A failure is mapped by ErrorMapper
     * and sent to the error callback.
     */
    private suspend fun syncStatusLogged(successMessage: String, failurePrefix: String) {
        val result = statusFetcher.fetch()
        result.onSuccess { response ->
            val status = response.toStatus(linkingState) { detail -> statusDetail = detail }
            applyStatus(status, notifyLinked = false)
            logger.info(TAG_LINKING, "$successMessage: $status")
        }
        result.onFailure { error ->
            logger.error(TAG_LINKING, "$failurePrefix: $error")
            GartelorLink.invokeOnError(ErrorMapper.map(error))
        }
    }

    private suspend fun onConfigFetchFailed(error: Throwable) {
        // The early return stops a repeated failure from running the disable steps twice.
        // link_sdk_disabled is queued while the event sender still runs; then status becomes
        // Disabled, polling and tracking stop, and the host gets SdkDisabled.
        if (statusFlow.value is Status.Disabled) return
        reportConfigFailure(error)
        logger.error(TAG_LIFECYCLE, "Config fetch failed - killswitch activated: $error")

        applyStatus(Status.Disabled, notifyLinked = false)
        notificationPoller.stopPolling()
        eventTracker.stop()
        GartelorLink.invokeOnError(GartelorLinkError.SdkDisabled())
    }

    private suspend fun reportConfigFailure(e: Throwable) {
        // A failed send must not abort the disable path, so cancellation is rethrown to keep
        // cancelling the coroutine, and any other exception is only logged.
        try {
            eventTracker.send(
                eventName = EVENT_LINK_SDK_DISABLED,
                params = buildJsonObject {
                    put("reason", "config_fetch_failed")
                    put("error", errorCategory(e))
                },
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (ex: Exception) {
            logger.error(TAG_LIFECYCLE, "Failed to enqueue $EVENT_LINK_SDK_DISABLED: $ex")
        }
    }

    internal suspend fun sendSessionChange(state: String, orientation: String) {
        // The state and orientation strings are sent unchanged as session_change.
        eventTracker.send(
            eventName = EVENT_SESSION_CHANGE,
            params = buildJsonObject {
                put("state", state)
                put("orientation", orientation)
            },
        )
    }

    // Existing click_id, account_id and (when given) sub2 parameters are replaced by fresh ones.
    private fun buildLinkingUrl(baseUrl: String, clickId: UUID, sub2: String?, accountId: String?): String {
        // sub2 is reserved only when a new value is given, so openInAppScreen, which passes null,
        // keeps any sub2 already in the base URL.
        val reservedKeys = buildSet {
            add("click_id")
            add("account_id")
            if (sub2 != null) add("sub2")
        }

        // Splits at the first question mark; a URL without one has an empty query. The result
        // always contains a question mark, since click_id is always added.
        val queryStart = baseUrl.indexOf('?')
        val path = if (queryStart >= 0) baseUrl.substring(0, queryStart) else baseUrl
        val existingQuery = if (queryStart >= 0) baseUrl.substring(queryStart + 1) else ""

        // Pairs match on the text before the first equals sign, so a bare click_id with no value
        // is also dropped. Kept pairs keep their order and encoding. Example:
        // a=1&click_id=old&sub2=y with sub2 null keeps a=1 and sub2=y.
        val kept = if (existingQuery.isNotEmpty()) {
            existingQuery
                .split("&")
                .filter { pair ->
                    val key = pair.substringBefore('=')
                    key !in reservedKeys
                }
        } else {
            emptyList()
        }

        // Only account_id and sub2 are form-encoded; a UUID string is letters, digits and hyphens.
        // A null account id leaves account_id out entirely, after any old one was removed.
        val encodedAccountId = accountId?.let { URLEncoder.encode(it, "UTF-8") }
        val params = buildList {
            addAll(kept)
            add("click_id=$clickId")
            if (sub2 != null) {
                add("sub2=${URLEncoder.encode(sub2, "UTF-8")}")
            }
            if (encodedAccountId != null) {
                add("account_id=$encodedAccountId")
            }
        }
        return "$path?${params.joinToString("&")}"
    }

    /**
     * Called while a WebView session is open. A failed fetch is only logged and no error callback
     * fires, unlike the other fetch paths.
     */
    internal suspend fun syncStatusWithWebView() {
        val result = statusFetcher.fetch()
        result.onSuccess { response ->
            applyStatus(response.toStatus(linkingState) { detail -> statusDetail = detail }, notifyLinked = true)
            logger.info(TAG_WEBVIEW, "Status synced during WebView session")
        }
        result.onFailure { error ->
            logger.error(TAG_WEBVIEW, "Status sync during WebView session failed: $error")
        }
    }

    /**
     * Passed as the first handler for screens opened by openInAppScreen. It refreshes status with
     * notifyLinked true, and a failed fetch is both logged and sent to the error callback.
     */
    private suspend fun onScreenClosed(type: InAppScreenType) {
        val result = statusFetcher.fetch()
        result.onSuccess { response ->
            val status = response.toStatus(linkingState) { detail -> statusDetail = detail }
            applyStatus(status, notifyLinked = true)
            logger.info(TAG_WEBVIEW, "$type closed, status refreshed: $status")
        }
        result.onFailure { error ->
            logger.error(TAG_WEBVIEW, "$type closed, status refresh failed: $error")
            GartelorLink.invokeOnError(ErrorMapper.map(error))
        }
    }

    internal suspend fun reportScreenResult(result: InAppScreenResult) {
        // Already Linked means the link went through, so no cancel or failure is reported whatever
        // the screen returned. Completed and unknown results send nothing here.
        if (statusFlow.value is Status.Linked) return
        when (result) {
            is InAppScreenResult.Completed -> Unit
            is InAppScreenResult.Cancelled -> {
                eventTracker.send(
                    eventName = EVENT_LINK_FAILED,
                    params = buildJsonObject {
                        put("reason", "user_cancelled")
                    },
                )
                GartelorLink.invokeOnLinkCancelled()
            }
            is InAppScreenResult.Failed -> {
                eventTracker.send(
                    eventName = EVENT_LINK_FAILED,
                    params = buildJsonObject {
                        put("reason", "load_failed")
                    },
                )
                GartelorLink.invokeOnLinkFailed(
                    GartelorLinkError.LinkingError("Account linking failed: ${result.reason}"),
                )
            }
            else -> Unit
        }
    }

    suspend fun fetchNotifications() {
        // Same gate as startNotificationPolling, but the InvalidState message leaves out the
        // current status. The stored polling flag is left unchanged, and the poller is restarted.
        if (statusFlow.value is Status.Disabled) return

        if (statusFlow.value !is Status.Linked) {
            GartelorLink.invokeOnError(
                GartelorLinkError.InvalidState("Operation not allowed: fetchNotifications requires status Linked"),
            )
            return
        }
        notificationPoller.restartPolling()
    }

    /**
     * A fetch error is returned as a failure without calling the error callback, so reporting is
     * left to the caller. getOrThrow cannot throw, since the failure case has already returned.
     */
    internal suspend fun fetchPostLinkingStatus(): Result<Unit> {
        val result = statusFetcher.fetch()
        val error = result.exceptionOrNull()
        if (error != null) {
            logger.error(TAG_LINKING, "Post-linking status fetch failed: $error")
            return Result.failure(error)
        }
        val status = result.getOrThrow().toStatus(linkingState) { detail -> statusDetail = detail }
        applyStatus(status, notifyLinked = true)
        logger.info(TAG_LINKING, "Post-linking status: $status")
        return Result.success(Unit)
    }

    internal suspend fun openInAppScreen(
        context: Context,
        type: InAppScreenType,
        allowedStatuses: Set<KClass<out Status>>,
        url: String?,
        openEvent: TrackingEvent,
        closeEvent: TrackingEvent,
    ) {
        // The checks run in order, and each one is a logged no-op: Disabled, a status class not in
        // allowedStatuses, a null URL, and an already active screen. A missing Activity also
        // reports InvalidState.
        if (statusFlow.value is Status.Disabled) {
            logger.debug(TAG_WEBVIEW, "$type requested but SDK is disabled - no-op")
            return
        }

        val value = statusFlow.value
        // Matches the exact runtime class, so a subclass of an allowed status is not accepted.
        if (value::class !in allowedStatuses) {
            logger.debug(
                TAG_WEBVIEW,
                "$type requires status in [${allowedStatuses.joinToString { it.simpleName.orEmpty() }}], " +
                    "current status is ${value::class.simpleName} - no-op",
            )
            return
        }

        if (url == null) {
            logger.debug(TAG_WEBVIEW, "$type requested but no URL is currently available - no-op")
            return
        }

        if (screenManager.activeType != null) {
            logScreenAlreadyActive(type)
            return
        }

        val activity = findForegroundActivity(context, type) ?: return

        // sub2 is passed as null, so an existing sub2 in the URL stays, while click_id and
        // account_id are replaced as for linking.
        val clickId = UUID.randomUUID()
        val screenUrl = buildLinkingUrl(
            baseUrl = url,
            clickId = clickId,
            sub2 = null,
            accountId = config.accountId,
        )
        // The open event is sent before the screen opens, and the finally block below makes sure a
        // close event follows even if open throws or the coroutine is cancelled.
        eventTracker.send(eventName = openEvent.name, params = openEvent.params())
        logger.info(TAG_WEBVIEW, "Opening $type WebView")

        // Set once the result callback has sent the close event, so it is not sent twice.
        var closeEventSent = false
        try {
            screenManager.open(
                activity,
                type,
                screenUrl,
                screenExtras,
                { onScreenClosed(type) },
                { result ->
                    closeEventSent = true
                    eventTracker.send(eventName = closeEvent.name, params = closeEvent.params())
                    logScreenOutcome(type, result)
                    notifyScreenDismissed(type, result)
                },
                { notifyScreenCancelled(type) },
                { statusFlow.value },
                StartLauncher(this),
                LinkingTypeRequest(this, type),
            )
        } finally {
            if (!closeEventSent) {
                // NonCancellable lets the close event be sent even when this finally block runs
                // because of cancellation.
                withContext(NonCancellable) {
                    eventTracker.send(eventName = closeEvent.name, params = closeEvent.params())
                }
            }
        }
    }

    private suspend fun notifyScreenDismissed(type: InAppScreenType, result: InAppScreenResult?) {
        // The dismissal is reported first. fetchNotifications then runs under syncMutex, so it
        // waits for any status update in progress, and it restarts polling only if the status is
        // Linked.
        GartelorLink.invokeOnScreenDismissed(type, result ?: InAppScreenResult.Cancelled)
        withSyncLock { fetchNotifications() }
    }

    /** Reports a screen's dismissal; a missing result is reported as Cancelled. */
    internal suspend fun dismissScreen(type: InAppScreenType, result: InAppScreenResult?): Result<Unit> =
        GartelorLink.invokeOnScreenDismissed(type, result ?: InAppScreenResult.Cancelled)

    /** Reports a link completed while the [type] screen was open, now that the screen is done. */
    internal suspend fun finishScreen(type: InAppScreenType): Result<Unit> {
        val linkedAt = pendingLinkedAt ?: return Result.success(Unit)
        pendingLinkedAt = null
        logger.debug(TAG_LINKING, "$type screen finished - reporting link completion")
        return GartelorLink.invokeOnLinkCompleted(linkedAt)
    }

    private suspend fun notifyScreenCancelled(type: InAppScreenType): Result<Unit> =
        withContext(NonCancellable) {
            GartelorLink.invokeOnScreenDismissed(type, InAppScreenResult.Cancelled)
        }

    // The current job is the lock owner.
    private suspend fun <T> withSyncLock(block: suspend () -> T): T =
        syncMutex.withLock(coroutineContext[Job]) {
            block()
        }

    private suspend fun openLinkingUrlInBrowser(
        context: Context,
        url: String,
    ): Boolean {
        val uri = Uri.parse(url)
        // On Android 11+ the first attempt only opens a non-browser app that handles the link.
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the given context is not an
            // Activity.
            var flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                flags = flags or Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
            }
            setFlags(flags)
        }

        // ActivityNotFoundException here is an expected outcome, logged at info level, after which
        // the plain intent is tried. Below Android 11 the first intent carries no extra flag, so
        // it works wherever the fallback would.
        try {
            context.startActivity(intent)
            return true
        } catch (_: ActivityNotFoundException) {
            logger.info(TAG_LINKING, "Freecash app not found, falling back to system browser")
        }

        try {
            val fallback = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(fallback)
            return true
        } catch (_: ActivityNotFoundException) {
            logger.error(TAG_LINKING, "No browser available to handle linking URL")
            eventTracker.send(
                eventName = EVENT_LINK_FAILED,
                params = buildJsonObject { put("reason", "browser_open_failed") },
            )
            GartelorLink.invokeOnLinkFailed(
                GartelorLinkError.LinkingError("Account linking failed: No app available to open the linking URL"),
            )
            return false
        }
    }

    /**
     * On null it has already logged the problem and reported InvalidState, so callers only return.
     */
    private suspend fun findForegroundActivity(context: Context, type: InAppScreenType): Activity? {
        val activity = activityTracker.foreground(context)
        if (activity == null) {
            val msg =
                "$type needs a foreground Activity: pass the host Activity as the context (Unity: UnityPlayer.currentActivity)"
            logger.error(TAG_WEBVIEW, msg)
            GartelorLink.invokeOnError(GartelorLinkError.InvalidState("Operation not allowed: $msg"))
        }
        return activity
    }

    /**
     * The caller chooses when to log. Completed and Cancelled log at info level, Failed logs at
     * error level, and unknown results are ignored.
     */
    internal fun logScreenResult(result: InAppScreenResult) {
        when (result) {
            is InAppScreenResult.Completed -> {
                logger.info(TAG_LINKING, "WebView closed by web client, verifying status...")
            }
            is InAppScreenResult.Cancelled -> {
                logger.info(TAG_LINKING, "Linking cancelled by user, verifying status...")
            }
            is InAppScreenResult.Failed -> logger.error(TAG_LINKING, "Linking failed: ${result.reason}")
            else -> Unit
        }
    }

    /**
     * Called from the result callback in openInAppScreen, after the close event is sent. Failed is
     * the only error-level case.
     */
    private fun logScreenOutcome(type: InAppScreenType, result: InAppScreenResult) {
        when (result) {
            is InAppScreenResult.Completed -> {
                logger.info(TAG_WEBVIEW, "$type screen closed by web client, refreshing status...")
            }
            is InAppScreenResult.Cancelled -> {
                logger.info(TAG_WEBVIEW, "$type screen cancelled by user, refreshing status...")
            }
            is InAppScreenResult.Failed -> {
                logger.error(TAG_WEBVIEW, "$type screen failed: ${result.reason}")
            }
            else -> Unit
        }
    }

    /**
     * Logged at debug level only; no callback tells the host that the screen was refused.
     */
    private fun logScreenAlreadyActive(type: InAppScreenType) {
        logger.debug(
            TAG_WEBVIEW,
            "$type requested while another in-app screen is already active - not shown",
        )
    }

    companion object {
        private const val TAG_LINKING = "GartelorLink.Linking"
        private const val TAG_LIFECYCLE = "GartelorLink.Lifecycle"
        private const val TAG_WEBVIEW = "GartelorLink.WebView"
        private const val TAG_TRACKING = "GartelorLink.Tracking"

        /**
         * Event names passed to eventTracker.send; link_failed carries a reason such as unknown,
         * user_cancelled, load_failed or browser_open_failed.
         */
        private const val EVENT_LINK_STARTED = "link_started"
        private const val EVENT_LINK_FAILED = "link_failed"
        private const val EVENT_LINK_BROWSER_OPENED = "link_browser_opened"
        private const val EVENT_LINK_COMPLETED = "link_completed"
        private const val EVENT_LINK_SDK_DISABLED = "link_sdk_disabled"
        private const val EVENT_SESSION_START = "session_start"
        private const val EVENT_SESSION_CHANGE = "session_change"

        /**
         * Only these two HTTP codes get their own category in errorCategory; every other status
         * code counts as server.
         */
        private const val HTTP_FORBIDDEN = 403
        private const val HTTP_RATE_LIMITED = 429
    }
}
