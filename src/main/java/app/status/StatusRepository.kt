/*
 * Fetches the account's status with GET /v1/status, adding account_id when one is set. The body is
 * decoded as AccountStatusResponse, and failures are returned as a Result through
 * ErrorMapper.catching. toStatus then copies the response's URLs into LinkingState and maps the
 * status string to a Status.
 */
package app.status

import app.errors.ErrorMapper
import app.linking.LinkingState
import app.network.ApiTypes.HttpMethod
import app.network.HttpApiClient
import co.gartelor.link.api.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.net.URLEncoder

/** Fetches the account's link status. */
internal class StatusRepository(
    private val client: HttpApiClient,
    private val endpoint: String,
    private val accountId: String?,
) {
    /**
     * A failed request or decode becomes a failure Result. An unreadable 2xx body becomes a
     * DecodingException, and cancellation is rethrown.
     */
    suspend fun fetch(): Result<AccountStatusResponse> =
        ErrorMapper.catching {
            // For example, accountId "p 1" gives "?account_id=p+1"; a null accountId gives no
            // query.
            val query = accountId?.let { "?account_id=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
            withContext(Dispatchers.IO) {
                client.requestWithRetry(endpoint = endpoint, path = "/v1/status$query", method = HttpMethod.GET) {
                    json.decodeFromString<AccountStatusResponse>(it)
                } as AccountStatusResponse
            }
        }

    private companion object {
        /**
         * Unknown fields are ignored, but a body without "status" still fails, because that field
         * has no default.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}

/**
 * Every field except status has a default, so the other keys may be absent from the body.
 */
@Serializable
internal data class AccountStatusResponse(
    val status: String,
    @SerialName("linked_at") val linkedAt: String? = null,
    @SerialName("linking_url") val linkingUrl: String? = null,
    @SerialName("reward_hub_url") val rewardHubUrl: String? = null,
    @SerialName("offer_url") val offerUrl: String? = null,
    val detail: String? = null,
    @SerialName("is_development") val isDevelopment: Boolean = false,
) {
    /**
     * Stores the response's URLs in [linkingState] and maps its status; an unknown status is
     * NotAvailable, after the state's unknown-status warning. A detail is handed to [onDetail].
     */
    fun toStatus(linkingState: LinkingState, onDetail: (String) -> Unit): Status {
        // All three URLs are overwritten on each call, including with null, so a URL missing from
        // the latest response replaces the earlier one.
        linkingState.linkingUrl = linkingUrl
        linkingState.rewardHubUrl = rewardHubUrl
        linkingState.offerUrl = offerUrl
        detail?.let(onDetail)
        // A "linked" response without linked_at gives Linked with an empty string.
        return when (status) {
            "eligible" -> Status.Eligible
            "linked" -> Status.Linked(linkedAt.orEmpty())
            "blocked" -> Status.Blocked
            "not_available" -> Status.NotAvailable(detail ?: "Not available", isDevelopment)
            else -> {
                // For example, status "paused" with no detail triggers the warning and gives
                // NotAvailable("Unknown status 'paused'").
                linkingState.onUnknownStatus()
                Status.NotAvailable(detail ?: "Unknown status '$status'", isDevelopment)
            }
        }
    }
}
