/*
 * Drives the Unity bridge through a whole session under Robolectric and checks its progress by
 * polling UnityPlayer.messages for the callbacks the bridge sends to Unity. Each wait idles the
 * main looper, sleeps in 10 ms steps and gives up after 15 seconds. Screens are found by walking
 * the latest dialog's view tree down to its WebView. The page's script is imitated by calling the
 * object registered as GartelorLink through reflection. The steps depend on order: the linking
 * screen must close before polling starts, and the reward hub wait counts the screens presented
 * before it.
 */
package co.gartelor.link.example

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import co.gartelor.link.bridge.GartelorLinkBridge
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plays a Unity game that uses GartelorLink, under Robolectric: the calls the game's C# makes to
 * GartelorLinkBridge, and the player's taps on the SDK's screens. Every UnitySendMessage the game
 * receives is printed by the UnityPlayer stand-in. Needs the API stand-in, at -Dgartelor.apiBaseUrl.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    @Test
    fun play() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity

        step("initialize with malformed JSON")
        GartelorLinkBridge.initialize(activity, "{integrationKey: oops")
        step("initialize")
        // The accountId carries the current time, so each run plays as a new player.
        GartelorLinkBridge.initialize(
            activity,
            """{"integrationKey":"demo-key","gaid":"38400000-8cf0-11bd-b23e-10b96e40000d","accountId":"player-${System.currentTimeMillis()}"}""",
        )
        // Matches on the prefix "GartelorLink.OnStatusChanged " with its trailing space, so a
        // longer method name that starts the same way does not count.
        awaitMessage("OnStatusChanged")

        step("startLinking with an unknown placement")
        GartelorLinkBridge.startLinking(activity, "home_banner")
        awaitMessage("OnScreenPresented")
        // The latest dialog at this point is the linking screen, so this is its WebView.
        val linking = shownWebView()
        val linkingUrl = shadowOf(linking).lastLoadedUrl
        println("Linking screen shows $linkingUrl")
        step("the player visits the linking page; the page reports the change and closes")
        // This is a real HTTP GET, so the loaded URL must be reachable from the test.
        println("Linking page answered HTTP ${visit(linkingUrl)}")
        // statusChanged and then close copy what the page's script does, and close ends the screen
        // as Completed.
        pageCall(linking, "statusChanged")
        pageCall(linking, "close")
        awaitMessage("OnLinkCompleted")

        step("startNotificationPolling")
        GartelorLinkBridge.startNotificationPolling()
        awaitMessage("OnNotifications")

        step("trackPopupShow, trackPromoClick")
        GartelorLinkBridge.trackPopupShow()
        GartelorLinkBridge.trackPromoClick("linked")
        step("trackNotificationsShow with malformed JSON")
        GartelorLinkBridge.trackNotificationsShow("[1,2")

        step("showRewardHub")
        // The linking screen already sent one OnScreenPresented, so a plain awaitMessage would
        // pass at once; the wait below needs the count to grow.
        val presented = UnityPlayer.messages.count { "OnScreenPresented" in it }
        GartelorLinkBridge.showRewardHub(activity)
        awaitUntil { UnityPlayer.messages.count { "OnScreenPresented" in it } > presented }
        println("Reward hub screen shows ${shadowOf(shownWebView()).lastLoadedUrl}")
        step("the player closes the reward hub")
        pageCall(shownWebView(), "close")
        awaitMessage("OnScreenDismissed", after = presented)
        GartelorLinkBridge.stopNotificationPolling()
        // Gives work posted by the dismissal and the polling stop time to run before the test
        // ends.
        idle(500)
    }

    private fun step(name: String) = println("\n== $name")

    private fun awaitMessage(method: String, after: Int = 0) =
        awaitUntil { UnityPlayer.messages.drop(after).any { it.startsWith("GartelorLink.$method ") } }

    private fun awaitUntil(condition: () -> Boolean) {
        // After 15 seconds, check throws IllegalStateException with the message below.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out; is the API stand-in running?" }
            idle(10)
        }
    }

    private fun idle(ms: Long) {
        // Robolectric's main looper runs queued tasks only when idled, so work posted from
        // background threads during the sleep runs in the second idle.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Throws if no dialog has been shown or its window holds no WebView.
     */
    private fun shownWebView(): WebView = findWebView(ShadowDialog.getLatestDialog().let(Dialog::getWindow)!!.decorView)!!

    /**
     * Depth-first search: the view itself if it is a WebView, otherwise the first WebView among
     * its children in order, otherwise null.
     */
    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) }
        }

    /** What the page's script does: GartelorLink.statusChanged(), GartelorLink.close(). */
    private fun pageCall(webView: WebView, method: String) {
        // Returns the object the screen added with addJavascriptInterface under this name.
        val page = shadowOf(webView).getJavascriptInterface("GartelorLink")
        // getMethod with no parameter types finds only public methods that take no arguments, so
        // failed(reason) cannot be called this way.
        page.javaClass.getMethod(method).invoke(page)
    }

    /**
     * Reading responseCode sends the request; the connection is closed once the code is read.
     */
    private fun visit(url: String): Int = (URL(url).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }
}
