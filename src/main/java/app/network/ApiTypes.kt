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
        /** A Retry-After longer than this is not waited for, so the request fails at once. */
        private const val MAX_RETRY_AFTER_SECONDS = 60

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
                retryable = retryAfterSeconds == null || retryAfterSeconds <= MAX_RETRY_AFTER_SECONDS,
                message = message,
            )
        }
    }
}
