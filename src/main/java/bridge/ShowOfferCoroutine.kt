/*
 * Builds a suspend block that calls GartelorLink.showOffer with the captured Context when
 * launched.
 */
package bridge

import android.content.Context
import co.gartelor.link.api.GartelorLink
import kotlinx.coroutines.CoroutineScope

internal fun ShowOfferCoroutine(context: Context): suspend CoroutineScope.() -> Unit = {
    GartelorLink.showOffer(context)
}
