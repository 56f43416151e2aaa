/*
 * Serializable response that names the presented screen in one string field.
 */
package bridge

import kotlinx.serialization.Serializable

@Serializable
data class BridgeScreenPresentedResponse(
    val screen: String
)
