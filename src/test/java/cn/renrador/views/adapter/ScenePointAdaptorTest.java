/*
 * Drives ScenePointAdaptor with raw pen samples and records every event it emits. The tests check
 * how contact, hover and leave states become down, move, up, cancel and hover events. The scene is
 * half the T9A writing area, so every expected coordinate is the device value times 0.5. The
 * adaptor holds back one sample: a stroke ends at its last pressed sample, and the next stroke
 * begins at the contact that ended the previous one.
 */
package cn.renrador.views.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.symbol.DeviceType;

@RunWith(RobolectricTestRunner.class)
public class ScenePointAdaptorTest {
    /**
     * The width passed with every sample.
     */
    private static final float W = 4;
    /**
     * The stroke's fixed y, which must be 300 in every event after scaling.
     */
    private static final float Y = 600;
    /** The window is half the device's writing area. */
    private static final float SCALE = 0.5f;

    /** action, x, y, width, source of each output event */
    private final List<float[]> events = new ArrayList<>();
    /**
     * setUp recreates it before each test, so no state carries between tests.
     */
    private ScenePointAdaptor adaptor;

    @Before
    public void setUp() {
        // Records the action, coordinates, width and event source; the callback's third argument
        // is not recorded.
        adaptor = new ScenePointAdaptor((event, w, s) -> events.add(new float[]{event.getAction(),
                event.getX(), event.getY(), w, event.getSource()}));
        adaptor.setDeviceType(DeviceType.T9A);
        adaptor.setSceneSize(DevicePoint.getWidth(DeviceType.T9A, false) * SCALE,
                DevicePoint.getHeight(DeviceType.T9A, false) * SCALE);
        // Pressure mode is on by default, and one test turns it off.
        adaptor.setIsPressure(true);
    }

    /** Pen samples along y = Y from x = 200 to 1000. */
    private void stroke() {
        // Nine samples at x = 200, 300 ... 1000, each with pressure 800.
        for (int x = 200; x <= 1000; x += 100) {
            adaptor.in(x, Y, 800, W, (byte) 0x11);
        }
    }

    private int action(int i) {
        // Negative indexes count from the end, so -1 is the last event.
        return (int) events.get(i < 0 ? events.size() + i : i)[0];
    }

    /** Down at the first sample, moves along the path with positive widths, in window coordinates. */
    private void assertStroke(int end, float lastX) {
        float[] down = events.get(0);
        assertEquals(MotionEvent.ACTION_DOWN, action(0));
        // 200 device units become 100 in the half-size window.
        assertEquals(200 * SCALE, down[1], 1e-3f);
        assertEquals(Y * SCALE, down[2], 1e-3f);
        for (int i = 1; i < end; i++) {
            float[] e = events.get(i);
            assertEquals(MotionEvent.ACTION_MOVE, (int) e[0]);
            // Moves stay within the stroke, between the down's x and lastX times 0.5.
            assertTrue(e[1] >= down[1] && e[1] <= lastX * SCALE + 1e-3f);
            assertEquals(Y * SCALE, e[2], 1e-3f);
            assertTrue(e[3] > 0);
        }
        for (float[] e : events) {
            // Every event, the closing one included, carries T9A's value as its source.
            assertEquals(DeviceType.T9A.getValue(), (int) e[4]);
        }
    }

    @Test
    public void penStrokeEndsWithCancelWhenThePenLeaves() {
        stroke();
        // Zero pressure with state 0x00 marks the pen leaving.
        adaptor.in(1000, Y, 0, W, (byte) 0x00);

        int n = events.size();
        // Nine samples plus the cancel would make ten events at one each, so more than ten means
        // moves are added between samples.
        assertTrue(n > 10);
        assertStroke(n - 1, 1000);
        assertEquals(MotionEvent.ACTION_CANCEL, action(-1));
        // The cancel lands at the last sample, where 1000 becomes 500.
        assertEquals(1000 * SCALE, events.get(n - 1)[1], 1e-3f);
    }

    @Test
    public void hoverKeepsTheStrokeUntilTheNextContactEndsIt() {
        stroke();
        int pressed = events.size();
        // Hovering samples carry pressure 0 and add no event.
        adaptor.in(1100, Y, 0, W, (byte) 0x10);
        adaptor.in(1200, Y, 0, W, (byte) 0x10);
        assertEquals(pressed, events.size());

        // The stroke ends at the last pressed sample.
        adaptor.in(300, 900, 800, W, (byte) 0x11);
        assertEquals(MotionEvent.ACTION_UP, action(-1));
        // The up lands at 500, the last pressed sample, not at the new contact.
        assertEquals(1000 * SCALE, events.get(events.size() - 1)[1], 1e-3f);
        assertStroke(events.size() - 1, 1000);

        // The contact started a new stroke.
        events.clear();
        adaptor.in(400, 900, 800, W, (byte) 0x11);
        assertEquals(MotionEvent.ACTION_DOWN, action(0));
        // The down takes the previous contact's position, 300 by 900 halved to 150 by 450, so
        // output lags input by one sample.
        assertEquals(300 * SCALE, events.get(0)[1], 1e-3f);
        assertEquals(900 * SCALE, events.get(0)[2], 1e-3f);
    }

    @Test
    public void withoutPressureHoverEndsTheStrokeWithItsWidth() {
        // Without pressure, each move keeps the sample width W itself.
        adaptor.setIsPressure(false);
        stroke();
        // This is a hover rather than a leave, and the stroke ends with an up instead of a cancel.
        adaptor.in(1000, Y, 0, W, (byte) 0x10);

        int n = events.size();
        assertStroke(n - 1, 1000);
        assertEquals(MotionEvent.ACTION_UP, action(-1));
        for (int i = 1; i < n - 1; i++) {
            assertEquals(W, events.get(i)[3], 0);
        }
    }

    @Test
    public void aTapIsDownAndUpAtOnce() {
        adaptor.in(500, Y, 800, W, (byte) 0x11);
        // A repeated sample at the same point ends the touch, giving two events: down, then up.
        adaptor.in(500, Y, 800, W, (byte) 0x11);

        assertEquals(2, events.size());
        assertEquals(MotionEvent.ACTION_DOWN, action(0));
        assertEquals(MotionEvent.ACTION_UP, action(1));
        assertEquals(500 * SCALE, events.get(1)[1], 1e-3f);
        // The up keeps a positive width.
        assertTrue(events.get(1)[3] > 0);
    }

    @Test
    public void hoverWithoutContactIsAHoverMove() {
        adaptor.in(400, 800, 0, W, (byte) 0x10);
        adaptor.in(400, 800, 0, W, (byte) 0x00);

        assertEquals(2, events.size());
        // A hover with no stroke is passed on with width 0 at 200 by 400.
        assertEquals(MotionEvent.ACTION_HOVER_MOVE, action(0));
        assertEquals(400 * SCALE, events.get(0)[1], 1e-3f);
        assertEquals(800 * SCALE, events.get(0)[2], 1e-3f);
        assertEquals(0, events.get(0)[3], 0);
        // Leaving while hovering gives a cancel.
        assertEquals(MotionEvent.ACTION_CANCEL, action(1));
    }
}
