/*
 * Builds a suspend block that starts linking with the captured Context and placement type once a
 * scope runs it.
 */
package bridge

import android.content.Context
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.PlacementType
import kotlinx.coroutines.CoroutineScope

internal fun StartLinkingCoroutine(
    context: Context,
    placementType: PlacementType,
): suspend CoroutineScope.() -> Unit = {
    GartelorLink.startLinking(context, placementType)
}
