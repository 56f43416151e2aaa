package co.gartelor.link

import co.gartelor.link.api.Config
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.PromoState
import co.gartelor.link.api.Status
import co.gartelor.link.api.TrackingEventType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackingTest : SdkTest() {
    @Test
    fun everyEventTypeReachesTheApiWithItsParameters() {
        init()
        val expected = listOf(
            TrackingEventType.PromoLoad("shown") to """{"state":"shown"}""",
            TrackingEventType.PromoClick(PromoState.ELIGIBLE) to """{"state":"eligible"}""",
            TrackingEventType.NotificationsReceive(listOf("n-1", "n-2")) to """{"notification_ids":["n-1","n-2"]}""",
            TrackingEventType.NotificationsShow(listOf("n-1")) to """{"notification_ids":["n-1"]}""",
            TrackingEventType.NotificationClick("n-2") to """{"notification_id":"n-2"}""",
            TrackingEventType.PopupShow to "{}",
            TrackingEventType.PopupDismiss to "{}",
            TrackingEventType.PopupCtaClick to "{}",
        )
        expected.forEach { (event, _) -> run { GartelorLink.trackEvent(event) } }
        awaitUntil { expected.all { (event, _) -> event.type in eventNames() } }
        expected.forEach { (event, json) -> assertEquals(event.type, json, params(event.type)) }
    }

    @Test
    fun disabledSdkTracksNothing() {
        init(Config("revoked-key", gaid = "gaid-1"))
        awaitUntil { Status.Disabled in statuses }
        run { GartelorLink.trackEvent(TrackingEventType.PopupShow) }
        val queued = runBlocking { GartelorLink.getOrCreateEventsProvider(activity).read() }
        assertTrue((queued.map { it.name } + eventNames()).none { it == TrackingEventType.PopupShow.type })
    }
}
