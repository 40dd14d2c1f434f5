/*
 * Drives the example end to end under Robolectric. It builds BoardActivity and sends a touch
 * gesture straight to its PenDrawView, then drains the main looper. It draws the decor view into a
 * bitmap and writes it as a PNG. Finally it reads the last block back through the activity's
 * TrailsManageModule and prints each stroke's first and last point. Nothing is asserted, so the
 * test passes unless a step throws.
 */
package cn.renrador.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts BoardActivity under Robolectric, writes a wave with a finger, saves what the screen
 * shows to target/example-board.png and prints the note with its stored strokes.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardRun {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume to visible, so the views are
        // attached before any touch is sent.
        BoardActivity activity = Robolectric.buildActivity(BoardActivity.class).setup().get();
        View pen = activity.getPenDrawView();

        // A wave across the board, in view coordinates.
        long down = 1000;
        // All events share downTime 1000; each move is 16 ms later than the one before, and the up
        // comes at 1700.
        pen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 30, 200, 0));
        float x = 30, y = 200;
        for (int i = 1; i <= 40; i++) {
            // x steps by 6.5 px, so i = 40 gives x = 290. y swings up to 100 px around 200; for
            // example, i = 9 gives 200 + 100·sin(1.5) ≈ 299.7.
            x = 30 + i * 6.5f;
            y = (float) (200 + 100 * Math.sin(i / 6.0));
            pen.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up is sent at the last move's position.
        pen.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the gesture posted to the main looper before the screen is captured.
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        // A decor view of zero width or height makes createBitmap throw IllegalArgumentException.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/example-board.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        String block = activity.getTrailsModule().getLastBlock();
        List<TrailsEntity> strokes = activity.getTrailsModule().getTrails(block);
        System.out.println("note " + activity.getTrailsModule().getNoteKey() + ", block " + block
                + ": " + strokes.size() + " stored stroke(s); screen written to target/example-board.png");
        for (TrailsEntity trails : strokes) {
            List<PointEntity> points = trails.getTrails();
            // get(0) expects every stored stroke to have at least one point; an empty point list
            // throws.
            PointEntity first = points.get(0), last = points.get(points.size() - 1);
            System.out.println("  stroke " + trails.getTrailID() + ": " + points.size() + " points from ("
                    + first.getX() + ", " + first.getY() + ") to (" + last.getX() + ", " + last.getY() + ")");
        }
    }
}
