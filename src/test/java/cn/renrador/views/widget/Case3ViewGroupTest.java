/*
 * Drives Case3ViewGroup, three children in a 1080-wide layout, with synthetic vertical drags, and
 * checks that it settles page by page on scrollX values that are multiples of the width. A running
 * clock gives every event a later timestamp than the one before.
 */
package cn.renrador.views.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Case3ViewGroupTest {
    private static final int WIDTH = 1080;
    private Case3ViewGroup pager;
    /**
     * The clock is shared by all drags, so timestamps keep increasing across them.
     */
    private long time = 1000;

    @Before
    public void setUp() {
        pager = new Case3ViewGroup(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            pager.addView(new View(RuntimeEnvironment.getApplication()));
        }
        pager.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Layout gives every page the full 1080 width that the scroll assertions assume.
        pager.layout(0, 0, WIDTH, 1920);
    }

    /** A vertical drag from y0 to y1 in the given steps, each stepMs apart, then a release. */
    private void drag(float y0, float y1, int steps, long stepMs) {
        // All events of one drag share this down time.
        long down = time;
        send(down, MotionEvent.ACTION_DOWN, y0);
        for (int i = 1; i <= steps; i++) {
            time += stepMs;
            send(down, MotionEvent.ACTION_MOVE, y0 + (y1 - y0) * i / steps);
        }
        time += stepMs;
        send(down, MotionEvent.ACTION_UP, y1);
        // Lets the page animation run to its end.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Applies the scroller's final position to scrollX after the looper has advanced.
        pager.computeScroll();
        // Puts a 5 s gap between consecutive drags.
        time += 5000;
    }

    private void send(long down, int action, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, 500, y, 0);
        pager.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void flingsOnePageAndSettlesOnTheNearest() {
        // A fast 400 px upward drag over 50 ms moves forward one page.
        drag(1500, 1100, 4, 10);
        assertEquals(1, pager.getCurrentIndex());
        assertEquals(WIDTH, pager.getScrollX());

        // Slow drags: a third of a page settles back, more than half moves on.
        drag(1500, 1140, 12, 100);
        assertEquals(1, pager.getCurrentIndex());
        assertEquals(WIDTH, pager.getScrollX());
        drag(1500, 900, 12, 100);
        assertEquals(2, pager.getCurrentIndex());
        assertEquals(2 * WIDTH, pager.getScrollX());

        // The same fast drag downward goes back one page.
        drag(1100, 1500, 4, 10);
        assertEquals(1, pager.getCurrentIndex());
        assertEquals(WIDTH, pager.getScrollX());
    }

    @Test
    public void stopMoveJumpsToTheNearestPage() {
        pager.moveToIndex(2);
        // After 100 ms the animated scroll toward page 2 is only partway done.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        pager.computeScroll();
        // Adding half a width before the integer division rounds to the nearest page; for example
        // (1700 + 540) / 1080 = 2.
        int nearest = (pager.getScrollX() + WIDTH / 2) / WIDTH;
        pager.stopMove();
        assertEquals(nearest * WIDTH, pager.getScrollX());
        assertEquals(nearest, pager.getCurrentIndex());
        // mScroller is read directly to confirm the animation was stopped, not just the position
        // set.
        assertTrue(pager.mScroller.isFinished());
    }
}
