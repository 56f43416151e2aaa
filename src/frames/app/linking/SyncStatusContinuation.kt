/*
 * Carries the saved state of syncStatusWithWebView; the incoming Result goes into input, result is
 * a separate slot, and the method is re-entered with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.linking

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SyncStatusContinuation(
    private val owner: LinkingController,
    completion: Continuation<Any?>?,
) : ContinuationImpl(
    completion
) {
    @JvmField
    var input: Any? = null

    @JvmField
    var result: Any? = null

    @JvmField
    var label: Int = 0

    public override fun invokeSuspend(obj: Result<Any?>): Any? {
        this.input = obj
        // ORing in the sign bit keeps the step, so label 3 becomes -2147483645.
        this.label = this.label or Int.MIN_VALUE
        val awaitedResult = owner.syncStatusWithWebView(this)
        return awaitedResult
    }
}
