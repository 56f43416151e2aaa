/*
 * Suspending wrapper with no parameters that records a PopupCtaClick tracking event.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.TrackingEventType

suspend fun TrackPopupCtaClick() {
    GartelorLink.trackEvent(TrackingEventType.PopupCtaClick)
}
