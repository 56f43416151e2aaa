/*
 * Converts BridgeScreenDismissedResponse to and from a structure with screen and result strings at
 * indices 0 and 1 and a nullable nested error at index 2. The error is handled by
 * BridgeErrorResponseSerializer.INSTANCE, so its own code and message fields are read and written
 * inside this structure by that serializer. deserialize collects a bit mask of the elements it
 * read and passes it to the constructor with the values, as the other serializers here do.
 */
package bridge;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

public final class BridgeScreenDismissedResponseSerializer implements GeneratedSerializer {
   public static final BridgeScreenDismissedResponseSerializer INSTANCE;
   public static final PluginGeneratedSerialDescriptor descriptor;

   @Override
   public final KSerializer[] childSerializers() {
      // getNullable wraps the error serializer so that null is an accepted value for element 2.
      // The array order must match the element indices.
      KSerializer errorSerializer = BuiltinSerializersKt.getNullable(BridgeErrorResponseSerializer.INSTANCE);
      StringSerializer stringSerializer = StringSerializer.INSTANCE;
      return new KSerializer[]{stringSerializer, stringSerializer, errorSerializer};
   }

   public final Object deserialize(Decoder decoder) {
      PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
      CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
      String screen = null;
      String result;
      BridgeErrorResponse error;
      // bit mask of the elements that were read
      int seen;
      if (composite.decodeSequentially()) {
         screen = composite.decodeStringElement(serialDescriptor, 0);
         result = composite.decodeStringElement(serialDescriptor, 1);
         // The nullable decode accepts an explicit null from the input. seen is then 7, with all
         // three bits set, even when error is null.
         error = (BridgeErrorResponse)composite.decodeNullableSerializableElement(serialDescriptor, 2, BridgeErrorResponseSerializer.INSTANCE, null);
         seen = 7;
      } else {
         boolean reading = true;
         seen = 0;
         result = null;
         error = null;

         while(reading) {
            // In unordered mode, screen sets bit 1, result sets bit 2 and error sets bit 4. For
            // example, input carrying only screen and error gives seen = 5 with result null.
            int index = composite.decodeElementIndex(serialDescriptor);
            if (index == CompositeDecoder.DECODE_DONE) {
               reading = false;
            } else if (index != 0) {
               if (index != 1) {
                  if (index != 2) {
                     // Any index outside 0 to 2 aborts decoding.
                     throw new UnknownFieldException(index);
                  }

                  // The current error is passed as the previous value. Reading a null still sets
                  // bit 4, so an explicit null is told apart from an absent element.
                  error = (BridgeErrorResponse)composite.decodeNullableSerializableElement(serialDescriptor, 2, BridgeErrorResponseSerializer.INSTANCE, error);
                  seen |= 4;
               } else {
                  result = composite.decodeStringElement(serialDescriptor, 1);
                  seen |= 2;
               }
            } else {
               screen = composite.decodeStringElement(serialDescriptor, 0);
               seen |= 1;
            }
         }
      }

      composite.endStructure(serialDescriptor);
      return new BridgeScreenDismissedResponse(seen, screen, result, error);
   }

   public SerialDescriptor getDescriptor() {
      return descriptor;
   }

   public void serialize(Encoder encoder, Object value) {
      BridgeScreenDismissedResponse response = (BridgeScreenDismissedResponse)value;
      PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
      CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
      composite.encodeStringElement(serialDescriptor, 0, response.screen);
      composite.encodeStringElement(serialDescriptor, 1, response.result);
      // A null error still goes through encodeNullableSerializableElement, which leaves the
      // representation of null to the encoder.
      composite.encodeNullableSerializableElement(serialDescriptor, 2, BridgeErrorResponseSerializer.INSTANCE, response.error);
      composite.endStructure(serialDescriptor);
   }

   public KSerializer[] typeParametersSerializers() {
      return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
   }

   static {
      BridgeScreenDismissedResponseSerializer serializer = new BridgeScreenDismissedResponseSerializer();
      INSTANCE = serializer;
      // The three elements are declared in the index order used above, and none is marked
      // optional.
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.link.bridge.BridgeScreenDismissedResponse", serializer, 3);
      serialDescriptor.addElement("screen", false);
      serialDescriptor.addElement("result", false);
      serialDescriptor.addElement("error", false);
      descriptor = serialDescriptor;
   }
}
