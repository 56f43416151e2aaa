/*
 * Suspending wrapper that passes the given Context to GartelorLink.engage.
 */
package bridge

import android.content.Context
import co.gartelor.link.api.GartelorLink

suspend fun EngageAction(context: Context) {
    GartelorLink.engage(context)
}
