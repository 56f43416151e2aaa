package app.linking

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.Status
import kotlinx.coroutines.flow.update

// Returns true when the transition into Linked is to be reported as a completed link.
internal class StatusChangeHandler(
    private val controller: LinkingController,
    private val newStatus: Status,
    private val notifyLinked: Boolean,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        val oldStatus: Status = controller.statusFlow.value
        // Stored even when equal, so callbacks below always see the new status.
        controller.statusFlow.update { newStatus }

        // An unchanged status fires no callbacks and does not restart polling.
        if (oldStatus == newStatus) {
            return false
        }

        GartelorLink.invokeOnStatusChanged(newStatus)
        val shouldStartPolling =
            newStatus is Status.Linked && controller.notificationPoller.isPollingEnabled()
        if (shouldStartPolling) {
            controller.notificationPoller.startPolling()
        }

        // Only a move from non-Linked into Linked counts, and only when the caller asked for it.
        val shouldNotifyLinked =
            notifyLinked &&
                oldStatus !is Status.Linked &&
                newStatus is Status.Linked
        if (!shouldNotifyLinked) return false

        val linkedAt = (newStatus as Status.Linked).linkedAt
        val activeScreen = controller.screenManager.activeType
        // While a screen is open, linkedAt goes into pendingLinkedAt and the completion callback is
        // not fired.
        if (activeScreen != null) {
            controller.pendingLinkedAt = linkedAt
        } else {
            GartelorLink.invokeOnLinkCompleted(linkedAt)
        }

        return shouldNotifyLinked
    }
}
