/*
 * Exercises HttpApiClient, NotificationApi and status mapping against the stub. Here the stub
 * allows one request per one-second window, so a second quick request is rate limited.
 */
package co.gartelor.link

import app.gartelor.prefs.PreferenceKeys
import app.gartelor.prefs.PreferencesHelper
import app.linking.LinkingState
import app.network.ApiTypes.HttpMethod
import app.network.DecodingException
import app.network.HttpApiClient
import app.network.HttpStatusException
import app.network.NotificationApi
import app.gartelor.poll.NotificationListParams
import app.status.AccountStatusResponse
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.Status
import configuration.DataStoreHolder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class NetworkTest : SdkTest() {
    /**
     * One request per second makes the second call in a test wait for Retry-After.
     */
    override val rateLimit = 1
    override val rateWindowSeconds = 1

    private fun client(key: String = KEY) = HttpApiClient(mapOf("X-Integration-Key" to key, "X-Gaid" to "gaid-secret"), logger)

    /**
     * The identity transform returns the raw response body.
     */
    private fun config(client: HttpApiClient) = runBlocking {
        client.requestWithRetry(stub.baseUrl(), "/v1/config", HttpMethod.GET) { it }
    }

    @Test
    fun retryAfterIsWaitedForAndOtherFailuresFailAtOnce() {
        val client = client()
        // Uses up the window so the next call is limited.
        config(client)
        val start = System.currentTimeMillis()
        assertEquals("""{"linking_strategy":"webview"}""", config(client))
        // At least 900 ms passed, a margin just below the one-second window.
        assertTrue(System.currentTimeMillis() - start >= 900)
        assertTrue(logs.any { it.startsWith("warning GartelorLink.Network: Retry 1/5 for /v1/config") })

        // Leaves the window so the 401 is not mixed up with a rate limit.
        Thread.sleep(1100)
        val refused = assertThrows(HttpStatusException::class.java) { config(client("revoked-key")) }
        assertEquals(401, refused.statusCode)
        // The 401 fails at once; no further retry is logged.
        assertFalse(logs.any { "Retry 2/5" in it })
    }

    @Test
    fun secretsAreMaskedInLogs() {
        runBlocking {
            // The request's own outcome is ignored; only the logs matter.
            runCatching {
                client().requestWithRetry(stub.baseUrl(), "/v1/events", HttpMethod.POST, """{"integrationKey":"key-secret","note":"gaid=gaid-secret&x=1","events":[]}""") { it }
            }
        }
        assertTrue(logs.any { "X-Gaid: ***" in it })
        // On failure the message lists every log line that still holds the value.
        assertTrue(logs.filter { "secret" in it }.toString(), logs.none { "secret" in it })
    }

    @Test
    fun unchangedNotificationsComeBackAsNull() {
        linkInStub()
        val store = DataStoreHolder(GartelorLink.getOrCreateDataStoreProvider(activity))
        val api = NotificationApi(client(), stub.baseUrl(), store)
        val params = NotificationListParams(ACCOUNT, null, 20)
        assertNotNull(runBlocking { api.list(params) })
        // The ETag the first response left in the DataStore.
        val eTag = runBlocking { PreferencesHelper.get(store.dataStore.data.first(), PreferenceKeys.eTag) }
        // Waits out the rate window before the second request.
        Thread.sleep(1100)
        // A matching ETag yields null instead of a list.
        assertNull(runBlocking { api.list(params, ifNoneMatch = eTag) })
    }

    @Test
    fun unknownStatusIsNotAvailableAfterAWarning() {
        var warned = false
        // The lambda given to LinkingState is how the test learns that a warning was raised.
        val state = LinkingState { warned = true }
        val status = AccountStatusResponse("paused", linkingUrl = "https://x/link").toStatus(state) {}
        assertTrue(status is Status.NotAvailable)
        assertTrue(warned)
        // The linking URL is kept even though the status is unknown.
        assertEquals("https://x/link", state.linkingUrl)
    }

    @Test
    fun configFailuresAreNamedForTheKillswitchEvent() {
        init()
        val sdk = GartelorLink.sdk!!
        // errorCategory is private, so it is reached through reflection.
        val category = sdk.javaClass.getDeclaredMethod("errorCategory", Throwable::class.java).apply { isAccessible = true }
        val failures = listOf(
            HttpStatusException(429, "") to "rate_limited",
            HttpStatusException(403, "") to "forbidden",
            HttpStatusException(500, "") to "server",
            GartelorLinkError.NetworkError("", IOException()) to "network",
            DecodingException("", null) to "decoding",
        )
        assertEquals(failures.map { it.second }, failures.map { category.invoke(sdk, it.first) })
    }
}
