/*
 * Covers notification polling and one-off fetches for a linked account. It checks the cursor and
 * ETag carried between fetches and sessions, the need for a linked account, and the backoff after
 * failed polls.
 */
package co.gartelor.link

import co.gartelor.link.api.Config
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.Status
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL

class NotificationsTest : SdkTest() {
    @Test
    fun pollingDeliversNotificationsAndResumesAfterTheCursor() {
        // Notifications need a linked account, so the stub links it first.
        linkInStub()
        init()
        run { GartelorLink.startNotificationPolling() }
        awaitUntil { notifications.size == 1 }
        assertEquals("Account linked", notifications[0].single().title)
        awaitEvent("link_notifications_receive")
        assertEquals("""{"notification_ids":["${notifications[0].single().id}"]}""", params("link_notifications_receive"))

        // The fetch returns only this new notification, since it resumes after the cursor.
        stub.addNotification(KEY, ACCOUNT, "reward", "Reward", "You earned 100 coins")
        run { GartelorLink.fetchNotifications() }
        awaitUntil { notifications.size == 2 }
        assertEquals(listOf("Reward"), notifications[1].map { it.title })
        // A one-off fetch leaves the running poll job alone.
        assertTrue(pollJob()!!.isActive)

        run { GartelorLink.stopNotificationPolling() }
        assertNull(pollJob())
        // Stopping also clears the stored polling flag, not just the job.
        assertFalse(runBlocking { GartelorLink.sdk!!.notificationPoller.isPollingEnabled() })
    }

    @Test
    fun aNewSessionSendsTheETagTheLastOneReceived() {
        linkInStub()
        init()
        run { GartelorLink.fetchNotifications() }
        awaitUntil { notifications.size == 1 }
        // Reads the ETag the stub serves for this account straight from the server.
        val served = (URL("${stub.baseUrl()}/v1/notifications?account_id=$ACCOUNT&limit=20").openConnection() as HttpURLConnection)
            .run { setRequestProperty("X-Integration-Key", KEY); getHeaderField("ETag") }
        // Another gaid makes a new instance, which sends the ETag stored by the previous one.
        init(Config(KEY, gaid = "gaid-2", accountId = ACCOUNT))
        run { GartelorLink.fetchNotifications() }
        awaitUntil { logs.any { "If-None-Match" in it } }
        assertTrue(logs.contains("verbose GartelorLink.Network: → Header: If-None-Match: $served"))
    }

    @Test
    fun fetchNotificationsFetchesOnceWithoutPolling() {
        linkInStub()
        init()
        run { GartelorLink.fetchNotifications() }
        awaitUntil { notifications.size == 1 }
        // Fetching once does not start polling.
        assertNull(pollJob())
    }

    @Test
    fun notificationsNeedALinkedAccount() {
        init()
        run { GartelorLink.startNotificationPolling() }
        run { GartelorLink.fetchNotifications() }
        // Both calls are refused with InvalidState while the account is only eligible.
        assertEquals(2, errors.count { it is GartelorLinkError.InvalidState })
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun anotherAccountStartsFromTheBeginning() {
        linkInStub()
        init()
        run { GartelorLink.fetchNotifications() }
        awaitUntil { notifications.size == 1 }
        // Fetching for a different account gets that account's own first notification, with no
        // error.
        linkInStub("player-2")
        init(Config(KEY, gaid = "gaid-1", accountId = "player-2"))
        run { GartelorLink.fetchNotifications() }
        awaitUntil { notifications.size == 2 }
        assertTrue(errors.isEmpty())
    }

    @Test
    fun failedPollsBackOffUpToTheCap() {
        init()
        // Without linkInStub each restart fails with 403. The delays double from 60 and stop at
        // 300: 60, 120, 240, then 300 twice.
        repeat(5) { run { GartelorLink.sdk!!.notificationPoller.restartPolling() } }
        // Pulls the seconds out of each "next in Ns)" log line.
        val delays = logs.filter { "Polling fetch failed" in it }.map { it.substringAfter("next in ").substringBefore("s)") }
        assertEquals(listOf("60", "120", "240", "300", "300"), delays)
        assertEquals(403, (errors.last() as GartelorLinkError.ApiError).statusCode)
    }
}
