/*
 * Polls a notification list endpoint in a coroutine loop, hands new notifications to GartelorLink
 * and sends a tracking event with their ids. On the first poll, a cursor and eTag are read once
 * from DataStore. The cursor moves forward and is saved after each successful fetch, so the next
 * request asks only for later items. A mutex guards start, stop and restart so that pollJob holds
 * at most one loop. Each failure in a row lengthens the wait before the next poll, up to a cap.
 * onAccountChanged clears the stored cursor and eTag when the saved account id differs from the
 * new one.
 */
package app.gartelor.poll

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import app.errors.ErrorMapper
import app.gartelor.events.NotificationIdsPayload
import app.gartelor.prefs.PreferenceKeys
import app.gartelor.prefs.PreferencesHelper
import app.gartelor.prefs.PreferencesStore
import app.network.NotificationApi
import app.tracking.EventSender
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.LinkNotification
import co.gartelor.link.api.debug
import co.gartelor.link.api.info
import co.gartelor.link.api.verbose
import co.gartelor.link.api.warning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.min

internal class NotificationPoller(
    private val scope: CoroutineScope,
    private val accountId: String?,
    private val api: NotificationApi,
    private val preferencesStore: PreferencesStore,
    private val pollIntervalSeconds: Int,
    private val eventTracker: EventSender,
    private val logger: GartelorLogger,
) {
    /**
     * With parallelism limited to 1, loop iterations never run in parallel with each other. So the
     * plain var fields below are touched by one poll at a time.
     */
    private val dispatcher = Dispatchers.Default.limitedParallelism(1)
    private val mutex = Mutex()
    private var pollJob: Job? = null
    private var cursor: String? = null
    private var eTag: String? = null
    /**
     * This flag makes restoreCursor read DataStore only once per instance. Later polls use the
     * in-memory cursor and eTag.
     */
    private var cursorRestored = false
    /**
     * Counts failed polls in a row. It is reset on any success, including a null response, and
     * when polling starts.
     */
    private var failureCount = 0

    // MARK: - Lifecycle

    suspend fun startPolling() {
        mutex.withLock {
            if (pollJob?.isActive == true) {
                logger.debug(TAG, "Polling already active, skipping start")
                return
            }

            failureCount = 0

            logger.info(TAG, "Polling started (interval=${pollIntervalSeconds}s)")
            pollJob = scope.launch(dispatcher) {
                while (isActive) {
                    poll()
                    // Backoff example: with an interval of 10 and 3 failures, the wait is 10 × 8 =
                    // 80 s. With 7 failures the shift stops at 5, so 10 × 32 = 320, which is then
                    // capped to 300.
                    val delaySeconds =
                        if (failureCount == 0) {
                            pollIntervalSeconds
                        } else {
                            min(
                                pollIntervalSeconds * (1 shl min(failureCount, 5)),
                                MAX_BACKOFF_INTERVAL,
                            )
                        }
                    delay(delaySeconds * 1000L)
                }
            }
        }
    }

    suspend fun stopPolling() {
        mutex.withLock {
            logger.info(TAG, "Polling stopped")
            // The job is cancelled but not joined, so a poll already in flight may still finish
            // after this returns.
            pollJob?.cancel()
            pollJob = null
        }
    }

    suspend fun onAccountChanged(accountId: String?) {
        // An empty stored string becomes null, so a null accountId matches an empty stored value
        // and nothing is cleared.
        val storedAccountId = PreferencesHelper.get(preferencesStore.dataStore.data.first(), PreferenceKeys.lastAccountId).takeIf { it.isNotEmpty() }
        if (storedAccountId == accountId) return

        logger.debug(
            TAG,
            "Account changed ($storedAccountId → $accountId), clearing notification cursor and eTag",
        )

        preferencesStore.dataStore.edit { prefs ->
            PreferencesHelper.set(prefs, PreferenceKeys.cursor, "")
            PreferencesHelper.set(prefs, PreferenceKeys.lastAccountId, accountId.orEmpty())
            PreferencesHelper.set(prefs, PreferenceKeys.eTag, "")
        }
    }

    suspend fun restartPolling() {
        // The job is cancelled and joined under the lock, but the fetch below runs outside it so the
        // mutex is not held during its network I/O.
        val wasActive =
            mutex.withLock {
                val active = pollJob?.isActive == true
                if (active) {
                    // Joined, so a poll of the old loop has ended before the fetch below starts.
                    pollJob?.cancelAndJoin()
                    pollJob = null
                }
                active
            }
        // This manual fetch runs whether or not the loop was active. The timer is restarted only
        // if a loop was running before.
        poll()
        if (!wasActive) return

        mutex.withLock {
            logger.info(TAG, "Polling timer restarted after manual fetch")
            pollJob =
                scope.launch(dispatcher) {
                    while (isActive) {
                        poll()
                        // The same backoff as the loop started by startPolling.
                        val delaySeconds =
                            if (failureCount == 0) {
                                pollIntervalSeconds
                            } else {
                                min(pollIntervalSeconds * (1 shl min(failureCount, 5)), MAX_BACKOFF_INTERVAL)
                            }
                        delay(delaySeconds * 1000L)
                    }
                }
        }
    }

    // MARK: - Private

    private suspend fun fetchNotifications(
        afterCursor: String?,
        limit: Int?,
    ) = ErrorMapper.catching {
        val params =
            NotificationListParams(
                accountId = accountId,
                afterCursor = afterCursor?.takeIf { it.isNotEmpty() },
                limit = limit,
            )
        // The request is unconditional when the limit is 1 or no eTag is known. poll always passes
        // POLL_LIMIT, so it sends If-None-Match whenever an eTag is held.
        if (limit == 1 || eTag == null) {
            api.list(params)
        } else {
            api.list(params, ifNoneMatch = eTag)
        }
    }

    /** Whether the host turned polling on (startNotificationPolling) and has not turned it off. */
    suspend fun isPollingEnabled(): Boolean = preferencesStore.dataStore.data.first()[KEY_POLLING_ENABLED] == true

    private suspend fun readAccountId(): String = PreferencesHelper.get(preferencesStore.dataStore.data.first(), PreferenceKeys.accountId)

    private suspend fun restoreCursor() {
        if (cursorRestored) return
        cursorRestored = true
        val prefs = preferencesStore.dataStore.data.first()
        cursor = PreferencesHelper.get(prefs, PreferenceKeys.cursor).takeIf { it.isNotEmpty() }
        // The eTag is read directly by key, falling back to the key's default when missing; empty
        // becomes null.
        eTag = (prefs[PreferenceKeys.eTag.key] ?: PreferenceKeys.eTag.default).takeIf { it.isNotEmpty() }
        logger.debug(TAG, "Restored cursor=$cursor eTag=$eTag from DataStore")
    }

    private suspend fun poll() {
        restoreCursor()
        fetchNotifications(cursor, POLL_LIMIT)
            .onSuccess { response ->
                failureCount = 0

                // A null response counts as "nothing new". The cursor stays the same, but the
                // failure count has already been reset.
                if (response == null) {
                    logger.info(TAG, "Poll returned 304 - no new notifications")
                    return@onSuccess
                }

                // The cursor is saved before delivery. Notifications dropped below are not fetched
                // again.
                cursor = response.cursor.nextCursor
                preferencesStore.dataStore.edit { prefs ->
                    PreferencesHelper.set(prefs, PreferenceKeys.cursor, cursor.orEmpty())
                }

                val notifications = response.data
                logger.verbose(TAG, "Polling fetch succeeded, received ${notifications.size} notification(s)")

                if (notifications.isEmpty()) return@onSuccess
                // Notifications are dropped if this poller's account is no longer the current one,
                // for example after an account switch mid-poll.
                if (accountId != GartelorLink.currentAccountId) return@onSuccess

                GartelorLink.invokeOnNotifications(
                    notifications.map { LinkNotification(it.id, it.type, it.title, it.body, it.createdAt) },
                )

                val ids = notifications.map { it.id }
                eventTracker.send(
                    "link_notifications_receive",
                    NotificationIdsPayload(ids).properties,
                )
            }.onFailure { error ->
                failureCount++
                val delaySeconds =
                    if (failureCount == 0) {
                        pollIntervalSeconds
                    } else {
                        min(
                            pollIntervalSeconds * (1 shl min(failureCount, 5)),
                            MAX_BACKOFF_INTERVAL,
                        )
                    }
                logger.warning(
                    TAG,
                    "Polling fetch failed (failure #$failureCount, next in ${delaySeconds}s): $error",
                )
                // Every failed poll is reported to the host through the link error callback, not
                // only the first.
                GartelorLink.invokeOnError(ErrorMapper.toLinkError(error))
            }
    }

    companion object {
        /** Written by start/stopNotificationPolling; decides whether polling restarts by itself. */
        val KEY_POLLING_ENABLED = booleanPreferencesKey("notifications_polling_enabled")

        private const val TAG = "GartelorLink.Poll"
        /**
         * The most notifications requested per poll. Because it is not 1, conditional requests
         * stay enabled.
         */
        private const val POLL_LIMIT = 20
        /**
         * The backoff cap, in seconds, applied after the interval is multiplied by up to 32.
         */
        private const val MAX_BACKOFF_INTERVAL = 300
    }
}
