/*
 * Serializable notification record whose five fields are all required, non-null strings.
 */
package bridge

import kotlinx.serialization.Serializable

@Serializable
data class BridgeNotificationResponse(
    val id: String,
    val title: String,
    val message: String,
    val timestamp: String,
    val type: String
)
