package bridge

import co.gartelor.link.api.GartelorLogger

/**
 * Logger for the Unity bridge: every entry becomes a [BridgeLogPayload] for [notifier], which
 * sends it to Unity's OnNativeLog.
 */
internal class BridgeLogger(private val notifier: (BridgeLogPayload) -> Unit) : GartelorLogger {
    override fun verbose(tag: String, message: String) = log("verbose", tag, message)

    override fun debug(tag: String, message: String) = log("debug", tag, message)

    override fun info(tag: String, message: String) = log("info", tag, message)

    override fun warning(tag: String, message: String) = log("warning", tag, message)

    override fun error(tag: String, message: String) = log("error", tag, message)

    private fun log(level: String, tag: String, message: String) {
        notifier(BridgeLogPayload(level, tag, message, System.currentTimeMillis().toString()))
    }
}
