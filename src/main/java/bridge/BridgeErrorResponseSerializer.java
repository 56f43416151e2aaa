/*
 * Converts BridgeErrorResponse objects to and from any kotlinx.serialization format as a structure
 * of two strings: code at element index 0 and message at index 1. The static block builds the
 * single INSTANCE and the descriptor that serialize and deserialize share. The element indices
 * used in each encode and decode call must therefore match the order of the addElement calls
 * there. deserialize records which elements it read in a bit mask and hands the mask with the
 * values to the BridgeErrorResponse constructor, while serialize writes both elements every time.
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

public final class BridgeErrorResponseSerializer implements GeneratedSerializer {
   public static final BridgeErrorResponseSerializer INSTANCE;
   public static final PluginGeneratedSerialDescriptor descriptor;

   @Override
   public final KSerializer[] childSerializers() {
      StringSerializer stringSerializer = StringSerializer.INSTANCE;
      return new KSerializer[]{stringSerializer, stringSerializer};
   }

   public final Object deserialize(Decoder decoder) {
      PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
      CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
      String code;
      String message;
      // bit mask of the elements that were read
      int seen;
      // Sequential mode is for formats that supply every element in descriptor order, so both
      // strings are read directly and the mask is set to 3 (bits 0 and 1) without looping.
      if (composite.decodeSequentially()) {
         code = composite.decodeStringElement(serialDescriptor, 0);
         message = composite.decodeStringElement(serialDescriptor, 1);
         seen = 3;
      } else {
         boolean reading = true;
         seen = 0;
         code = null;
         message = null;

         while(reading) {
            // Here elements may arrive in any order or be absent, and each index sets its own bit.
            // For example, reading only message leaves seen at 2 and code null, and the
            // constructor decides what a missing element means.
            int index = composite.decodeElementIndex(serialDescriptor);
            if (index == CompositeDecoder.DECODE_DONE) {
               reading = false;
            } else if (index != 0) {
               if (index != 1) {
                  // Any index other than 0, 1 or DECODE_DONE fails the whole decode.
                  throw new UnknownFieldException(index);
               }

               message = composite.decodeStringElement(serialDescriptor, 1);
               seen |= 2;
            } else {
               code = composite.decodeStringElement(serialDescriptor, 0);
               seen |= 1;
            }
         }
      }

      // endStructure pairs with beginStructure and must come after the last element read.
      composite.endStructure(serialDescriptor);
      return new BridgeErrorResponse(seen, code, message);
   }

   public SerialDescriptor getDescriptor() {
      return descriptor;
   }

   public void serialize(Encoder encoder, Object value) {
      BridgeErrorResponse response = (BridgeErrorResponse)value;
      PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
      CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
      composite.encodeStringElement(serialDescriptor, 0, response.code);
      composite.encodeStringElement(serialDescriptor, 1, response.message);
      composite.endStructure(serialDescriptor);
   }

   public KSerializer[] typeParametersSerializers() {
      // There are no type parameters, so the interface default supplies the result.
      return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
   }

   static {
      BridgeErrorResponseSerializer serializer = new BridgeErrorResponseSerializer();
      INSTANCE = serializer;
      // The element count of 2 must agree with the two addElement calls that follow; false marks
      // each element as not optional.
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.link.bridge.BridgeErrorResponse", serializer, 2);
      serialDescriptor.addElement("code", false);
      serialDescriptor.addElement("message", false);
      descriptor = serialDescriptor;
   }
}
