/*
 * Records a PopupShow tracking event; being suspend, it must run in a coroutine.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.TrackingEventType

internal suspend fun PopupShowTracker() {
    GartelorLink.trackEvent(TrackingEventType.PopupShow)
}
