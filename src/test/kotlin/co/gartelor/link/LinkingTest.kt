/*
 * Runs linking both in the in-app webview and in an external browser. It also checks how the
 * linking URL's query is rebuilt, cancelling with back, and that only one in-app screen shows at a
 * time.
 */
package co.gartelor.link

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import co.gartelor.link.api.Config
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.PlacementType
import co.gartelor.link.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LinkingTest : SdkTest() {
    @Test
    fun webviewLinkingLinksTheAccountOnce() {
        init()
        // startLinking suspends until the screen is dismissed, so it runs in its own coroutine
        // while the test drives the page.
        val linking = launch { GartelorLink.startLinking(activity) }
        awaitUntil { presented == listOf(InAppScreenType.LINKING) }
        val url = Uri.parse(shownUrl())
        // With no placement given, sub2 is "popup"; account_id comes from the config.
        assertEquals(listOf("popup", ACCOUNT), listOf(url.getQueryParameter("sub2"), url.getQueryParameter("account_id")))
        assertEquals(200, visit(url.toString()))
        // The page reports the status change before closing, and link_completed is still sent only
        // once.
        pageCall("statusChanged")
        pageCall("close")
        awaitUntil { linking.isCompleted }
        assertTrue(statuses.last() is Status.Linked)
        assertEquals(listOf(InAppScreenType.LINKING to InAppScreenResult.Completed), dismissed)
        assertEquals(listOf((statuses.last() as Status.Linked).linkedAt), completions)
        awaitEvent("link_completed")
        assertEquals(1, eventNames().count { it == "link_completed" })
        assertEquals("""{"strategy":"webview","placement":"popup"}""", params("link_started"))
    }

    @Test
    fun browserLinkingIsCheckedOnReturnToTheForeground() {
        // This key's config selects the browser strategy, so linking opens an ACTION_VIEW intent
        // instead of a dialog.
        init(Config(BROWSER_KEY, gaid = "gaid-1", accountId = ACCOUNT))
        awaitUntil { GartelorLink.sdk!!.lifecycleObserver.isRegistered }
        run { GartelorLink.startLinking(activity) }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        visit(intent.dataString!!)
        // The status is checked again when the app returns to the foreground, and that completes
        // linking here.
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        awaitUntil { completions.size == 1 }
        assertTrue(statuses.last() is Status.Linked)
        assertTrue("link_browser_opened" in eventNames())
    }

    @Test
    @Suppress("DEPRECATION")
    fun backOnTheLinkingScreenCancels() {
        init()
        launch { GartelorLink.startLinking(activity) }
        awaitUntil { presented.isNotEmpty() }
        // Back on the dialog cancels without changing the status.
        ShadowDialog.getLatestDialog().onBackPressed()
        awaitUntil { cancellations == 1 }
        assertEquals(listOf(InAppScreenType.LINKING to InAppScreenResult.Cancelled), dismissed)
        awaitEvent("link_failed")
        assertEquals("""{"reason":"user_cancelled"}""", params("link_failed"))
        assertEquals(listOf<Status>(Status.Eligible), statuses)
    }

    @Test
    fun linkingUrlGetsFreshClickIdPlacementAndAccount() {
        init()
        // A stored URL with stale click_id, sub2 and account_id, plus parameters the SDK does not
        // set.
        GartelorLink.sdk!!.linkingState.linkingUrl =
            "${stub.baseUrl()}/link?token=t&click_id=old&sub2=old&account_id=old&lang=en"
        launch { GartelorLink.startLinking(activity, PlacementType.REWARD_HUB) }
        awaitUntil { presented.isNotEmpty() }
        val url = Uri.parse(shownUrl())
        // The other parameters keep their place; the three SDK parameters are dropped and added
        // again at the end, in this order.
        assertEquals(listOf("token", "lang", "click_id", "sub2", "account_id"), url.queryParameterNames.toList())
        assertNotEquals("old", url.getQueryParameter("click_id"))
        assertEquals(listOf("reward_hub", ACCOUNT), listOf(url.getQueryParameter("sub2"), url.getQueryParameter("account_id")))
    }

    @Test
    fun onlyOneScreenShowsAtATime() {
        linkInStub()
        init()
        launch { GartelorLink.showRewardHub(activity) }
        awaitUntil { presented.isNotEmpty() }
        // While the reward hub is showing, these calls neither present another screen nor dismiss
        // the current one.
        run { GartelorLink.showOffer(activity) }
        run { GartelorLink.engage(activity) }
        assertEquals(listOf(InAppScreenType.REWARD_HUB), presented)
        assertTrue(dismissed.isEmpty())
    }
}
