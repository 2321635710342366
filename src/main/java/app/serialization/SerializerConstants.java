/*
 * Holds one shared zero-length KSerializer array so callers can reuse it instead of allocating a
 * new one.
 */
package app.serialization;

import kotlinx.serialization.KSerializer;

public abstract class SerializerConstants {
    public static final KSerializer[] emptySerializers = new KSerializer[0];
}
