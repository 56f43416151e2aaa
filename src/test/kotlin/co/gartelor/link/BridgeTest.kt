/*
 * Drives the Unity bridge and checks the JSON messages it posts back through UnityPlayer, recorded
 * as a prefixed method name, a space and a payload. The first test walks through init, linking,
 * polling and tracking against the stub. The others feed malformed input, mapped errors and screen
 * dismissals straight to the bridge.
 */
package co.gartelor.link

import app.errors.ErrorMapper
import app.network.HttpStatusException
import app.network.NetworkErrors.HttpResponseException
import bridge.BridgeJson
import bridge.BridgeScreenDismissedResponse
import bridge.ScreenDismissedNotifier
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.bridge.GartelorLinkBridge
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.MissingFieldException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.IOException

class BridgeTest : SdkTest() {
    /**
     * The message list is shared state, so it is emptied before each test.
     */
    @Before
    fun clearUnity() = UnityPlayer.messages.clear()

    /**
     * The trailing space keeps one method name from matching a longer one; the payload is
     * everything after the first space.
     */
    private fun sent(method: String) =
        UnityPlayer.messages.filter { it.startsWith("GartelorLink.$method ") }.map { it.substringAfter(' ') }

    @Test
    fun unityCallsReachTheSdkAndCallbacksReachUnity() {
        // afid is blank, yet init succeeds because gaid alone satisfies the identifier check.
        GartelorLinkBridge.initialize(activity, """{"integrationKey":"$KEY","gaid":"gaid-1","accountId":"$ACCOUNT","afid":""}""")
        awaitUntil { sent("OnStatusChanged").isNotEmpty() }
        assertEquals(listOf("""{"status":"eligible"}"""), sent("OnStatusChanged"))
        assertTrue(sent("OnNativeLog").any { "\"tag\":\"GartelorLink.Lifecycle\"" in it })

        // "home_banner" is not a PlacementType value, and the shown URL still carries sub2=popup,
        // so an unknown placement ends up as popup.
        GartelorLinkBridge.startLinking(activity, "home_banner")
        awaitUntil { sent("OnScreenPresented").isNotEmpty() }
        assertEquals(listOf("""{"screen":"linking"}"""), sent("OnScreenPresented"))
        assertTrue("sub2=popup" in shownUrl())
        visit(shownUrl())
        pageCall("close")
        awaitUntil { sent("OnLinkCompleted").isNotEmpty() }
        assertEquals("""{"status":"linked"}""", sent("OnStatusChanged").last())
        assertEquals(listOf("""{"screen":"linking","result":"completed","error":null}"""), sent("OnScreenDismissed"))

        GartelorLinkBridge.startNotificationPolling()
        awaitUntil { sent("OnNotifications").isNotEmpty() }
        assertTrue(sent("OnNotifications").single().startsWith("""{"notifications":[{"id":"""))
        GartelorLinkBridge.trackPromoClick("linked")
        GartelorLinkBridge.trackNotificationsShow("""{"notificationIds":["n-1"]}""")
        awaitUntil { "link_promo_click" in eventNames() && "link_notifications_show" in eventNames() }
        // Polling and tracking after linking do not repeat OnLinkCompleted.
        assertEquals(1, sent("OnLinkCompleted").size)
        // Bridge events carry platform "unity", where InitTest's direct init sends "android".
        assertTrue(stub.events().all { it.platform == "unity" })
    }

    @Test
    fun malformedRequestsReportErrorsToUnity() {
        GartelorLinkBridge.initialize(activity, "{integrationKey")
        // A bare array where an object with notificationIds is expected fails to parse and comes
        // back as code "unexpected", not as an exception.
        GartelorLinkBridge.trackNotificationsShow("[\"n-1\"]")
        assertEquals(
            listOf(
                """{"code":"invalidConfiguration","message":"Failed to parse initialize request"}""",
                """{"code":"unexpected","message":"Failed to parse notification ids"}""",
            ),
            sent("OnError"),
        )
    }

    @Test
    fun errorsReachUnityWithTheirCodes() {
        // 403 has no code of its own and maps to serverError. An HttpResponseException on a 200
        // response, wrapped by ErrorMapper.catching, maps to unexpected.
        val failures = listOf(
            HttpStatusException(429, "slow down") to "rateLimited",
            HttpStatusException(403, "forbidden") to "serverError",
            IOException("offline") to "networkFailure",
            ErrorMapper.catching { throw HttpResponseException(200, "/v1/status", IllegalStateException()) }.exceptionOrNull()!! to "unexpected",
            GartelorLinkError.SdkDisabled() to "disabled",
            GartelorLinkError.InvalidState("x") to "invalidState",
            GartelorLinkError.LinkingError("x") to "linkingFailed",
        )
        failures.forEach { (failure, _) -> GartelorLinkBridge.sendError(ErrorMapper.map(failure)) }
        // Only the code field of each OnError payload is compared, in the order the failures were
        // sent.
        assertEquals(failures.map { it.second }, sent("OnError").map { it.substringAfter("\"code\":\"").substringBefore('"') })
    }

    @Test
    @OptIn(ExperimentalSerializationApi::class)
    fun failedDismissalCarriesTheScreensErrorCode() {
        // Constructing the notifier is enough to post the message. A Failed result on the offer
        // screen yields error code offerFailed, with the reason as its message.
        ScreenDismissedNotifier(InAppScreenType.OFFER, InAppScreenResult.Failed("timeout"))
        ScreenDismissedNotifier(InAppScreenType.REWARD_HUB, InAppScreenResult.Cancelled)
        assertEquals(
            listOf(
                """{"screen":"offer","result":"failed","error":{"code":"offerFailed","message":"timeout"}}""",
                """{"screen":"reward_hub","result":"cancelled","error":null}""",
            ),
            sent("OnScreenDismissed"),
        )
        // error has no default, so it must be present even when it is null; leaving it out throws.
        assertThrows(MissingFieldException::class.java) {
            BridgeJson.JSON.decodeFromString<BridgeScreenDismissedResponse>("""{"screen":"offer","result":"failed"}""")
        }
    }
}
