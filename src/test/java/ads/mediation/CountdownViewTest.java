/*
 * Drives a CountdownView on Robolectric's main looper. It reads its length from the totalSeconds
 * attribute and ignores skip clicks while counting. Once two seconds have passed, it marks itself
 * finished, calls the finish listener once and then passes clicks to the skip listener.
 */
package ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountdownViewTest {
    @Test
    public void countsDownFromItsAttributeAndAcceptsSkipOnlyAtTheEnd() {
        CountdownView view = new CountdownView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.totalSeconds, "2").build());
        AtomicInteger finished = new AtomicInteger();
        AtomicInteger skipped = new AtomicInteger();
        view.setOnCountdownFinishedListener(finished::incrementAndGet);
        view.setOnSkipClickListener(skipped::incrementAndGet);

        view.start();
        // idle runs only tasks already due and does not move the clock, so the countdown is still
        // running when this click lands.
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
        assertEquals(0, skipped.get());

        // Moving the looper clock forward by the two seconds from the attribute is what ends the
        // countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(view.finished);
        assertEquals(1, finished.get());
        view.performClick();
        assertEquals(1, skipped.get());
    }
}
