package co.gartelor.link.api

/**
 * Diagnostics sink. Every level does nothing unless overridden, so a host overrides the levels it
 * wants.
 */
interface GartelorLogger {
    fun verbose(tag: String, message: String) {}

    fun debug(tag: String, message: String) {}

    fun info(tag: String, message: String) {}

    fun warning(tag: String, message: String) {}

    fun error(tag: String, message: String) {}

    companion object {
        /** Drops every entry. */
        val noOp: GartelorLogger = object : GartelorLogger {}
    }
}

fun verbose(logger: GartelorLogger, tag: String, message: String) = logger.verbose(tag, message)

fun debug(logger: GartelorLogger, tag: String, message: String) = logger.debug(tag, message)

fun info(logger: GartelorLogger, tag: String, message: String) = logger.info(tag, message)

fun warning(logger: GartelorLogger, tag: String, message: String) = logger.warning(tag, message)

fun error(logger: GartelorLogger, tag: String, message: String) = logger.error(tag, message)
