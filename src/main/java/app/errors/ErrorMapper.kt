package app.errors

import app.network.DecodingException
import app.network.HttpStatusException
import app.network.NetworkErrors.HttpResponseException
import co.gartelor.link.api.GartelorLinkError
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/** Turns failures of API calls into the [GartelorLinkError]s that hosts receive. */
internal object ErrorMapper {
    /**
     * Runs [block] and returns its failure instead of throwing it; a response that could not be
     * read becomes a [DecodingException]. Cancellation is rethrown.
     */
    inline fun <T> catching(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpResponseException) {
            Result.failure(DecodingException("Unreadable response from ${e.path}", e))
        } catch (e: Exception) {
            Result.failure(e)
        }

    fun map(error: Throwable): GartelorLinkError =
        when (error) {
            is GartelorLinkError -> error
            is HttpStatusException -> GartelorLinkError.ApiError(error.statusCode, "API error: ${error.message}", error)
            is DecodingException, is HttpResponseException ->
                GartelorLinkError.UnknownError("Unexpected API response: ${error.message}", error)
            is IOException -> GartelorLinkError.NetworkError("Network error: ${error.message}", error)
            else -> GartelorLinkError.UnknownError("Unexpected error: $error", error)
        }

    fun toLinkError(error: Throwable): GartelorLinkError = map(error)
}

internal fun Throwable.toLinkError(): GartelorLinkError = ErrorMapper.map(this)
