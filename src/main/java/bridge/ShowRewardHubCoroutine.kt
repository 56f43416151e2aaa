/*
 * Builds a suspend block that calls GartelorLink.showRewardHub with the captured Context when
 * launched.
 */
package bridge

import android.content.Context
import co.gartelor.link.api.GartelorLink
import kotlinx.coroutines.CoroutineScope

internal fun ShowRewardHubCoroutine(context: Context): suspend CoroutineScope.() -> Unit = {
    GartelorLink.showRewardHub(context)
}
