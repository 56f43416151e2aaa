package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.TrackingEventType

/**
 * Records a PromoLoad event for promoId; must be called from a coroutine.
 */
internal suspend fun PromoLoadTracker(promoId: String) {
    GartelorLink.trackEvent(TrackingEventType.PromoLoad(promoId))
}
