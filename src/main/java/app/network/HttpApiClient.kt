/*
 * Sends HTTP requests through HttpURLConnection, logs each request and response with secret values
 * masked, and turns the outcome into a caller callback result or a thrown error. sendRequest gets
 * a ready connection from openConnection and branches on the status code: 304 goes to
 * onNotModified, a 2xx body goes to parseBody or onEmptyBody, and any other code becomes the
 * exception built by ApiErrorFactory from the decoded error body. withRetries wraps any block and
 * repeats it with delays for a small set of retryable failures. requestWithRetry joins the two for
 * requests with no extra headers and no 304 handling.
 */
package app.network

import app.network.ApiTypes.ApiErrorFactory
import app.network.ApiTypes.ErrorResponse
import app.network.ApiTypes.HttpMethod
import app.network.NetworkErrors.HttpResponseException
import app.network.NetworkErrors.RetryAfterException
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.debug
import co.gartelor.link.api.error
import co.gartelor.link.api.verbose
import co.gartelor.link.api.warning
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlin.math.min
import kotlin.random.Random

/**
 * defaultHeaders go on every request; a per-call header with the same key replaces the default,
 * because the right-hand map wins in `defaultHeaders + headers`.
 */
class HttpApiClient(
    private val defaultHeaders: Map<String, String>,
    private val logger: GartelorLogger,
) {
    private val secretKeys = listOf("token", "integrationKey", "gaid", "asid", "adid", "afid", "oaid")
    private val sensitiveHeaders = setOf("X-Integration-Key", "X-Gaid", "X-Asid", "X-Adid", "X-Afid", "X-Oaid")
    /**
     * Matches a JSON member with one of secretKeys and a quoted string value, e.g. `"token" :
     * "abc"` becomes `"token":"***"`; group 1 holds the key name.
     */
    private val secretBodyPattern = Regex(""""(${secretKeys.joinToString("|")})"\s*:\s*"[^"]*"""")
    /**
     * Matches query-style pairs up to the next `&` or quote, e.g. `gaid=123&x=1` becomes
     * `gaid=***&x=1`.
     */
    private val secretQueryPattern = Regex("(${secretKeys.joinToString("|")})=[^&\"]*")

    /**
     * onResponse gets a header lookup on the live connection, on both 304 and 2xx, before the
     * result callback runs; it is not called for error statuses.
     */
    fun sendRequest(
        endpoint: String,
        path: String,
        method: HttpMethod,
        body: String?,
        headers: Map<String, String>,
        onResponse: ((String?) -> String?) -> Unit,
        onNotModified: (() -> Any)?,
        onEmptyBody: (() -> Any)?,
        parseBody: (String) -> Any,
    ): Any {
        debug(logger, "GartelorLink.Network", "→ ${method.verb} $path")
        (defaultHeaders + headers).forEach { (key, value) ->
            val safeValue = if (key in sensitiveHeaders) "***" else value
            verbose(logger, "GartelorLink.Network", "→ Header: $key: $safeValue")
        }
        body?.let {
            val sanitized = it.replace(secretBodyPattern) { match ->
                """"${match.groupValues[1]}":"***""""
            }
            verbose(logger, "GartelorLink.Network", "→ Body: ${sanitized.replace(secretQueryPattern) {
                "${it.groupValues[1]}=***"
            }}")
        }

        // Declared outside the try so the finally block can release the connection on every exit
        // path.
        var conn: HttpURLConnection? = null
        try {
            conn = openConnection(endpoint, path, method, body, headers)
            val responseCode = conn.responseCode

            // A 304 is only valid when the caller passes onNotModified; otherwise it throws
            // IllegalStateException, which withRetries does not retry.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                debug(logger, "GartelorLink.Network", "← [304] Not Modified")
                if (onNotModified == null) {
                    throw IllegalStateException("Unexpected 304 response")
                }
                onResponse(conn::getHeaderField)
                return onNotModified()
            }

            if (responseCode in 200..299) {
                val responseBody = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val sanitizedResponse = responseBody.replace(secretBodyPattern) { match ->
                    """"${match.groupValues[1]}":"***""""
                }.replace(secretQueryPattern) { match ->
                    "${match.groupValues[1]}=***"
                }
                debug(logger, "GartelorLink.Network", "← [$responseCode] Body: $sanitizedResponse")
                onResponse(conn::getHeaderField)
                // Whitespace-only bodies count as empty; without onEmptyBody this throws
                // HttpResponseException carrying the status and path.
                if (responseBody.isBlank()) {
                    return onEmptyBody?.invoke()
                        ?: throw HttpResponseException(
                            responseCode, path,
                            IllegalStateException("Empty response body")
                        )
                }
                // Any parser exception is logged and wrapped so callers see the status code and
                // path.
                return runCatching { parseBody(responseBody) }.getOrElse { e ->
                    error(logger, "GartelorLink.Network", "Failed to parse [$responseCode] response for $path: ${e.message}")
                    throw HttpResponseException(responseCode, path, e)
                }
            }

            // Only the integer-seconds form of Retry-After is read; any other form yields null.
            val retryAfterSeconds = conn.getHeaderField("Retry-After")?.toIntOrNull()
            // A missing error stream gives an empty string, which then fails to decode, so
            // parsedError is null.
            val errorBody = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val sanitizedError = errorBody.replace(secretBodyPattern) { match ->
                """"${match.groupValues[1]}":"***""""
            }.replace(secretQueryPattern) { match ->
                "${match.groupValues[1]}=***"
            }
            warning(logger, "GartelorLink.Network", "← [$responseCode] Error: $sanitizedError")
            val parsedError = runCatching {
                json.decodeFromString<ErrorResponse>(errorBody)
            }.getOrNull()

            throw ApiErrorFactory.create(
                statusCode = responseCode,
                retryAfterSeconds = retryAfterSeconds,
                errorResponse = parsedError,
            )
        } catch (e: HttpResponseException) {
            // Rethrown as is, ahead of the IOException clause, so it is not logged again as a
            // network error.
            throw e
        } catch (e: IOException) {
            // Timeouts, refused connections and unknown hosts pass through here unchanged, so
            // withRetries can classify them by type.
            error(logger, "GartelorLink.Network", "Network error: ${e.message}")
            throw e
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Runs block up to five times, passing the zero-based attempt number; the first success is
     * returned.
     */
    suspend fun withRetries(operation: String, block: suspend (attempt: Int) -> Any): Any {
        val maxAttempts = 5
        var lastError: Exception? = null
        for (attempt in 0..<maxAttempts) {
            try {
                return block(attempt)
            } catch (e: Exception) {
                val isRetryable = when (e) {
                    is RetryAfterException -> e.retryable
                    is SocketTimeoutException, is ConnectException, is UnknownHostException -> true
                    else -> false
                }
                // Every other exception type propagates at once, without a delay.
                if (!isRetryable) throw e
                lastError = e
                if (attempt >= maxAttempts - 1) {
                    error(logger, "GartelorLink.Network", "All retry attempts exhausted for $operation")
                    throw e
                }
                // A server-provided Retry-After wins; otherwise exponential backoff with jitter, capped at 30s.
                val delayMs = if (e is RetryAfterException && e.retryAfterSeconds != null) {
                    // The server's value is used as is, without the 30 s cap, e.g. Retry-After 45
                    // waits 45000 ms.
                    e.retryAfterSeconds * 1000L
                } else {
                    // Attempt 0 waits 800 to 1200 ms and attempt 3 waits 6400 to 9600 ms; attempt
                    // 4 throws instead of waiting, so the cap is never reached with five attempts.
                    val base = 1000L * (1 shl attempt)
                    val jitter = Random.nextDouble(0.8, 1.2)
                    min((base * jitter).toLong(), 30_000L)
                }
                warning(logger, "GartelorLink.Network", "Retry ${attempt + 1}/$maxAttempts for $operation after ${delayMs / 1000.0}s: ${e.message}")
                delay(delayMs)
            }
        }
        // Each pass through the loop either returns or throws, so this line runs only if
        // maxAttempts were zero or less.
        throw lastError ?: IllegalStateException("Retry loop exhausted with no error recorded")
    }

    /**
     * Sends the same body on every attempt and ignores response headers; a 304 ends in a
     * non-retryable IllegalStateException.
     */
    suspend fun requestWithRetry(
        endpoint: String,
        path: String,
        method: HttpMethod,
        body: String? = null,
        onEmptyBody: (() -> Any)? = null,
        parseBody: (String) -> Any,
    ): Any = withRetries(operation = path) { _ ->
        sendRequest(
            endpoint = endpoint,
            path = path,
            method = method,
            body = body,
            headers = emptyMap(),
            onNotModified = null,
            onEmptyBody = onEmptyBody,
            parseBody = parseBody,
            onResponse = { },
        )
    }

    private fun openConnection(
        endpoint: String,
        path: String,
        method: HttpMethod,
        body: String?,
        headers: Map<String, String>,
    ): HttpURLConnection {
        // Plain concatenation, so endpoint and path must supply the separating slash between them.
        val url = URL(endpoint + path)
        // URLs that don't open an HTTP connection (`file://`, `mailto:`, ...) are reported as an IOException.
        val conn = url.openConnection() as? HttpURLConnection
            ?: throw IOException("Unsupported (non-HTTP) URL: $endpoint$path")
        conn.requestMethod = method.verb
        // Both limits are in milliseconds; hitting either throws SocketTimeoutException, which
        // withRetries retries.
        conn.connectTimeout = 30_000
        conn.readTimeout = 30_000

        (defaultHeaders + headers).forEach { (key, value) ->
            conn.setRequestProperty(key, value)
        }

        body?.let {
            // Output is enabled only when there is a body to send.
            conn.doOutput = true
            // The caller never gets this connection when the write fails, so it is released here.
            try {
                conn.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(it)
                }
            } catch (e: IOException) {
                conn.disconnect()
                throw e
            }
        }

        return conn
    }

    companion object {
        private val json = Json {
            // Lets error bodies carry extra fields, and coerceInputValues turns unexpected nulls
            // or unknown enum values into defaults, so more error bodies decode to ErrorResponse.
            ignoreUnknownKeys = true
            encodeDefaults = true
            coerceInputValues = true
        }
    }
}
