package app.events

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import java.util.UUID

/** One tracked event as it is queued and posted to the API. */
@Serializable
internal data class EventRequest(
    val name: String,
    val params: JsonObject,
    val timestamp: Long = System.currentTimeMillis(),
    val id: String = UUID.randomUUID().toString(),
) {
    fun properties(): JsonObject = params
}
