/*
 * Carries the saved state of reportScreenResult; resuming stores the incoming Result in input and
 * re-enters that method with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.linking

import co.gartelor.link.api.InAppScreenResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ReportScreenResultContinuation(
    private val owner: LinkingController,
    completion: Continuation<Any?>?,
) : ContinuationImpl(
    completion
) {
    @JvmField
    var input: Any? = null

    /**
     * Holds an InAppScreenResult.Failed across suspension; invokeSuspend leaves it untouched.
     */
    @JvmField
    var failure: InAppScreenResult.Failed? = null

    @JvmField
    var label: Int = 0

    public override fun invokeSuspend(obj: Result<Any?>): Any? {
        this.input = obj
        // ORing in Int.MIN_VALUE keeps the low bits, so label 1 becomes -2147483647.
        this.label = this.label or Int.MIN_VALUE
        val awaitedResult = owner.reportScreenResult(null, this)
        return awaitedResult
    }
}
