/*
 * Runs block inside runCatching and returns a Result; anything thrown is logged under the
 * GartelorLink.Lifecycle tag and not rethrown.
 */
package bridge

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.error

inline fun <T> safeInvokeCallback(block: () -> T): Result<T> =
    runCatching(block).onFailure { error -> GartelorLink.logger.error("GartelorLink.Lifecycle", "Uncaught exception in SDK callback: $error") }
