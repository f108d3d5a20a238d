/*
 * Tests two views directly on the Robolectric application: the code view and the countdown bar.
 * The code view draws a new four-character code of letters and digits on click, and keeps an exact
 * measured size despite padding. The countdown bar calls its listener once its duration has
 * passed. Time advances only through idleFor, which steps the paused main looper in 16 ms frames.
 */
package com.pelnotra.data.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.pelnotra.data.sdk.PointsServerTestBase.idleFor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class CodeAndCountdownViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void clickDrawsANewFourCharacterCode() {
        VerifacationCodeView view = new VerifacationCodeView(context);
        String first = view.getCode();
        view.performClick();
        assertTrue(view.getCode().matches("[A-Za-z0-9]{4}"));
        assertNotEquals(first, view.getCode());
    }

    @Test
    public void exactSizeIsKeptWithPadding() {
        VerifacationCodeView view = new VerifacationCodeView(context);
        view.setPadding(8, 4, 8, 4);
        // With EXACTLY specs the measured size stays 120 by 40, whatever the padding.
        view.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(40, view.getMeasuredHeight());
    }

    @Test
    public void countdownEndsByCallingItsListener() {
        // While the choreographer is paused, frames run only as idleFor moves the clock.
        ShadowChoreographer.setPaused(true);
        final int[] ended = {0};
        new CircleProgressBar(context).startAnimation(5000, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ended[0]++;
            }
        });
        // idleFor rounds up to whole 16 ms frames. 4900 gives 307 frames, or 4912 ms, still short
        // of the 5000 ms end. The next 200 adds 13 frames, or 208 ms, reaching 5120 ms, so the
        // listener has run exactly once.
        idleFor(4900);
        assertEquals(0, ended[0]);
        idleFor(200);
        assertEquals(1, ended[0]);
    }
}
