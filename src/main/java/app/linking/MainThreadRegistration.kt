/*
 * Registers the controller's lifecycle observer with the process lifecycle and its component
 * callbacks with the application context, then marks the observer registered.
 */
package app.linking

import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainThreadRegistration(
    private val controller: LinkingController
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val observer = controller.lifecycleObserver
        // Lifecycle observers must be added on the main thread.
        withContext(Dispatchers.Main) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
            observer.context.applicationContext.registerComponentCallbacks(observer.componentCallbacks)
            // The flag is set only after both registrations succeed, within the same main-thread
            // block, so a throw in either leaves it unset.
            observer.isRegistered = true
        }
    }
}
