/*
 * Wraps the observer's onStopped handler as a suspending block that passes the current screen
 * orientation as a string.
 */
package app.linking

import android.content.res.Configuration
import co.gartelor.link.api.error
import co.gartelor.link.core.manager.SdkLifecycleObserver
import kotlinx.coroutines.CoroutineScope

internal class StoppedCallback(
    private val observer: SdkLifecycleObserver
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Errors from reading the configuration or from the handler itself are caught and logged,
        // not rethrown.
        runCatching {
            // Only ORIENTATION_LANDSCAPE maps to "landscape"; every other value, such as undefined
            // or square, is reported as "portrait".
            val orientation = if (observer.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                "landscape"
            } else {
                "portrait"
            }
            observer.onStopped.invoke(orientation)
        }.onFailure { throwable ->
            error(observer.logger, "GartelorLink.Lifecycle", "Error in onStopped callback: $throwable")
        }
    }
}
