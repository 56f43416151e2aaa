/*
 * Reads and writes BridgeLogPayload as a structure of four strings: level, tag, message and
 * timestamp, at element indices 0 to 3. The static block creates INSTANCE and the shared
 * descriptor before either method can run, and every index used in an encode or decode call has to
 * match the addElement order there. deserialize tracks the elements it read in a bit mask, which
 * it passes to the BridgeLogPayload constructor with the four values; any value not read stays
 * null. serialize writes all four elements in index order.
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

public final class BridgeLogPayloadSerializer implements GeneratedSerializer {
   public static final BridgeLogPayloadSerializer INSTANCE;
   public static final PluginGeneratedSerialDescriptor descriptor;

   @Override
   public final KSerializer[] childSerializers() {
      StringSerializer stringSerializer = StringSerializer.INSTANCE;
      // There is one String serializer per element, listed in index order from 0 to 3.
      return new KSerializer[]{stringSerializer, stringSerializer, stringSerializer, stringSerializer};
   }

   public final Object deserialize(Decoder decoder) {
      PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
      CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
      // bit mask of the elements that were read
      int seen;
      String level;
      String tag;
      String message;
      String timestamp;
      // In sequential mode all four elements are read in order and seen becomes 15, with bits 0
      // through 3 set.
      if (composite.decodeSequentially()) {
         level = composite.decodeStringElement(serialDescriptor, 0);
         tag = composite.decodeStringElement(serialDescriptor, 1);
         message = composite.decodeStringElement(serialDescriptor, 2);
         timestamp = composite.decodeStringElement(serialDescriptor, 3);
         seen = 15;
      } else {
         boolean reading = true;
         seen = 0;
         level = null;
         tag = null;
         message = null;
         timestamp = null;

         while(reading) {
            // In unordered decoding each index sets bit 1 << index. Reading only tag and timestamp
            // gives seen = 2 | 8 = 10, with level and message left null.
            int index = composite.decodeElementIndex(serialDescriptor);
            if (index == CompositeDecoder.DECODE_DONE) {
               reading = false;
            } else if (index != 0) {
               if (index != 1) {
                  if (index != 2) {
                     if (index != 3) {
                        // Any index outside 0 to 3 that is not DECODE_DONE aborts with
                        // UnknownFieldException.
                        throw new UnknownFieldException(index);
                     }

                     // A repeated index overwrites the earlier value, and because its bit is
                     // already set the mask does not change.
                     timestamp = composite.decodeStringElement(serialDescriptor, 3);
                     seen |= 8;
                  } else {
                     message = composite.decodeStringElement(serialDescriptor, 2);
                     seen |= 4;
                  }
               } else {
                  tag = composite.decodeStringElement(serialDescriptor, 1);
                  seen |= 2;
               }
            } else {
               level = composite.decodeStringElement(serialDescriptor, 0);
               seen |= 1;
            }
         }
      }

      composite.endStructure(serialDescriptor);
      // The constructor receives the mask together with the values and decides how to treat
      // missing elements.
      return new BridgeLogPayload(seen, level, tag, message, timestamp);
   }

   public SerialDescriptor getDescriptor() {
      return descriptor;
   }

   public void serialize(Encoder encoder, Object value) {
      BridgeLogPayload payload = (BridgeLogPayload)value;
      PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
      CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
      composite.encodeStringElement(serialDescriptor, 0, payload.level);
      composite.encodeStringElement(serialDescriptor, 1, payload.tag);
      composite.encodeStringElement(serialDescriptor, 2, payload.message);
      composite.encodeStringElement(serialDescriptor, 3, payload.timestamp);
      composite.endStructure(serialDescriptor);
   }

   public KSerializer[] typeParametersSerializers() {
      return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
   }

   static {
      BridgeLogPayloadSerializer serializer = new BridgeLogPayloadSerializer();
      INSTANCE = serializer;
      // The element count of 4 must agree with the four addElement calls below.
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.link.bridge.BridgeLogPayload", serializer, 4);
      serialDescriptor.addElement("level", false);
      serialDescriptor.addElement("tag", false);
      serialDescriptor.addElement("message", false);
      serialDescriptor.addElement("timestamp", false);
      descriptor = serialDescriptor;
   }
}
