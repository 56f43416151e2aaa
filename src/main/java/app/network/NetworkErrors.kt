package app.network

import java.io.IOException

object NetworkErrors {
    /** A 2xx response whose body was empty or could not be parsed. */
    class HttpResponseException(
        val statusCode: Int,
        val path: String,
        cause: Throwable,
    ) : IOException("Invalid [$statusCode] response for $path: ${cause.message}", cause)

    /** A status that may succeed later; retryAfterSeconds comes from the Retry-After header. */
    class RetryAfterException(
        statusCode: Int,
        val retryAfterSeconds: Int?,
        val retryable: Boolean,
        message: String,
    ) : HttpStatusException(statusCode, message)
}

/** The API answered with a non-2xx status. */
open class HttpStatusException(val statusCode: Int, message: String) : Exception(message)

/** A response body that does not match what the SDK expects. */
class DecodingException(message: String, cause: Throwable?) : Exception(message, cause)
