/*
 * Each invocation reads GartelorLink.onLinkCancelled afresh and invokes whatever handler it holds.
 */
package bridge

import co.gartelor.link.api.GartelorLink

object LinkCancelledForwarder : () -> Unit {
    override fun invoke() {
        GartelorLink.onLinkCancelled.invoke()
    }
}
