package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.TrackingEventType

/**
 * Records a PromoLoad event with the given state; must be called from a coroutine.
 */
internal suspend fun PromoLoadTracker(state: String) {
    GartelorLink.trackEvent(TrackingEventType.PromoLoad(state))
}
