package co.gartelor.link.api

import android.content.Context
import configuration.ConfigFetcher
import configuration.DataStoreHolder
import identity.DeviceIdentifiers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import session.LinkSession

/**
 * Runs the SDK initialization lifecycle.
 *
 * Use [co.gartelor.link.api.GartelorLink.init] in client code instead.
 *
 * Steps: OS check → config validation → config fetch → SDK construction → initialize().
 *
 * Guarded by [co.gartelor.link.api.GartelorLink.initMutex] so concurrent calls cannot
 * create duplicate instances.
 */
internal class InitializeAction(
    private val logger: GartelorLogger,
    private val config: Config,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    /**
     * The lock covers the whole sequence, so a second call waits and then compares its resolved
     * config with the SDK stored by the first.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        GartelorLink.initMutex.withLock {
            initialize()
        }
    }

    private suspend fun initialize() {
        // Assigned before any check so that early returns also log through the caller's logger.
        GartelorLink.logger = logger

        info(logger, "GartelorLink.Lifecycle", "Initialization started")

        // Check if OS version is supported
        if (GartelorLink.currentSdkInt < GartelorLink.MIN_SUPPORTED_SDK_INT) {
            warning(
                logger,
                "GartelorLink.Lifecycle",
                "OS version (API ${GartelorLink.currentSdkInt}) below minimum supported (API 25) - feature unavailable on this device"
            )

            // Nothing is constructed on this path and any existing SDK is left running; listeners
            // get a NotAvailable status followed by an InvalidState error.
            val reason = "OS version below minimum supported (API 25)"
            val status = Status.NotAvailable(reason = reason, isDevelopment = false)
            GartelorLink.invokeOnStatusChanged(status)
            GartelorLink.invokeOnError(GartelorLinkError.InvalidState("Operation not allowed: $reason"))
            return
        }

        // Validate config before constructing anything.
        val validationError = when {
            // Only the first failing rule is reported, so a blank key hides a bad interval.
            // Whitespace-only keys count as blank.
            config.integrationKey.isBlank() -> "integrationKey must not be empty"
            // A value of 5 passes; 4 or lower fails.
            config.notificationsPollingIntervalSec < 5 -> "Polling interval must be greater than or equal to 5"
            else -> null
        }
        if (validationError != null) {
            error(logger, "GartelorLink.Lifecycle", "Config validation failed: $validationError")
            GartelorLink.invokeOnError(GartelorLinkError.InvalidConfiguration("Invalid SDK configuration: $validationError"))
            return
        }

        val applicationContext = context.applicationContext

        // Providers come from GartelorLink's get-or-create calls rather than being built here, so a
        // re-init with a different config goes through the same accessors.
        val dataStoreProvider = GartelorLink.getOrCreateDataStoreProvider(applicationContext)
        val eventsProvider = GartelorLink.getOrCreateEventsProvider(applicationContext)
        val dataStoreHolder = DataStoreHolder(dataStoreProvider)
        val configFetcher = ConfigFetcher(applicationContext, dataStoreHolder)

        // Resolve the effective config from the caller's config
        val resolvedConfig = configFetcher.fetch(config)

        // Compares the resolved config rather than the caller's, so an identical call is ignored
        // only when the fetch gives an equal result.
        if (GartelorLink.sdk?.config == resolvedConfig) {
            debug(logger, "GartelorLink.Lifecycle", "initialize() called with same config - ignoring")
            return
        }
        GartelorLink.sdk?.let { previousSdk ->
            info(logger, "GartelorLink.Lifecycle", "Re-initializing with different config")
            // The old instance is shut down before the new session is built, so two SDKs never run
            // at once.
            previousSdk.shutdown()
        }

        // Build the SDK and its dependencies for this session; the controller starts initializing
        // itself when it is constructed.
        val linkSession = LinkSession(
            context = context,
            config = resolvedConfig,
            dataStoreProvider = dataStoreProvider,
            eventsProvider = eventsProvider,
            dataStoreHolder = dataStoreHolder
        )

        // An SDK is created only when identifiers exist. Otherwise the shut-down SDK is released
        // and listeners get the same NotAvailable then InvalidState pair as on the OS check.
        if (DeviceIdentifiers.isAvailable(resolvedConfig)) {
            GartelorLink.sdk = linkSession.create()
        } else {
            GartelorLink.sdk = null
            val msg = "No device or partner identifiers available"
            warning(logger, "GartelorLink.Lifecycle", "$msg - feature unavailable on this device")

            val status = Status.NotAvailable(reason = msg, isDevelopment = false)
            GartelorLink.invokeOnStatusChanged(status)
            GartelorLink.invokeOnError(GartelorLinkError.InvalidState("Operation not allowed: $msg"))
        }
    }
}
