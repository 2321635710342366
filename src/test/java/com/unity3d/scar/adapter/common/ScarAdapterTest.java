/*
 * Checks adapter.d with an activity, a unit id and a placement: an unknown placement is expected
 * to produce one reported error naming it, and a placement stored in adapter.b is expected to run
 * with the activity only once the main looper is idled.
 */
package com.unity3d.scar.adapter.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.RelativeLayout;

import ads.AdConfig;
import ads.AdObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScarAdapterTest {
    @Test
    public void showsTheStoredAdOnTheMainThreadAndReportsAMissingPlacement() {
        // Collects each object handed to the constructor's callback, so its size counts the
        // reported errors.
        List<b_2> errors = new ArrayList<>();
        k_2 adapter = new k_2(errors::add) {
            @Override
            public void e(Context context, RelativeLayout parent, AdConfig config, int width, int height, g_2 listener) {
            }

            @Override
            public void f(Context context, AdConfig config, h_2 adListener) {
            }

            @Override
            public void g(Context context, AdConfig config, i_2 adListener) {
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Activity> shownOn = new ArrayList<>();
        // The cast makes shownOn::add the stored object, so running it records the activity it is
        // given.
        adapter.b.put("level_end", (AdObject) shownOn::add);

        adapter.d(activity, "unit-1", "menu");
        assertEquals(1, errors.size());
        assertEquals("Could not find ad for placement 'menu'.", errors.get(0).message);

        adapter.d(activity, "unit-1", "level_end");
        // Nothing is recorded until the looper is idled, which shows that the call is posted to
        // the main thread.
        assertTrue(shownOn.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(activity), shownOn);
        // The stored placement adds no further error.
        assertEquals(1, errors.size());
    }
}
