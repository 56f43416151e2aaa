package bridge

import kotlinx.serialization.Serializable

/**
 * error is null unless result is "failed". A null error is still written out as JSON null.
 */
@Serializable
internal data class BridgeScreenDismissedResponse(
    val screen: String,
    val result: String,
    val error: BridgeErrorResponse?,
)
