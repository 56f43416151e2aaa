package bridge;

import kotlinx.serialization.KSerializer;

public final class BridgeResponseSerializerAccessor {
   public final KSerializer getSerializer() {
      // Returns the shared instance held by LinkCompletedResponseSerializer.
      return LinkCompletedResponseSerializer.INSTANCE;
   }
}
