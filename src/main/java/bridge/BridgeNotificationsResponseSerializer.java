/*
 * Serializes NotificationsResponse as a structure with one list element, notifications, at index
 * 0. Unlike the string-only serializers, this one does not build the element serializer itself. It
 * takes it from the lazily initialized NotificationsResponse.childSerializers array, so that array
 * must hold the list serializer at slot 0. The mask that deserialize passes to the constructor
 * uses only bit 0.
 */
package bridge;

import java.util.List;

import kotlin.Lazy;
import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class BridgeNotificationsResponseSerializer implements GeneratedSerializer {
   public static final BridgeNotificationsResponseSerializer INSTANCE;
   public static final PluginGeneratedSerialDescriptor descriptor;

   @Override
   public final KSerializer[] childSerializers() {
      // Calling getValue resolves the lazy entry, creating the element serializer on first use.
      return new KSerializer[]{NotificationsResponse.childSerializers[0].getValue()};
   }

   public final Object deserialize(Decoder decoder) {
      PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
      CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
      Lazy[] serializers = NotificationsResponse.childSerializers;
      // bit mask of the elements that were read
      int seen = 1;
      List notifications = null;
      if (composite.decodeSequentially()) {
         // Passing null as the previous value makes the list decode from scratch.
         notifications = (List)composite.decodeSerializableElement(serialDescriptor, 0, (DeserializationStrategy)serializers[0].getValue(), null);
      } else {
         boolean reading = true;
         seen = 0;

         while(reading) {
            int index = composite.decodeElementIndex(serialDescriptor);
            if (index == CompositeDecoder.DECODE_DONE) {
               reading = false;
            } else {
               if (index != 0) {
                  throw new UnknownFieldException(index);
               }

               // The list already decoded is passed as the previous value, which a collection
               // serializer may use when the element repeats. seen is simply set to 1 because
               // there is only one bit.
               notifications = (List)composite.decodeSerializableElement(serialDescriptor, 0, (DeserializationStrategy)serializers[0].getValue(), notifications);
               seen = 1;
            }
         }
      }

      composite.endStructure(serialDescriptor);
      // If the element never arrived, notifications stays null and seen stays 0.
      return new NotificationsResponse(seen, notifications);
   }

   public SerialDescriptor getDescriptor() {
      return descriptor;
   }

   public void serialize(Encoder encoder, Object value) {
      NotificationsResponse response = (NotificationsResponse)value;
      PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
      CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
      // Encoding uses the same lazy serializer that deserialize reads with, keeping the two
      // directions consistent.
      composite.encodeSerializableElement(serialDescriptor, 0, (SerializationStrategy)NotificationsResponse.childSerializers[0].getValue(), response.notifications);
      composite.endStructure(serialDescriptor);
   }

   public KSerializer[] typeParametersSerializers() {
      return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
   }

   static {
      BridgeNotificationsResponseSerializer serializer = new BridgeNotificationsResponseSerializer();
      INSTANCE = serializer;
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.link.bridge.BridgeNotificationsResponse", serializer, 1);
      serialDescriptor.addElement("notifications", false);
      descriptor = serialDescriptor;
   }
}
