package core

import app.events.EventRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The file of events not yet accepted by the API, a JSON array of [EventRequest]s. It outlives an
 * SDK instance, so events queued before a re-init or a process kill are still sent.
 */
internal class EventsProvider(private val file: File) {
    private val mutex = Mutex()

    suspend fun read(): List<EventRequest> = mutex.withLock { load() }

    suspend fun append(event: EventRequest) = mutex.withLock { save(load() + event) }

    suspend fun remove(ids: Set<String>) = mutex.withLock { save(load().filterNot { it.id in ids }) }

    private suspend fun load(): List<EventRequest> =
        withContext(Dispatchers.IO) {
            if (!file.exists()) return@withContext emptyList()
            runCatching { json.decodeFromString<List<EventRequest>>(file.readText()) }.getOrDefault(emptyList())
        }

    private suspend fun save(events: List<EventRequest>) =
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(events))
        }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
