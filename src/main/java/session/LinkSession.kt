/*
 * Each create call wires a fresh controller. It builds a supervisor scope on the Default
 * dispatcher, one HTTP client whose fixed headers carry the key and the identifiers that are set,
 * and one EventSender that both the controller and the notification poller use as their tracker.
 * The events file and the DataStore holder are passed in, so they outlive that scope; everything
 * built here lives and dies with it.
 */
package session

import android.content.Context
import app.config.ConfigRepository
import app.gartelor.poll.NotificationPoller
import app.linking.LinkingController
import app.network.HttpApiClient
import app.network.NotificationApi
import app.status.StatusRepository
import app.tracking.EventSender
import co.gartelor.link.api.Config
import co.gartelor.link.api.GartelorLink
import configuration.DataStoreHolder
import core.EventsProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import storage.DataStoreProvider

/**
 * Builds one SDK instance for [config]: the API client and everything the [LinkingController]
 * holds, all on one CoroutineScope that the controller cancels when it shuts down.
 */
internal class LinkSession(
    private val context: Context,
    private val config: Config,
    private val dataStoreProvider: DataStoreProvider,
    private val eventsProvider: EventsProvider,
    private val dataStoreHolder: DataStoreHolder,
) {
    fun create(): LinkingController {
        val logger = GartelorLink.logger
        // SupervisorJob keeps one failed child coroutine, such as a poll, from cancelling its
        // siblings.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The base URL is read on each call, so a changed system property takes effect at the next
        // create.
        val endpoint = apiBaseUrl()
        val client = HttpApiClient(defaultHeaders(), logger)
        // One sender serves both the controller and the poller, and it queues into eventsProvider,
        // so queued events survive this instance.
        val eventSender = EventSender(scope, client, endpoint, eventsProvider, logger)
        return LinkingController(
            context = context,
            scope = scope,
            config = config,
            configLoader = ConfigRepository(client, endpoint),
            statusFetcher = StatusRepository(client, endpoint, config.accountId),
            notificationPoller = NotificationPoller(
                scope = scope,
                accountId = config.accountId,
                api = NotificationApi(client, endpoint, dataStoreHolder),
                preferencesStore = dataStoreHolder,
                pollIntervalSeconds = config.notificationsPollingIntervalSec,
                eventTracker = eventSender,
                logger = logger,
            ),
            eventTracker = eventSender,
            dataStore = dataStoreHolder,
            logger = logger,
            screenExtras = mapOf(HEADER_PLATFORM to config.sdkPlatform),
        )
    }

    /** The integration key, the identifiers that are set, and the SDK platform. */
    private fun defaultHeaders(): Map<String, String> =
        listOf(
            "X-Integration-Key" to config.integrationKey,
            "X-Gaid" to config.gaid,
            "X-Asid" to config.asid,
            "X-Oaid" to config.oaid,
            "X-Adid" to config.adid,
            "X-Afid" to config.afid,
            HEADER_PLATFORM to config.sdkPlatform,
            "Content-Type" to "application/json",
            "Accept" to "application/json",
        ).mapNotNull { (name, value) -> value?.let { name to it } }.toMap()

    companion object {
        /** System property that points the SDK at another API server, e.g. a local stand-in. */
        const val API_BASE_URL_PROPERTY = "gartelor.apiBaseUrl"
        private const val DEFAULT_API_BASE_URL = "https://api.gartelor.co"
        // Also used as the screenExtras key in create, with the same value the API headers carry.
        private const val HEADER_PLATFORM = "X-Sdk-Platform"

        // Trailing slashes are stripped so API paths such as /v1/config can be appended. An empty
        // property stays empty rather than falling back to the default.
        fun apiBaseUrl(): String = System.getProperty(API_BASE_URL_PROPERTY)?.trimEnd('/') ?: DEFAULT_API_BASE_URL
    }
}
