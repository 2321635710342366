/*
 * Abstract holder of a capacity and a value, with a static helper that sets a new capacity.
 */
package app.serialization;

public abstract class CapacityHolder {

    // Default-argument bridge: bit 0 of the mask means the capacity argument was omitted.
    public static void ensureCapacity(CapacityHolder capacityHolder, int capacity, int defaultMask, Object marker) {
        if (marker != null) {
            // A non-null marker aborts before the capacity is touched.
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: ensureCapacity");
        }
        if ((defaultMask & 1) != 0) {
            // With bit 0 set, the capacity argument is ignored and the current capacity grows by
            // one, e.g. 4 becomes 5.
            capacity = capacityHolder.getCapacity() + 1;
        }
        capacityHolder.setCapacity(capacity);
    }

    public abstract int getCapacity();

    public abstract Object getValue();

    public abstract void setCapacity(int i);
}
