/*
 * Builds a CopyOnWriteListSerializer around the serializer passed as type.
 */
package ad.cache

import kotlinx.serialization.KSerializer

internal object CheckedWrapperFactory {
    fun <T> createChecked(elementType: KSerializer<T>, parameterName: String, type: KSerializer<T>): CopyOnWriteListSerializer<T> = CopyOnWriteListSerializer<T>(type)
}
