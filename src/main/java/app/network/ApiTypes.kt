package app.network

import kotlinx.serialization.Serializable

object ApiTypes {
    enum class HttpMethod(val verb: String) {
        GET("GET"),
        POST("POST"),
    }

    /** The API's error body, e.g. {"error":"unauthorized","message":"Unknown integration key"}. */
    @Serializable
    data class ErrorResponse(
        val error: String? = null,
        val message: String? = null,
    )

    object ApiErrorFactory {
        /**
         * 429 and 5xx become a [NetworkErrors.RetryAfterException], which withRetries retries;
         * every other status becomes a plain [HttpStatusException].
         */
        fun create(statusCode: Int, retryAfterSeconds: Int?, errorResponse: ErrorResponse?): HttpStatusException {
            val message = "HTTP $statusCode: ${errorResponse?.message ?: errorResponse?.error ?: "no error body"}"
            if (statusCode != 429 && statusCode < 500) return HttpStatusException(statusCode, message)
            return NetworkErrors.RetryAfterException(
                statusCode = statusCode,
                retryAfterSeconds = retryAfterSeconds,
                retryable = true,
                message = message,
            )
        }
    }
}
