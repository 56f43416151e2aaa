/*
 * Records a PromoClick tracking event carrying the given promo state; must be called from a
 * coroutine.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.PromoState
import co.gartelor.link.api.TrackingEventType

internal suspend fun PromoClickTracker(state: PromoState) {
    GartelorLink.trackEvent(TrackingEventType.PromoClick(state))
}
