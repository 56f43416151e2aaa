/*
 * Wraps the observer's onForeground handler as a suspending block that takes a coroutine scope
 * (unused) and passes the stored tag.
 */
package app.linking

import co.gartelor.link.api.error
import co.gartelor.link.core.manager.SdkLifecycleObserver
import kotlinx.coroutines.CoroutineScope

internal class ForegroundCallback(
    private val observer: SdkLifecycleObserver,
    private val tag: String
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Any throwable from the handler is caught and logged here rather than propagating into
        // the calling coroutine.
        runCatching {
            observer.onForeground.invoke(tag)
        }.onFailure { throwable ->
            error(observer.logger, "GartelorLink.Lifecycle", "Error in onForeground callback: $throwable")
        }
    }
}
