/*
 * Turns process lifecycle events and configuration changes into coroutines on the shared scope,
 * each given the orientation name worked out at the moment of the event. Two registrations are
 * involved: this lifecycle observer and componentCallbacks on the application context. release
 * removes both and clears isRegistered; the code that registers them is expected to set that flag.
 */
package co.gartelor.link.core.manager

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.linking.BackgroundCallback
import app.linking.ForegroundCallback
import app.linking.StoppedCallback
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.error
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Follows the app's process lifecycle and orientation. Resume runs [onForeground], pause
 * [onBackground], stop [onStopped], and a new orientation [onOrientationChanged]; each gets the
 * current orientation ("portrait" or "landscape") and runs in [scope]. MainThreadRegistration
 * registers it; [release] undoes that.
 */
internal class SdkLifecycleObserver(
    val context: Context,
    private val scope: CoroutineScope,
    val onForeground: suspend (String) -> Unit,
    val onBackground: suspend (String) -> Unit,
    val onStopped: suspend (String) -> Unit,
    val onOrientationChanged: suspend (String) -> Unit,
    val logger: GartelorLogger,
) : LifecycleEventObserver {
    /**
     * Volatile because it is written on the main thread and read from others; release does nothing
     * while it is false.
     */
    @Volatile
    var isRegistered = false

    /**
     * The last orientation seen, read at construction, so only a real change reaches the
     * orientation callback.
     */
    @Volatile
    private var orientation = context.resources.configuration.orientation

    val componentCallbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            // Other configuration changes, such as locale, also arrive here and stop at this
            // check. The field is updated before the launch, so a second landscape configuration
            // after the first fires nothing.
            if (newConfig.orientation == orientation) return
            orientation = newConfig.orientation
            // Named from newConfig, because the context's resources may still show the old
            // orientation.
            val name = orientationName(newConfig.orientation)
            scope.launch {
                // A throwing callback is logged instead of failing the launched coroutine.
                runCatching { onOrientationChanged(name) }.onFailure { throwable ->
                    error(logger, "GartelorLink.Lifecycle", "Error in onOrientationChanged callback: $throwable")
                }
            }
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun onLowMemory() = Unit
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            // The orientation is read now, at the event, not later when the coroutine runs.
            Lifecycle.Event.ON_RESUME -> scope.launch(block = ForegroundCallback(this, orientationName()))
            Lifecycle.Event.ON_PAUSE -> scope.launch(block = BackgroundCallback(this, orientationName()))
            Lifecycle.Event.ON_STOP -> scope.launch(block = StoppedCallback(this))
            else -> Unit
        }
    }

    /** Must run on the main thread. */
    fun release() {
        if (!isRegistered) return
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        context.applicationContext.unregisterComponentCallbacks(componentCallbacks)
        isRegistered = false
    }

    /**
     * Any value other than landscape, including undefined, gives "portrait".
     */
    private fun orientationName(value: Int = context.resources.configuration.orientation): String =
        if (value == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
}
