/*
 * Carries the saved state of startLinking, with slots for a state, a value, a String key and a
 * UUID that persist between suspensions; resuming re-enters startLinking with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.linking

import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class StartLinkingContinuation(
    private val owner: LinkingController,
    completion: Continuation<Any?>?,
) : ContinuationImpl(
    completion
) {
    @JvmField
    var input: Any? = null

    @JvmField
    var state: Any? = null

    @JvmField
    var value: Any? = null

    @JvmField
    var key: String? = null

    @JvmField
    var uuid: UUID? = null

    @JvmField
    var label: Int = 0

    public override fun invokeSuspend(obj: Result<Any?>): Any? {
        this.input = obj
        // Label 1 becomes -2147483647, with its step bits kept.
        this.label = this.label or Int.MIN_VALUE
        val awaitedResult = owner.startLinking(null, null, this)
        return awaitedResult
    }
}
