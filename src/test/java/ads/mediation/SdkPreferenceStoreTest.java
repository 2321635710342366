/*
 * Checks that a store drops writes made before init, and that values written after init are read
 * back by another store initialised with the same context.
 */
package ads.mediation;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkPreferenceStoreTest {
    @Test
    public void gameLevelAndRestrictionSurviveANewStoreAndAreIgnoredBeforeInit() {
        Context context = RuntimeEnvironment.getApplication();
        SdkPreferenceStore before = new SdkPreferenceStore();
        before.setGameLevel(5);
        // The write before init is dropped, so the level still reads as the default 0.
        assertEquals(0, before.getGameLevel());

        SdkPreferenceStore store = new SdkPreferenceStore();
        store.init(context);
        store.setGameLevel(7);
        store.setAdRestrict("{\"banner\":1}");
        // A separate instance shows the values outlive the first object rather than sitting in its
        // fields.
        SdkPreferenceStore reopened = new SdkPreferenceStore();
        reopened.init(context);
        assertEquals(7, reopened.getGameLevel());
        assertEquals("{\"banner\":1}", reopened.getAdRestrict());
    }
}
