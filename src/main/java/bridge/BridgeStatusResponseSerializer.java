/*
 * Serializes a one-element structure holding a status string at index 0. deserialize builds a
 * StatusResponse and serialize expects one. The bit mask passed to the constructor records whether
 * status was read.
 */
package bridge;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

public final class BridgeStatusResponseSerializer implements GeneratedSerializer {
   public static final BridgeStatusResponseSerializer INSTANCE;
   public static final PluginGeneratedSerialDescriptor descriptor;

   @Override
   public final KSerializer[] childSerializers() {
      // The single String serializer is for element 0.
      return new KSerializer[]{StringSerializer.INSTANCE};
   }

   public final Object deserialize(Decoder decoder) {
      PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
      CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
      // bit mask of the elements that were read
      int seen;
      String status;
      if (composite.decodeSequentially()) {
         // Sequential formats always supply the element, so seen is fixed at 1.
         status = composite.decodeStringElement(serialDescriptor, 0);
         seen = 1;
      } else {
         boolean reading = true;
         seen = 0;
         status = null;

         while(reading) {
            // Otherwise the loop reads until DECODE_DONE. If status never appears, it stays null
            // and seen stays 0, and any index other than 0 throws UnknownFieldException.
            int index = composite.decodeElementIndex(serialDescriptor);
            if (index == CompositeDecoder.DECODE_DONE) {
               reading = false;
            } else {
               if (index != 0) {
                  throw new UnknownFieldException(index);
               }

               status = composite.decodeStringElement(serialDescriptor, 0);
               seen |= 1;
            }
         }
      }

      composite.endStructure(serialDescriptor);
      return new StatusResponse(seen, status);
   }

   public SerialDescriptor getDescriptor() {
      return descriptor;
   }

   public void serialize(Encoder encoder, Object value) {
      // Any value that is not a StatusResponse makes this cast throw ClassCastException.
      StatusResponse response = (StatusResponse)value;
      PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
      CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
      composite.encodeStringElement(serialDescriptor, 0, response.status);
      composite.endStructure(serialDescriptor);
   }

   public KSerializer[] typeParametersSerializers() {
      return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
   }

   static {
      BridgeStatusResponseSerializer serializer = new BridgeStatusResponseSerializer();
      INSTANCE = serializer;
      // The descriptor declares one element, matching the single addElement call that follows.
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.link.bridge.BridgeStatusResponse", serializer, 1);
      serialDescriptor.addElement("status", false);
      descriptor = serialDescriptor;
   }
}
