/*
 * Robolectric tests for PhotoView that drive it with synthesized touch events and with its sizing,
 * scale-type, rotate and record-draw calls. The `photo` helper builds a view. The `touch` and
 * `pinch` helpers feed it gestures. The `pos` helper reads back the image's start point and size.
 * The shared `changes` field counts change-listener callbacks, so each test can assert that every
 * gesture or call reported exactly once. The last test checks that PhotoEditSmallView draws its
 * outline only while focused.
 */
package cn.renrador.views.widget;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {

    /**
     * Incremented by the listener that `photo` attaches; JUnit builds a fresh test instance per
     * test method, so it starts at 0 in each test.
     */
    private int changes;

    /** A red w x h photo at (0, 0) in a 1000x800 view, in edit mode. */
    private PhotoView photo(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        PhotoView v = new PhotoView(RuntimeEnvironment.getApplication(), bmp);
        v.layout(0, 0, 1000, 800);
        v.setOnPhotoChangeListener(view -> changes++);
        // Touch only works in edit mode: the second test shows that a down event is refused once
        // this is turned off.
        v.setIsEdit(true);
        return v;
    }

    /** Sends one event with a pointer per (x, y) pair. */
    private static boolean touch(PhotoView v, int action, float... xy) {
        // Integer division drops any unpaired trailing value.
        int n = xy.length / 2;
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new PointerProperties();
            // Ids follow the pair order, so the second pair is pointer index 1, which the
            // ACTION_POINTER_2_* actions refer to.
            pp[i].id = i;
            pc[i] = new PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Times, meta state, device, edge flags, source and flags are all 0 with precision 1; the
        // result is whether the view consumed the event.
        return v.dispatchTouchEvent(obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A pinch from (x, y): the second finger goes from d0 to d1 px to the right, then both lift. */
    private static void pinch(PhotoView v, float x, float y, float d0, float d1) {
        touch(v, ACTION_DOWN, x, y);
        touch(v, ACTION_POINTER_2_DOWN, x, y, x + d0, y);
        // Only the second finger moves, so the scale is d1 / d0.
        touch(v, ACTION_MOVE, x, y, x + d1, y);
        touch(v, ACTION_POINTER_2_UP, x, y, x + d1, y);
        touch(v, ACTION_UP, x, y);
    }

    private static String pos(PhotoView v) {
        // Start coordinates print as floats and sizes as whole numbers, e.g.
        // "150.0,130.0,400x300".
        return v.getStartX() + "," + v.getStartY() + "," + v.getImageWidth() + "x" + v.getImageHeight();
    }

    @Test
    public void dragPinchDoubleTapAndRotate() {
        PhotoView v = photo(400, 300);
        // The arguments run start x and y, width and height, then the 1000x600 limit area;
        // dragging by (50, 30) from (100, 100) gives (150, 130).
        v.setImageSize(100, 100, 400, 300, 1000, 600);
        touch(v, ACTION_DOWN, 200, 200);
        touch(v, ACTION_MOVE, 250, 230);
        touch(v, ACTION_UP, 250, 230);
        assertEquals("150.0,130.0,400x300", pos(v));
        assertEquals(1, changes);
        // Fingers 100 px apart, then 125: 1.25x, centred on the old image.
        pinch(v, 200, 200, 100, 125);
        // 400x300 times 1.25 is 500x375, around the old centre (350, 280): 350 - 250 = 100 and 280
        // - 187.5 = 92.5.
        assertEquals("100.0,92.5,500x375", pos(v));
        assertEquals(2, changes);
        // A second pinch, 1.2x, is centred on the image where the first one left it.
        pinch(v, 250, 250, 100, 120);
        // 500x375 times 1.2 is 600x450, still centred on (350, 280): 350 - 300 = 50 and 280 - 225
        // = 55.
        assertEquals("50.0,55.0,600x450", pos(v));
        assertEquals(3, changes);
        // A double tap fits it into the 1000x600 limit area.
        for (int i = 0; i < 2; i++) {
            touch(v, ACTION_DOWN, 300, 300);
            touch(v, ACTION_UP, 300, 300);
        }
        // 600x450 scaled by 600 / 450 is 800x600, centred across the 1000 width: (1000 - 800) / 2
        // = 100.
        assertEquals("100.0,0.0,800x600", pos(v));
        assertEquals(4, changes);
        v.rotate90();
        // Width and height swap around the same centre (500, 300): 500 - 300 = 200 and 300 - 400 =
        // -100.
        assertEquals("200.0,-100.0,600x800", pos(v));
        assertEquals(5, changes);
    }

    @Test
    public void zoomStaysWithinBoundsAndTouchNeedsEditAndImage() {
        PhotoView v = photo(400, 300);
        // The image spans x 0..400, so a touch at x 500 misses it and is not consumed.
        assertFalse(touch(v, ACTION_DOWN, 500, 100));
        touch(v, ACTION_DOWN, 100, 100);
        touch(v, ACTION_POINTER_2_DOWN, 100, 100, 200, 100);
        touch(v, ACTION_MOVE, 100, 100, 450, 100); // 1400 wide > 1.2 x 1000
        touch(v, ACTION_MOVE, 100, 100, 150, 100); // 150 high < 200
        // Both moves are measured against the starting 100 px gap, and neither changes the image.
        assertEquals("0.0,0.0,400x300", pos(v));
        touch(v, ACTION_MOVE, 100, 100, 375, 100);
        // 275 / 100 = 2.75 gives 1100x825, within 1.2 x 1000, centred on (200, 150): 200 - 550 =
        // -350 and 150 - 412.5 = -262.5.
        assertEquals("-350.0,-262.5,1100x825", pos(v));
        v.setIsEdit(false);
        assertFalse(touch(v, ACTION_DOWN, 100, 100));
    }

    @Test
    public void centerCropCoversAndFitCenterFitsTheLimitArea() {
        PhotoView v = photo(400, 300);
        v.setLimitSize(1000, 600);
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Crop takes the larger ratio, max(1000 / 400, 600 / 300) = 2.5, giving 1000x750, with y =
        // (600 - 750) / 2 = -75.
        assertEquals("0.0,-75.0,1000x750", pos(v));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Fit takes the smaller ratio, 2, giving 800x600 with x = (1000 - 800) / 2 = 100; each
        // scale-type change counts once.
        assertEquals("100.0,0.0,800x600", pos(v));
        assertEquals(2, changes);
        // An image wider than the area, or taller in a portrait one, fits by its other side.
        PhotoView wide = photo(800, 200);
        wide.setLimitSize(1000, 600);
        wide.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // min(1000 / 800, 600 / 200) = 1.25 gives 1000x250, with y = (600 - 250) / 2 = 175.
        assertEquals("0.0,175.0,1000x250", pos(wide));
        PhotoView tall = photo(200, 600);
        tall.setLimitSize(600, 1000);
        tall.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 1000 / 600 gives a width of 333.3 and x = 133.3, which both come out whole.
        assertEquals("133.0,0.0,333x1000", pos(tall));
    }

    @Test
    public void recordDrawScalesAndClipsAtTheViewEdges() {
        PhotoView v = photo(1200, 200);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        Canvas c = new Canvas(v.getBitmap());
        c.drawRect(0, 0, 100, 200, blue);
        c.drawRect(1100, 0, 1200, 200, blue);
        // Columns 100..1100 and rows 0..100 are inside the view; at 0.5 they cover (0,350)-(500,400).
        v.setImageSize(-100, 700, 1200, 200, 1000, 800);
        Bitmap out = Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888);
        v.onRecordDraw(new Canvas(out), 0.5f);
        // Red at the far left shows the left blue strip was clipped away rather than drawn.
        assertEquals(Color.RED, out.getPixel(1, 352));
        assertEquals(Color.RED, out.getPixel(495, 398));
        // These three samples lie just right of, below and above the drawn block, and must stay
        // transparent.
        assertEquals(0, out.getPixel(520, 375));
        assertEquals(0, out.getPixel(250, 420));
        assertEquals(0, out.getPixel(250, 345));
    }

    @Test
    public void smallViewOutlinesOnlyWhileFocused() {
        PhotoEditSmallView s = new PhotoEditSmallView(RuntimeEnvironment.getApplication(), true);
        s.layout(0, 0, 50, 50);
        Bitmap b = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        s.draw(new Canvas(b));
        assertEquals(0xff9ac925, b.getPixel(1, 25));
        s.setFocused(false);
        // Clearing the bitmap makes the transparent pixel prove that nothing was drawn this time.
        b.eraseColor(0);
        s.draw(new Canvas(b));
        assertEquals(0, b.getPixel(1, 25));
    }
}
