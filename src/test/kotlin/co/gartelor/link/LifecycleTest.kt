/*
 * Feeds process lifecycle events and a configuration change to the observer and checks the
 * session_change events they produce. It also checks that pause stops notification polling and
 * resume restarts it.
 */
package co.gartelor.link

import android.content.res.Configuration
import androidx.lifecycle.Lifecycle
import co.gartelor.link.api.GartelorLink
import org.junit.Assert.assertEquals
import org.junit.Test

class LifecycleTest : SdkTest() {
    /**
     * The params JSON of each session_change event, in the order the stub recorded them.
     */
    private fun sessionChanges() = stub.events().filter { it.name == "session_change" }.map { it.paramsJson }

    private fun change(state: String, orientation: String = "portrait") = """{"state":"$state","orientation":"$orientation"}"""

    @Test
    fun appLifecycleDrivesSessionEventsAndPolling() {
        linkInStub()
        init()
        run { GartelorLink.startNotificationPolling() }
        // Lifecycle events sent before the observer is registered would not reach it.
        awaitUntil { GartelorLink.sdk!!.lifecycleObserver.isRegistered && notifications.isNotEmpty() }

        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        awaitUntil { sessionChanges() == listOf(change("foreground")) }
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        // Pausing also stops polling.
        awaitUntil { sessionChanges().size == 2 && pollJob() == null }
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        awaitUntil { sessionChanges().size == 3 }
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // Resuming starts polling again.
        awaitUntil { sessionChanges().size == 4 && pollJob()?.isActive == true }
        // Only the new configuration is landscape; the context init was given still shows portrait.
        activity.application.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // The orientation change is reported as a foreground change with landscape orientation.
        awaitUntil { sessionChanges().size == 5 }

        assertEquals(
            listOf(change("foreground"), change("background"), change("stopped"), change("foreground"), change("foreground", "landscape")),
            sessionChanges(),
        )
    }
}
