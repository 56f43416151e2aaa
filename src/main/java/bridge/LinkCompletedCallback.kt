package bridge

import co.gartelor.link.api.GartelorLink

/**
 * Forwards a Link completion to the SDK's link-completed callback
 * with the given `completedId`.
 */
internal class LinkCompletedCallback(private val completedId: String) : () -> Unit {
    /**
     * completedId is passed to onLinkCompleted unchanged.
     */
    override fun invoke() = GartelorLink.onLinkCompleted(completedId)
}
