package co.gartelor.link

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.gartelor.poll.NotificationPoller
import co.gartelor.link.api.Config
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.LinkNotification
import co.gartelor.link.api.Status
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import session.LinkSession
import stubs.api.GartelorApiStub
import java.net.HttpURLConnection
import java.net.URL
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

    /** Every log entry, as "level tag: message". */
    protected val logs = CopyOnWriteArrayList<String>()
    protected val logger = object : GartelorLogger {
        override fun verbose(tag: String, message: String) { logs += "verbose $tag: $message" }
        override fun debug(tag: String, message: String) { logs += "debug $tag: $message" }
        override fun info(tag: String, message: String) { logs += "info $tag: $message" }
        override fun warning(tag: String, message: String) { logs += "warning $tag: $message" }
        override fun error(tag: String, message: String) { logs += "error $tag: $message" }
    }

    /** The host's main-thread scope, like lifecycleScope. */
    private val hostScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    protected open val rateLimit = 1000
    protected open val rateWindowSeconds = 10

    protected fun pollJob(): Job? =
        NotificationPoller::class.java.getDeclaredField("pollJob").apply { isAccessible = true }
            .get(GartelorLink.sdk!!.notificationPoller) as Job?

    /** The process lifecycle that the SDK observes, driven here as the system would. */
    protected val processLifecycle get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    @Before
    fun startHost() {
        stub = GartelorApiStub(mapOf(KEY to "webview", BROWSER_KEY to "browser"), rateLimit, rateWindowSeconds)
        stub.start(0)
        System.setProperty(LinkSession.API_BASE_URL_PROPERTY, stub.baseUrl())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        processLifecycle.currentState = Lifecycle.State.CREATED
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
        awaitUntil { !GartelorLink.initMutex.isLocked }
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
            if (System.currentTimeMillis() > end) fail("Timed out waiting; statuses=$statuses errors=$errors events=${stub.events().map { it.name + it.paramsJson }} logs=${logs.takeLast(15)}")
            Thread.sleep(5)
        }
    }

    /** Inits the SDK and waits until init is done and has reported a status or an error. */
    protected fun init(config: Config = Config(KEY, gaid = "gaid-1", accountId = ACCOUNT)) {
        val before = statuses.size + errors.size
        GartelorLink.init(activity, config, logger)
        awaitUntil { statuses.size + errors.size > before && !GartelorLink.initMutex.isLocked }
    }

    /** Links [account] at the stand-in, as a player who opened its linking page would. */
    protected fun linkInStub(account: String = ACCOUNT) {
        val status = get("${stub.baseUrl()}/v1/status?account_id=$account", mapOf("X-Integration-Key" to KEY))
        visit(Json.parseToJsonElement(status).jsonObject.getValue("linking_url").jsonPrimitive.content)
    }

    /** Opens [url] like a browser; returns the status code. */
    protected fun visit(url: String): Int = (URL(url).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }

    protected fun get(url: String, headers: Map<String, String>): String =
        (URL(url).openConnection() as HttpURLConnection).run {
            headers.forEach(::setRequestProperty)
            inputStream.bufferedReader().use { it.readText() }
        }

    /** The WebView of the screen the SDK shows. */
    protected fun webView(): WebView = findWebView(ShadowDialog.getLatestDialog().let(Dialog::getWindow)!!.decorView)!!

    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) }
        }

    /** What the shown page's script does: GartelorLink.close(), GartelorLink.statusChanged(). */
    protected fun pageCall(method: String) {
        val page = shadowOf(webView()).getJavascriptInterface("GartelorLink")
        page.javaClass.getMethod(method).invoke(page)
    }

    protected fun shownUrl(): String = shadowOf(webView()).lastLoadedUrl

    /** Names of the events the stand-in received. */
    protected fun eventNames(): List<String> = stub.events().map { it.name }

    protected fun awaitEvent(name: String) = awaitUntil { name in eventNames() }

    /** The parameters of the one event [name] the stand-in received. */
    protected fun params(name: String): String = stub.events().single { it.name == name }.paramsJson

    companion object {
        const val KEY = "demo-key"
        const val BROWSER_KEY = "browser-key"
        const val ACCOUNT = "player-1"
    }
}
