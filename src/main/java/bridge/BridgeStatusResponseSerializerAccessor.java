/*
 * Returns BridgeStatusResponseSerializer.INSTANCE, the single instance created in that class's
 * static block.
 */
package bridge;

import kotlinx.serialization.KSerializer;

public final class BridgeStatusResponseSerializerAccessor {
   public final KSerializer getSerializer() {
      return BridgeStatusResponseSerializer.INSTANCE;
   }
}
