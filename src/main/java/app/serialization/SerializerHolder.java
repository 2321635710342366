/*
 * Immutable wrapper around a single KSerializer set at construction.
 */
package app.serialization;

import kotlinx.serialization.KSerializer;

final class SerializerHolder {

    public final KSerializer serializer;

    public SerializerHolder(KSerializer kSerializer) {
        this.serializer = kSerializer;
    }
}
