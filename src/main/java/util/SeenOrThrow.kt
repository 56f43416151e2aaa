package util

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Returns [value] when [seen] has every bit of [goldenMask], i.e. every required field was read;
 * otherwise throws the MissingFieldException that names the missing fields of [descriptor].
 */
@OptIn(InternalSerializationApi::class)
internal fun <T> seenOrThrow(seen: Int, goldenMask: Int, descriptor: SerialDescriptor, value: T): T {
    if (seen and goldenMask != goldenMask) throwMissingFieldException(seen, goldenMask, descriptor)
    return value
}
