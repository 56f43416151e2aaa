/*
 * Keeps one in-app screen type and, when run in a coroutine scope, forwards it to
 * GartelorLink.invokeOnScreenPresented, returning that call's Result unchanged.
 */
package app.linking

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.InAppScreenType
import kotlinx.coroutines.CoroutineScope

internal class InAppScreenPresentedHandler(
    private val type: InAppScreenType,
) : suspend (CoroutineScope) -> Result<Any?> {
    override suspend fun invoke(scope: CoroutineScope): Result<Any?> {
        return GartelorLink.invokeOnScreenPresented(this.type)
    }
}
