/*
 * Wraps notification ids as the event parameters {"notification_ids": [...]}.
 */
package app.gartelor.events

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Parameters of a notifications event: {"notification_ids": [...]}. */
internal class NotificationIdsPayload(private val ids: List<String>) {
    /**
     * Rebuilt on every read. The ids keep their order, and an empty list gives an empty array.
     */
    val properties: JsonObject
        get() = JsonObject(mapOf("notification_ids" to JsonArray(ids.map(::JsonPrimitive))))
}
