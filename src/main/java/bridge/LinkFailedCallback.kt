/*
 * A deferred action that passes the stored link error to GartelorLink.onLinkFailed when invoked.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError

internal class LinkFailedCallback(private val error: GartelorLinkError) : () -> Unit {
    override fun invoke() = GartelorLink.onLinkFailed(error)
}
