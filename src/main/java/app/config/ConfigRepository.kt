package app.config

import app.errors.ErrorMapper
import app.network.ApiTypes.HttpMethod
import app.network.HttpApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Loads the integration's remote config; a failed load is what turns the killswitch on. */
internal class ConfigRepository(
    private val client: HttpApiClient,
    private val endpoint: String,
) {
    @Serializable
    data class RemoteConfig(
        @SerialName("linking_strategy") val linkingStrategy: String = STRATEGY_WEBVIEW,
    )

    @Volatile
    private var loaded: RemoteConfig? = null

    suspend fun load(): Result<RemoteConfig> =
        ErrorMapper.catching {
            withContext(Dispatchers.IO) {
                client.requestWithRetry(endpoint = endpoint, path = "/v1/config", method = HttpMethod.GET) {
                    json.decodeFromString<RemoteConfig>(it)
                } as RemoteConfig
            }
        }.onSuccess { loaded = it }

    /** The linking strategy of the last loaded config: "webview", or another value for the browser. */
    fun fetchStrategy(): String = loaded?.linkingStrategy ?: STRATEGY_WEBVIEW

    private companion object {
        const val STRATEGY_WEBVIEW = "webview"
        val json = Json { ignoreUnknownKeys = true }
    }
}
