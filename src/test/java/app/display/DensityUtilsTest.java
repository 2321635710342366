/*
 * Converts 3 dp at hdpi, where the density is 1.5: 3 × 1.5 = 4.5, and truncation to int gives 4,
 * not a rounded 5.
 */
package app.display;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DensityUtilsTest {
    @Test
    @Config(qualifiers = "hdpi")
    public void scalesByTheScreenDensityAndTruncates() {
        assertEquals(4, DensityUtils.dpToPx(3, RuntimeEnvironment.getApplication()));
    }
}
