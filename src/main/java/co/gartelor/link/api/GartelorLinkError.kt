/*
 * Defines the SDK's errors as a sealed Throwable with a fixed set of subclasses, each with a
 * message. ApiError, NetworkError and UnknownError can also keep the exception that caused them;
 * ErrorMapper turns thrown exceptions into these.
 */
package co.gartelor.link.api

/** Errors reported through [GartelorLink.onError] and [GartelorLink.onLinkFailed]. */
sealed class GartelorLinkError(
    override val message: String,
    cause: Throwable? = null,
) : Throwable(message, cause) {
    class InvalidConfiguration(message: String) : GartelorLinkError(message)

    /**
     * ErrorMapper fills statusCode from the HttpStatusException it maps.
     */
    class ApiError(val statusCode: Int, message: String, cause: Throwable? = null) : GartelorLinkError(message, cause)

    class NetworkError(message: String, cause: Throwable? = null) : GartelorLinkError(message, cause)

    /**
     * Without an argument, the message is "GartelorLink is disabled".
     */
    class SdkDisabled(message: String = "GartelorLink is disabled") : GartelorLinkError(message)

    class LinkingError(message: String) : GartelorLinkError(message)

    class InvalidState(message: String) : GartelorLinkError(message)

    class UnknownError(message: String, cause: Throwable? = null) : GartelorLinkError(message, cause)
}
