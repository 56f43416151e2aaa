/*
 * Carries the saved state of LinkingController.shutdown and re-enters it with itself on every
 * resume, returning its value unchanged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.linking

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ShutdownContinuation(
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
        // The sign bit is added to the step number, so label 2 becomes -2147483646.
        this.label = this.label or Int.MIN_VALUE
        val awaitedResult = owner.shutdown(this)
        return awaitedResult
    }
}
