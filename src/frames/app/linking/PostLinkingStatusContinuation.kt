/*
 * Carries the saved state of fetchPostLinkingStatus, which the foreground handler reads as a
 * Result; resumed values come back boxed in a Result unless the call suspended again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.linking

import co.gartelor.link.api.Status
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class PostLinkingStatusContinuation(
    private val owner: LinkingController,
    completion: Continuation<Any?>?,
) : ContinuationImpl(
    completion
) {
    @JvmField
    var input: Any? = null

    /**
     * Typed slot for a Status kept across suspension; invokeSuspend itself never reads or writes
     * it.
     */
    @JvmField
    var status: Status? = null

    @JvmField
    var label: Int = 0

    public override fun invokeSuspend(obj: Result<Any?>): Any? {
        this.input = obj
        // Setting the sign bit keeps the step bits, so label 2 becomes -2147483646.
        this.label = this.label or Int.MIN_VALUE
        val awaitedResult = owner.fetchPostLinkingStatus(this)
        // A returned suspension marker is passed on as is, so the caller keeps waiting rather than
        // receiving it as a value.
        if (awaitedResult === COROUTINE_SUSPENDED) {
            return awaitedResult
        }
        // The raw result value is handed back boxed as a Result.
        return Result<Any?>(awaitedResult)
    }
}
