/*
 * Serializer contract that also exposes child and type-parameter serializers; the nested helper
 * returns a shared empty array for serializers that have no children.
 */
package app.serialization;

import kotlinx.serialization.KSerializer;

public interface ParameterizedSerializer extends KSerializer {
    abstract class SerializerHelper {

        public static KSerializer[] emptyChildSerializers(ParameterizedSerializer parameterizedSerializer) {
            return SerializerConstants.emptySerializers;
        }
    }

    KSerializer[] childSerializers();

    KSerializer[] typeParametersSerializers();
}
