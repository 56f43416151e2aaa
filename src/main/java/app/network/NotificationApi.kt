/*
 * Fetches one page of notifications with GET /v1/notifications through client.withRetries. The
 * query is built from the params that are not null, and If-None-Match is added when one is given.
 * A 304 answer becomes a private marker that turns into null, and a parsed body becomes a Page.
 * Any ETag header the response carried is saved to preferences after the request.
 */
package app.network

import androidx.datastore.preferences.core.edit
import app.gartelor.poll.NotificationListParams
import app.gartelor.prefs.PreferenceKeys
import app.gartelor.prefs.PreferencesHelper
import app.gartelor.prefs.PreferencesStore
import app.network.ApiTypes.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.net.URLEncoder

/** Lists the account's notifications page by page, and stores each response's ETag. */
internal class NotificationApi(
    private val client: HttpApiClient,
    private val endpoint: String,
    private val preferencesStore: PreferencesStore,
) {
    @Serializable
    data class Page(
        val data: List<Item>,
        val cursor: Cursor,
    )

    @Serializable
    data class Item(
        val id: String,
        val type: String,
        val title: String,
        val body: String,
        @SerialName("created_at") val createdAt: String,
    )

    /**
     * A missing or null next_cursor gives a null nextCursor.
     */
    @Serializable
    data class Cursor(
        @SerialName("next_cursor") val nextCursor: String? = null,
    )

    /** Returns null when the server answers 304 to [ifNoneMatch]. */
    suspend fun list(params: NotificationListParams, ifNoneMatch: String? = null): Page? {
        /**
         * Null params are left out. For example, accountId "a b", afterCursor null and limit 20
         * give "account_id=a+b&limit=20".
         */
        val query = listOfNotNull(
            params.accountId?.let { "account_id=${URLEncoder.encode(it, "UTF-8")}" },
            params.afterCursor?.let { "after=${URLEncoder.encode(it, "UTF-8")}" },
            params.limit?.let { "limit=$it" },
        ).joinToString("&")
        /**
         * With no params the path has no "?".
         */
        val path = if (query.isEmpty()) PATH else "$PATH?$query"
        /**
         * Set by onResponse inside the retried request, so if several attempts are made, the
         * header of the last one that reached onResponse is kept.
         */
        var eTag: String? = null
        val response = withContext(Dispatchers.IO) {
            client.withRetries(operation = PATH) { _ ->
                client.sendRequest(
                    endpoint = endpoint,
                    path = path,
                    method = HttpMethod.GET,
                    body = null,
                    headers = ifNoneMatch?.let { mapOf("If-None-Match" to it) }.orEmpty(),
                    onResponse = { header -> eTag = header("ETag") },
                    onNotModified = { NotModified },
                    onEmptyBody = null,
                    parseBody = { json.decodeFromString<Page>(it) },
                )
            }
        }
        /**
         * Also runs after a 304, so an ETag from a not-modified answer is stored as well.
         */
        eTag?.let { value -> preferencesStore.dataStore.edit { PreferencesHelper.set(it, PreferenceKeys.eTag, value) } }
        /**
         * NotModified is not a Page, so this cast gives null for a 304.
         */
        return response as? Page
    }

    private object NotModified

    private companion object {
        const val PATH = "/v1/notifications"
        /**
         * ignoreUnknownKeys lets extra fields in pages and items be skipped instead of failing the
         * decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
