package bridge

import co.gartelor.link.api.GartelorLink

/**
 * Forwards a Link completion to the SDK's link-completed callback
 * with the given `linkedAt`.
 */
internal class LinkCompletedCallback(private val linkedAt: String) : () -> Unit {
    /**
     * linkedAt is passed to onLinkCompleted unchanged.
     */
    override fun invoke() = GartelorLink.onLinkCompleted(linkedAt)
}
