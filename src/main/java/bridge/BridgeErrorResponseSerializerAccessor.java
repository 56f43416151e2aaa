/*
 * Exposes the shared BridgeErrorResponseSerializer.INSTANCE through an instance method.
 */
package bridge;

import kotlinx.serialization.KSerializer;

public final class BridgeErrorResponseSerializerAccessor {
   public final KSerializer getSerializer() {
      return BridgeErrorResponseSerializer.INSTANCE;
   }
}
