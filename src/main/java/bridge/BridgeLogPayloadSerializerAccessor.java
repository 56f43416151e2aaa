/*
 * Returns the shared BridgeLogPayloadSerializer.INSTANCE, so callers need not reach the static
 * field.
 */
package bridge;

import kotlinx.serialization.KSerializer;

public final class BridgeLogPayloadSerializerAccessor {
   public final KSerializer getSerializer() {
      return BridgeLogPayloadSerializer.INSTANCE;
   }
}
