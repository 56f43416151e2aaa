/*
 * Sends the request's event through the controller's tracker, then raises a flag shared by
 * reference with whoever built this block.
 */
package app.linking

import app.events.EventRequest
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class ReadyFlagSetter(
    private val controller: LinkingController,
    private val request: EventRequest,
    private val readyFlag: Ref.BooleanRef
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        controller.eventTracker.send(request.name, request.properties())
        // Set only after send returns, so if send throws the flag stays false.
        readyFlag.element = true
    }
}
