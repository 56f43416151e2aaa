/*
 * Covers how init settles a status and when it builds, keeps or drops the controller held in sdk.
 * A refused config or an unusable device never gets a controller, a refused key goes Disabled, and
 * an identical config keeps the running one.
 */
package co.gartelor.link

import android.os.Build
import co.gartelor.link.api.Config
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.Status
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class InitTest : SdkTest() {
    @Test
    fun initResolvesStatusAndStartsSession() {
        init()
        assertEquals(listOf<Status>(Status.Eligible), statuses)
        awaitEvent("session_start")
        assertEquals("""{"orientation":"portrait"}""", params("session_start"))
        assertEquals("android", stub.events().single { it.name == "session_start" }.platform)
    }

    @Test
    fun invalidConfigurationIsRefusedBeforeAnythingStarts() {
        // A blank key and a 4-second polling interval are each refused.
        init(Config("  ", gaid = "gaid-1"))
        init(Config(KEY, gaid = "gaid-1", notificationsPollingIntervalSec = 4))
        assertEquals(2, errors.count { it is GartelorLinkError.InvalidConfiguration })
        assertTrue(statuses.isEmpty())
        assertNull(GartelorLink.sdk)
    }

    @Test
    fun oldOsOrMissingIdentifiersMakeLinkingUnavailable() {
        // API level 24 counts as too old; the finally restores the real level for later tests.
        GartelorLink.currentSdkInt = 24
        try {
            init()
        } finally {
            GartelorLink.currentSdkInt = Build.VERSION.SDK_INT
        }
        // A blank gaid leaves no identifier, so linking is not available.
        init(Config(KEY, gaid = " ", accountId = ACCOUNT))
        assertEquals(2, statuses.count { it is Status.NotAvailable })
        assertEquals(2, errors.count { it is GartelorLinkError.InvalidState })
        assertNull(GartelorLink.sdk)
    }

    @Test
    fun refusedKeyTurnsOnTheKillswitch() {
        // The stub refuses this key, so the config fetch fails with a server error and no session
        // starts.
        init(Config("revoked-key", gaid = "gaid-1"))
        awaitUntil { errors.any { it is GartelorLinkError.SdkDisabled } }
        assertEquals(listOf<Status>(Status.Disabled), statuses)
        awaitEvent("link_sdk_disabled")
        assertEquals("""{"reason":"config_fetch_failed","error":"server"}""", params("link_sdk_disabled"))
        assertFalse("session_start" in eventNames())
    }

    @Test
    fun sameConfigKeepsTheControllerAndAnotherReplacesIt() {
        init()
        val first = GartelorLink.sdk!!
        // Called directly so the test can wait for the log saying the identical config was
        // ignored.
        GartelorLink.init(activity, Config(KEY, gaid = "gaid-1", accountId = ACCOUNT), logger)
        awaitUntil { logs.any { "same config - ignoring" in it } }
        assertSame(first, GartelorLink.sdk)
        init(Config(KEY, gaid = "gaid-2", accountId = ACCOUNT))
        awaitUntil { GartelorLink.sdk !== first }
        // The replaced controller's scope is cancelled.
        assertFalse(first.scope.isActive)
        // A replacing config that fails the identifier check leaves no controller at all.
        init(Config(KEY, gaid = " ", accountId = ACCOUNT))
        assertNull(GartelorLink.sdk)
    }
}
