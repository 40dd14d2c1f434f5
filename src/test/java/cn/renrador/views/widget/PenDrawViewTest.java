/*
 * The test class itself is both the IWhiteBoardView and the WhiteBoardInterface that PenDrawView
 * calls back into. It hands out pen settings and the shared FrameSizeUtil, builds strokes point by
 * point in devicePointToTrails, and records saved trails and board events in lists. Each test
 * sizes the frame with fit, then feeds touch events or device samples. Results are checked through
 * those lists and through counts of non-transparent pixels in a bitmap filled by onRecordDraw.
 */
package cn.renrador.views.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.views.utils.FrameSizeUtil;
import cn.renrador.views.utils.PointAndW;
import cn.renrador.views.view.IWhiteBoardView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PenDrawView with the caller's part written here: pen settings, a frame, and strokes collected
 * point by point until the point is no longer a route point.
 */
@RunWith(RobolectricTestRunner.class)
public class PenDrawViewTest implements IWhiteBoardView, WhiteBoardView.WhiteBoardInterface {
    /**
     * The view reaches this object through getFrameSizeObject, so the sizes set in fit are the
     * ones it draws with.
     */
    private final FrameSizeUtil frame = new FrameSizeUtil();
    private final List<TrailsEntity> saved = new ArrayList<>();
    private final List<Object[]> events = new ArrayList<>();
    /**
     * The stroke being collected across devicePointToTrails calls; it is null between strokes.
     */
    private TrailsEntity current;
    /**
     * Returned from isTouchWrite; false makes the view refuse finger writing.
     */
    private boolean touchWrite = true;
    /**
     * Returned from getIsRubber; it stays 0 unless a test sets it, which the eraser test does with
     * 40.
     */
    private float rubber;
    private WhiteBoardView board;
    private PenDrawView pen;
    private long time = 1000;

    @Before
    public void setUp() {
        board = new WhiteBoardView(RuntimeEnvironment.getApplication());
        // This tag is what the WRITE_BAN event reports back.
        board.setTag("page-1");
        // This object is passed for both callback parameters.
        pen = new PenDrawView(RuntimeEnvironment.getApplication(), this, this);
        board.addView(pen);
    }

    /** A 400x600 frame; a touch scene is the frame itself, a pen's is its writing area. */
    private void fit(DeviceType type) {
        frame.setDeviceType(type);
        frame.frameWidth = 400;
        frame.frameHeight = 600;
        if (type == DeviceType.TOUCH) {
            frame.sceneWidth = 400;
            frame.sceneHeight = 600;
        }
        frame.initWindowSize();
        // The bitmap must be set up successfully before any drawing.
        assertTrue(pen.initBitmap(frame.windowWidth, frame.windowHeight));
    }

    private void touch(int action, float x, float y) {
        // Every event shares down time 1000 and advances the clock by 16 ms.
        pen.dispatchTouchEvent(MotionEvent.obtain(1000, time += 16, action, x, y, 0));
    }

