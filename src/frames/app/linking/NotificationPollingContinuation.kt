/*
 * Carries the saved state of startNotificationPolling; each resume stores the incoming Result in
 * result and re-enters that method with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.linking

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class NotificationPollingContinuation(
    private val owner: LinkingController,
    completion: Continuation<Any?>?,
) : ContinuationImpl(
    completion
) {
    @JvmField
    var result: Any? = null

    @JvmField
    var label: Int = 0

    public override fun invokeSuspend(obj: Result<Any?>): Any? {
        this.result = obj
        // The sign bit is set on top of the step number, so label 4 becomes -2147483644.
        this.label = this.label or Int.MIN_VALUE
        val awaitedResult = owner.startNotificationPolling(this)
        return awaitedResult
    }
}
