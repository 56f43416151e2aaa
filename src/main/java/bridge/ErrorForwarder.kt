/*
 * Captures one error; each later invocation passes it to GartelorLink.onError.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError

class ErrorForwarder(private val error: GartelorLinkError) : () -> Unit {
    override fun invoke() {
        GartelorLink.onError(error)
    }
}
