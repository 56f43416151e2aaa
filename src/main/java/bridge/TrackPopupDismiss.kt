/*
 * Suspending wrapper with no parameters that records a PopupDismiss tracking event.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.TrackingEventType

suspend fun TrackPopupDismiss() {
    GartelorLink.trackEvent(TrackingEventType.PopupDismiss)
}
