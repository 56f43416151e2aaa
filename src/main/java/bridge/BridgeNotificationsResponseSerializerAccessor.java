/*
 * Returns the shared BridgeNotificationsResponseSerializer.INSTANCE for code that obtains the
 * serializer through this accessor.
 */
package bridge;

import kotlinx.serialization.KSerializer;

public final class BridgeNotificationsResponseSerializerAccessor {
   public final KSerializer getSerializer() {
      return BridgeNotificationsResponseSerializer.INSTANCE;
   }
}
