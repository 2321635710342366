package ad.cache

public object CheckedWrapperFactory {
    /**
     * Each call returns a new serializer built from type.
     */
    public fun <T> createChecked(elementType: mf.d2_2, parameterName: String, type: mf.d2_2): CopyOnWriteListSerializer<T> = CopyOnWriteListSerializer<T>(type)
}
