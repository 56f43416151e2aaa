package app.screen

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.linking.InAppScreenPresentedHandler
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.Status
import co.gartelor.link.api.info
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Shows one in-app screen at a time: the screen's URL in a full-screen WebView dialog over the host
 * Activity. The page ends it through the JavaScript object `GartelorLink` (`close()`,
 * `failed(reason)`) and reports a status change with `statusChanged()`; the back button cancels
 * it, or completes it once the account is Linked.
 */
internal class ScreenManager(private val logger: GartelorLogger) {
    /** The screen being shown, from the call to open until its callbacks have run. */
    @Volatile
    var activeType: InAppScreenType? = null
        private set

    /** Ends the screen that is showing; null while none is, or while it is still opening. */
    @Volatile
    var controller: ScreenController? = null
        private set

    /** A result for a screen that was closed while it was opening; it ends as soon as it shows. */
    @Volatile
    var pendingResult: InAppScreenResult? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    inner class ScreenController internal constructor(
        private val dialog: Dialog,
        private val done: CompletableDeferred<InAppScreenResult>,
    ) {
        /** Ends the screen with [result]; later calls do nothing. Callable from any thread. */
        fun close(result: InAppScreenResult) {
            if (!done.complete(result)) return
            mainHandler.post { if (dialog.isShowing) dialog.dismiss() }
        }
    }

    /** What the page can call, as `GartelorLink.close()` and so on. */
    internal class PageMessages(
        private val screen: ScreenController,
        private val onStatusChange: () -> Unit,
    ) {
        @JavascriptInterface
        fun close() = screen.close(InAppScreenResult.Completed)

        @JavascriptInterface
        fun failed(reason: String) = screen.close(InAppScreenResult.Failed(reason))

        @JavascriptInterface
        fun statusChanged() = onStatusChange()
    }

    /**
     * Shows [url] and suspends until the screen ends. Once it shows, onScreenPresented is reported;
     * when it ends, [onResult], [onClosed] and [onFinished] run in that order. If the caller is
     * cancelled first, [onCancelled] runs instead of the first two.
     */
    suspend fun open(
        activity: Activity,
        type: InAppScreenType,
        url: String,
        extras: Map<String, Any>?,
        onClosed: suspend (InAppScreenResult?) -> Unit,
        onResult: suspend (InAppScreenResult) -> Unit,
        onCancelled: suspend () -> Unit,
        status: () -> Status,
        onStatusChange: () -> Unit,
        onFinished: suspend () -> Unit,
    ) {
        activeType = type
        try {
            val done = CompletableDeferred<InAppScreenResult>()
            val screen = withContext(Dispatchers.Main) { show(activity, url, extras, done, status, onStatusChange) }
            controller = screen
            pendingResult?.let(screen::close)
            info(logger, TAG, "$type screen shown")
            coroutineScope(InAppScreenPresentedHandler(type))
            val result = try {
                done.await()
            } catch (e: CancellationException) {
                withContext(NonCancellable) { onCancelled() }
                throw e
            }
            info(logger, TAG, "$type screen ended: $result")
            onResult(result)
            onClosed(result)
            onFinished()
        } finally {
            controller?.close(InAppScreenResult.Cancelled)
            controller = null
            pendingResult = null
            activeType = null
        }
    }

    private fun show(
        activity: Activity,
        url: String,
        extras: Map<String, Any>?,
        done: CompletableDeferred<InAppScreenResult>,
        status: () -> Status,
        onStatusChange: () -> Unit,
    ): ScreenController {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val screen = ScreenController(dialog, done)
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) screen.close(InAppScreenResult.Failed(error.description.toString()))
            }
        }
        webView.addJavascriptInterface(PageMessages(screen, onStatusChange), JS_OBJECT)
        dialog.setContentView(webView)
        dialog.setOnCancelListener {
            screen.close(if (status() is Status.Linked) InAppScreenResult.Completed else InAppScreenResult.Cancelled)
        }
        dialog.setOnDismissListener {
            screen.close(InAppScreenResult.Cancelled)
            webView.destroy()
        }
        webView.loadUrl(url, extras.orEmpty().mapValues { it.value.toString() })
        dialog.show()
        return screen
    }

    private companion object {
        const val TAG = "GartelorLink.WebView"
        const val JS_OBJECT = "GartelorLink"
    }
}
