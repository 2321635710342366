/*
 * Checks sumTimes(1, 2, 4) as (1 + 2) × 4 = 12, a result that 1 + 2 × 4 = 9 and 1 × 2 + 4 = 6
 * would both miss.
 */
package app.resources2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArithmeticTest {
    @Test
    public void addsThenMultiplies() {
        assertEquals(12, Arithmetic.sumTimes(1, 2, 4));
    }
}
