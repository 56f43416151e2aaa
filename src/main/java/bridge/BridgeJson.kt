/*
 * Shared Json settings for bridge payloads; unknown keys are ignored when decoding.
 */
package bridge

import kotlinx.serialization.json.Json

internal object BridgeJson {
    val JSON = Json {
        ignoreUnknownKeys = true
    }
}
