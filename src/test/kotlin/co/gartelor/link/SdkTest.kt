package co.gartelor.link

import android.app.Activity
import android.os.Looper
import co.gartelor.link.api.Config
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.LinkNotification
import co.gartelor.link.api.Status
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.LinkSession
import stubs.api.GartelorApiStub
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the SDK as a host does, under Robolectric, against the API stand-in on a free local port.
 * Every host callback is recorded.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    protected lateinit var stub: GartelorApiStub
    protected lateinit var activity: Activity
    protected val statuses = CopyOnWriteArrayList<Status>()
    protected val errors = CopyOnWriteArrayList<GartelorLinkError>()
    protected val linkFailures = CopyOnWriteArrayList<GartelorLinkError>()
    protected val completions = CopyOnWriteArrayList<String>()
    protected val notifications = CopyOnWriteArrayList<List<LinkNotification>>()
    protected val presented = CopyOnWriteArrayList<InAppScreenType>()
    protected val dismissed = CopyOnWriteArrayList<Pair<InAppScreenType, InAppScreenResult>>()
    protected var cancellations = 0

    /** The host's main-thread scope, like lifecycleScope. */
    private val hostScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    protected open val rateLimit = 1000

    @Before
    fun startHost() {
        stub = GartelorApiStub(mapOf(KEY to "webview", BROWSER_KEY to "browser"), rateLimit, 10)
        stub.start(0)
        System.setProperty(LinkSession.API_BASE_URL_PROPERTY, stub.baseUrl())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        GartelorLink.onStatusChanged = { statuses += it }
        GartelorLink.onError = { errors += it }
        GartelorLink.onLinkFailed = { linkFailures += it }
        GartelorLink.onLinkCompleted = { completions += it }
        GartelorLink.onLinkCancelled = { cancellations++ }
        GartelorLink.onNotifications = { notifications += it }
        GartelorLink.onScreenPresented = { presented += it }
        GartelorLink.onScreenDismissed = { type, result -> dismissed += type to result }
    }

    @After
    fun stopHost() {
        GartelorLink.sdk?.let { sdk -> launch { sdk.shutdown() }.also { job -> awaitUntil { job.isCompleted } } }
        GartelorLink.sdk = null
        // The SDK keeps its DataStore and events file for the process; each test has a new data dir.
        for (name in listOf("dataStoreProvider", "eventsProvider")) {
            GartelorLink::class.java.getDeclaredField(name).apply { isAccessible = true }.set(GartelorLink, null)
        }
        stub.stop()
    }

    /** Starts [block] on the host's main thread, as a host's coroutine does. */
    protected fun launch(block: suspend () -> Unit): Job = hostScope.launch { block() }

    /** Runs [block] on the host's main thread and waits for it to finish. */
    protected fun run(block: suspend () -> Unit) {
        val job = launch(block)
        awaitUntil { job.isCompleted }
    }

    /** Lets the main looper run until [condition] holds. */
    protected fun awaitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("Timed out waiting")
            Thread.sleep(5)
        }
    }

    /** Inits the SDK and waits for its first status or error. */
    protected fun init(config: Config = Config(KEY, gaid = "gaid-1", accountId = ACCOUNT)) {
        val before = statuses.size + errors.size
        GartelorLink.init(activity, config)
        awaitUntil { statuses.size + errors.size > before }
    }

    /** Names of the events the stand-in received. */
    protected fun eventNames(): List<String> = stub.events().map { it.name }

    protected fun awaitEvent(name: String) = awaitUntil { name in eventNames() }

    companion object {
        const val KEY = "demo-key"
        const val BROWSER_KEY = "browser-key"
        const val ACCOUNT = "player-1"
    }
}
