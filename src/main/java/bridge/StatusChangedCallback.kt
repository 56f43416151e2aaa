/*
 * No-argument callback that holds a Status and passes it to GartelorLink.onStatusChanged when
 * invoked.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.Status

class StatusChangedCallback(private val status: Status) : () -> Unit {
    override fun invoke() {
        GartelorLink.onStatusChanged.invoke(status)
    }
}
