package app.tracking

import app.events.EventRequest
import app.network.ApiTypes.HttpMethod
import app.network.HttpApiClient
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.debug
import co.gartelor.link.api.warning
import core.EventsProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Queues events in the events file and posts them to the API in batches. Each send starts a
 * flush; events queued while a batch is in flight go out together in the next one. Events stay in
 * the file until the API accepts them.
 */
internal class EventSender(
    private val scope: CoroutineScope,
    private val client: HttpApiClient,
    private val endpoint: String,
    private val eventsProvider: EventsProvider,
    val logger: GartelorLogger,
) {
    @Serializable
    private data class Batch(val events: List<EventRequest>)

    private val flushMutex = Mutex()

    @Volatile
    private var stopped = false

    suspend fun send(eventName: String, params: JsonObject) {
        if (stopped) {
            debug(logger, TAG, "Tracker stopped - dropping $eventName")
            return
        }
        eventsProvider.append(EventRequest(eventName, params))
        debug(logger, TAG, "Queued $eventName")
        scope.launch { flush("send") }
    }

    /** Posts one batch of queued events; returns true when the API accepted it. */
    suspend fun flush(reason: String): Boolean =
        flushMutex.withLock {
            val batch = eventsProvider.read().take(MAX_BATCH_SIZE)
            if (batch.isEmpty()) return@withLock false
            try {
                withContext(Dispatchers.IO) {
                    client.requestWithRetry(
                        endpoint = endpoint,
                        path = "/v1/events",
                        method = HttpMethod.POST,
                        body = json.encodeToString(Batch(batch)),
                        onEmptyBody = { Unit },
                    ) { it }
                }
                eventsProvider.remove(batch.mapTo(HashSet()) { it.id })
                debug(logger, TAG, "Flushed ${batch.size} event(s) ($reason)")
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                warning(logger, TAG, "Flush ($reason) failed, ${batch.size} event(s) kept: $e")
                false
            }
        }

    /** Posts batches until the queue is empty or a post fails. */
    suspend fun flushAll() {
        while (flush("all")) Unit
    }

    /** Sends, in the background, what an earlier session or a failed flush left queued. */
    fun flushPending() {
        scope.launch { flushAll() }
    }

    /** Takes no more events; batches already queued may still be flushed. */
    fun stop() {
        stopped = true
    }

    private companion object {
        const val TAG = "GartelorLink.Tracking"
        const val MAX_BATCH_SIZE = 50
        val json = Json { encodeDefaults = true }
    }
}
