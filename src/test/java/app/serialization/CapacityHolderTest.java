/*
 * Checks CapacityHolder.ensureCapacity against a subclass whose capacity is a plain field the test
 * reads back, covering a zero request, an explicit request and a non-null last argument.
 */
package app.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapacityHolderTest {
    private static class Holder extends CapacityHolder {
        int capacity = 7;

        @Override
        public int getCapacity() {
            return capacity;
        }

        @Override
        public Object getValue() {
            return null;
        }

        @Override
        public void setCapacity(int i) {
            capacity = i;
        }
    }

    @Test
    public void anOmittedCapacityGrowsByOneAGivenOneIsSetAndASuperCallIsRefused() {
        Holder holder = new Holder();
        // Starting from 7, a request of 0 with 1 as the third argument leaves 7 + 1 = 8; a request
        // of 20 then sets 20 outright.
        CapacityHolder.ensureCapacity(holder, 0, 1, null);
        assertEquals(8, holder.capacity);
        CapacityHolder.ensureCapacity(holder, 20, 0, null);
        assertEquals(20, holder.capacity);
        assertThrows(UnsupportedOperationException.class,
                () -> CapacityHolder.ensureCapacity(holder, 0, 1, new Object()));
    }
}
