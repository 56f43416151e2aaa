/*
 * Carries the saved state of finishScreen; on resume it re-enters that method with itself and
 * wraps any plain returned value in a Result before handing it back.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.linking

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class AvailabilityResumeContinuation(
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
        // Setting the sign bit keeps the low bits intact, so label 3 turns into -2147483645.
        this.label = this.label or Int.MIN_VALUE
        val awaitedResult = owner.finishScreen(null, this)
        // The suspension marker has to go back unwrapped, because boxing it would make a
        // still-suspended call look finished.
        if (awaitedResult === COROUTINE_SUSPENDED) {
            return awaitedResult
        }
        // The raw result value is handed back boxed as a Result.
        return Result<Any?>(awaitedResult)
    }
}
