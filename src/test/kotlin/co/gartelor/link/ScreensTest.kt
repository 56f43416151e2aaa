package co.gartelor.link

import android.content.Context
import android.net.Uri
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreensTest : SdkTest() {
    @Test
    fun engageStartsLinkingWhenEligible() {
        init()
        launch { GartelorLink.engage(activity) }
        awaitUntil { presented.isNotEmpty() }
        assertEquals(listOf(InAppScreenType.LINKING), presented)
        // sub2 carries the placement, so engage reports reward_hub here.
        assertEquals("reward_hub", Uri.parse(shownUrl()).getQueryParameter("sub2"))
    }

    @Test
    fun engageOpensTheRewardHubWhenLinked() {
        // Linking before init makes init resolve a Linked status.
        linkInStub()
        init()
        launch { GartelorLink.engage(activity) }
        awaitUntil { presented.isNotEmpty() }
        assertEquals(listOf(InAppScreenType.REWARD_HUB), presented)
        assertTrue("/reward-hub?" in shownUrl())
    }

    @Test
    fun offerAndRewardHubOpenWhenLinked() {
        linkInStub()
        init()
        val screens = listOf<Triple<suspend (Context) -> Unit, InAppScreenType, String>>(
            Triple(GartelorLink::showOffer, InAppScreenType.OFFER, "link_offer"),
            Triple(GartelorLink::showRewardHub, InAppScreenType.REWARD_HUB, "link_reward_hub"),
        )
        for ((show, type, event) in screens) {
            val screen = launch { show(activity) }
            awaitUntil { presented.lastOrNull() == type }
            // Acts as the page's GartelorLink.close(), ending the screen as Completed.
            pageCall("close")
            awaitUntil { screen.isCompleted }
            assertEquals(type to InAppScreenResult.Completed, dismissed.last())
            awaitUntil { "${event}_opened" in eventNames() && "${event}_closed" in eventNames() }
        }
    }

    @Test
    fun offerAndRewardHubDoNothingBeforeLinking() {
        init()
        // run waits for each call, so nothing shown afterwards means neither call opened a screen.
        run { GartelorLink.showOffer(activity) }
        run { GartelorLink.showRewardHub(activity) }
        assertTrue(presented.isEmpty())
        assertTrue(errors.isEmpty())
        assertTrue(eventNames().none { "opened" in it })
    }
}