    /** A finger stroke from (x0, y0) to (x1, y1) in the given number of moves. */
    private void stroke(float x0, float y0, float x1, float y1, int moves) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= moves; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / moves, y0 + (y1 - y0) * i / moves);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** The board as onRecordDraw copies it. */
    private Bitmap record() {
        // The bitmap matches the window size, so pixel coordinates line up with touch coordinates.
        Bitmap bitmap = Bitmap.createBitmap(frame.windowWidth, frame.windowHeight, Bitmap.Config.ARGB_8888);
        pen.onRecordDraw(new Canvas(bitmap), 1);
        return bitmap;
    }

    private static int inked(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                // Any pixel with nonzero alpha counts as ink.
                if ((bitmap.getPixel(x, y) >>> 24) > 0) count++;
            }
        }
        return count;
    }

    @Test
    public void touchStrokeDrawsIsSavedAndReplays() {
        fit(DeviceType.TOUCH);
        touch(MotionEvent.ACTION_DOWN, 50, 100);
        for (int i = 1; i <= 20; i++) {
            // The stroke runs from (50, 100) to (250, 200) in 20 steps of (10, 5).
            touch(MotionEvent.ACTION_MOVE, 50 + i * 10, 100 + i * 5);
        }
        // The pen indicator follows the tip while writing.
        ImageView indicator = (ImageView) pen.getChildAt(0);
        // The indicator sits at the tip's x and 30 px above it, within 12 px.
        assertEquals(250, indicator.getX(), 12);
        assertEquals(200 - 30, indicator.getY(), 12);
        touch(MotionEvent.ACTION_UP, 250, 200);
        // Lifting the pen removes the indicator.
        assertEquals(0, pen.getChildCount());

        assertEquals(1, saved.size());
        List<PointEntity> points = saved.get(0).getTrails();
        assertTrue(points.size() > 5);
        // The end point carries width 0; every other point the pen's width.
        for (PointEntity point : points) {
            assertTrue(point.getX() >= 50 && point.getX() <= 250);
            // Width 6 comes from getPenWeight.
            assertEquals(point == points.get(points.size() - 1) ? 0 : 6, point.getWidth(), 0);
        }
        Object[] last = events.get(events.size() - 1);
        assertEquals(WhiteBoardView.BoardEvent.ON_POINT, last[0]);
        assertTrue(last[1] instanceof PointAndW);
        Bitmap drawn = record();
        // The stroke follows y = 100 + (x − 50) / 2, so it passes (150, 150), the centre of this
        // box.
        assertTrue(inked(drawn, 140, 135, 160, 165) > 0);
        // A box away from the stroke stays blank.
        assertEquals(0, inked(drawn, 300, 400, 400, 600));

        // Command 13 clears all ink from the record bitmap.
        pen.command(13);
        assertEquals(0, inked(record(), 0, 0, 400, 600));

        // Replaying the saved trail brings the ink back in the same place.
        pen.drawTrailsPoint(saved.get(0));
        assertTrue(inked(record(), 140, 135, 160, 165) > 0);
    }

    @Test
    public void eraserClearsAndShowsItsRing() {
        fit(DeviceType.TOUCH);
        // A horizontal line along y = 300.
        stroke(50, 300, 350, 300, 30);
        assertTrue(inked(record(), 190, 290, 210, 310) > 0);

        // A nonzero rubber size turns the next touches into erasing; the vertical sweep at x = 200
        // crosses the line at (200, 300).
        rubber = 40;
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 400);
        // While erasing, the ring view is the last child.
        assertTrue(pen.getChildAt(pen.getChildCount() - 1) instanceof RubberView);
        touch(MotionEvent.ACTION_UP, 200, 400);
        Bitmap erased = record();
        assertEquals(0, inked(erased, 190, 290, 210, 310));
        // Ink left of the sweep is kept.
        assertTrue(inked(erased, 50, 290, 150, 310) > 0);
    }

    @Test
    public void refusedWritingSendsWriteBan() {
        fit(DeviceType.TOUCH);
        touchWrite = false;
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // Refusing the touch returns false, sends WRITE_BAN with the board's tag, and saves
        // nothing.
        assertFalse(pen.onTouchEvent(down));
        assertEquals(WhiteBoardView.BoardEvent.WRITE_BAN, events.get(0)[0]);
        assertEquals("page-1", events.get(0)[1]);
        assertTrue(saved.isEmpty());
    }

    @Test
    public void penDeviceSamplesDrawInTheWindow() {
        fit(DeviceType.T9A);
        float width = DevicePoint.getWidth(DeviceType.T9A, false);
        float height = DevicePoint.getHeight(DeviceType.T9A, false);
        for (int i = 0; i <= 20; i++) {
            // 21 samples run from a quarter to three quarters of the device width at half height,
            // all with pressure 600.
            pen.drawDevicePoint(DeviceType.T9A, (int) (width * (0.25f + i / 40f)), (int) (height / 2), 600, (byte) 0x11);
        }
        // This closing sample is not a route point, so devicePointToTrails returns the finished
        // trail and exactly one is saved.
        pen.drawDevicePoint(DeviceType.T9A, (int) (width * 0.75f), (int) (height / 2), 0, (byte) 0x00);

        assertEquals(1, saved.size());
        int midX = frame.windowWidth / 2, midY = frame.windowHeight / 2;
        // The middle sample maps to the window centre.
        assertTrue(inked(record(), midX - 10, midY - 10, midX + 10, midY + 10) > 0);
    }

    @Test
    public void longNearStraightStrokeIsStraightened() {
        fit(DeviceType.TOUCH);
        touch(MotionEvent.ACTION_DOWN, 20, 100);
        for (int i = 1; i <= 180; i++) {
            // A zigzag 2 px either side of y = 100 + i, running from x = 22 to 380.
            touch(MotionEvent.ACTION_MOVE, 20 + i * 2, 100 + i + (i % 2 == 0 ? 2 : -2));
        }
        touch(MotionEvent.ACTION_UP, 380, 280);

        List<PointEntity> points = saved.get(0).getTrails();
        assertTrue(points.size() >= 100);
        PointEntity first = points.get(0), last = points.get(points.size() - 1);
        float slope = (last.getY() - first.getY()) / (last.getX() - first.getX());
        for (PointEntity point : points) {
            // Every saved point lies within 0.01 of the chord from the first point to the last.
            assertEquals(first.getY() + slope * (point.getX() - first.getX()), point.getY(), 0.01);
        }
    }

    @Test
    public void playModePacesTheReplay() {
        fit(DeviceType.TOUCH);
        TrailsEntity trails = new TrailsEntity();
        trails.setColor(0xFF000000);
        for (int i = 0; i < 20; i++) {
            PointEntity point = new PointEntity();
            // 20 points 18 px apart on y = 300, recorded 50 ms apart, from 0 to 950 ms.
            point.setX(20 + i * 18);
            point.setY(300);
            point.setWidth(4);
            point.setTime(i * 50);
            trails.addTrail(point);
        }
        long start = System.nanoTime();
        pen.drawTrailsPoint(trails, true);
        // 950 ms were recorded; each pause sleeps 6 ms less than the time it covers.
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 700);
        // x = 200 is the point with i = 10, so this box is on the line.
        assertTrue(inked(record(), 190, 290, 210, 310) > 0);
    }

    @Override
    public boolean isWrite() {
        return true;
    }

    @Override
    public boolean isTouchWrite() {
        return touchWrite;
    }

    @Override
    public boolean isTouchSmooth() {
        return true;
    }

    @Override
    public FrameSizeUtil getFrameSizeObject() {
        return frame;
    }

    @Override
    public String getTrailBlock() {
        return "block";
    }

    @Override
    public List<String> getBlockList() {
        // null here, since none of these tests depend on a block list.
        return null;
    }

    @Override
    public TrailsEntity devicePointToTrails(DevicePoint endPoint, int color, float width, float speed, int time) {
        // The first point of a stroke starts a new trail with the colour passed in.
        if (current == null) {
            current = new TrailsEntity();
            current.setColor(color);
        }
        PointEntity point = new PointEntity();
        // Stores the point's original coordinates unchanged.
        point.setX(endPoint.getOriginalX());
        point.setY(endPoint.getOriginalY());
        point.setWidth(width);
        point.setSpeed(speed);
        point.setTime(time);
        current.addTrail(point);
        // The trail is handed back once a non-route point arrives, and current is cleared so the
        // next point starts a new stroke.
        TrailsEntity done = endPoint.isRoute() ? null : current;
        if (done != null) current = null;
        return done;
    }

    @Override
    public void saveTrailsEntity(TrailsEntity endEntity) {
        // Every trail the view saves is kept here for later assertions.
        saved.add(endEntity);
    }

    @Override
    public void reportPenRouteStatus(boolean down, float x, float y) {
    }

    @Override
    public void reportPhotoChange() {
    }

    @Override
    public float getPenWeight() {
        return 6;
    }

    @Override
    public int getPenColor() {
        // The colour is fully opaque, so every drawn pixel has the nonzero alpha that inked
        // counts.
        return 0xFF1E4FD8;
    }

    @Override
    public float getIsRubber() {
        return rubber;
    }

    @Override
    public boolean getIsHorizontal() {
        return false;
    }

    @Override
    public boolean getIsPressure() {
        return true;
    }

    @Override
    public void onEvent(WhiteBoardView.BoardEvent event, Object value) {
        // Keeps every event with its value; tests read the first or last entry.
        events.add(new Object[]{event, value});
    }
}
