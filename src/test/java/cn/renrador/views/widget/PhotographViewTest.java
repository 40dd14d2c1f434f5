/*
 * Robolectric tests for PhotographView with ShadowCamera standing for a back and a front camera.
 * Child 0 is the CameraSurfaceView, which owns the camera; child 1 draws the focus box. In setUp,
 * cameras and preview sizes are registered first, AsyncTask work runs inline, the view is measured
 * and laid out, and the surface callback is called by hand to open the camera. The tests check
 * preview size choice, tap-to-focus areas and box colours, frame-to-photo rotation, and mirroring
 * after switching to the front camera.
 */
package cn.renrador.views.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotographViewTest {

    private PhotographView view;
    private CameraSurfaceView surface;
    private Bitmap photo;

    @Before
    public void setUp() {
        // Clearing first leaves exactly the two cameras added below.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id; // 0 back, 1 front
            ShadowCamera.addCameraInfo(id, info);
        }
        // The back camera's parameters, kept by the shadow for every later open of camera 0.
        ShadowCamera.ShadowParameters sizes = shadowOf(Camera.open(0).getParameters());
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(640, 480);
        sizes.addSupportedPreviewSize(480, 320);
        sizes.addSupportedPreviewSize(720, 480);
        // Of these four sizes the test expects 720x480 to be chosen for the 960x1440 view.
        sizes.addSupportedPreviewSize(1080, 720);
        // Runs AsyncTask work on the calling thread, so the photo is built inside the preview
        // callback.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        view = new PhotographView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 960, 1440);
        view.setOnPhotographListener(b -> photo = b);
        surface = (CameraSurfaceView) view.getChildAt(0);
        // There is no real surface, so the callback is invoked directly; this opens camera 0 and
        // starts the preview.
        surface.surfaceCreated(surface.getHolder());
    }

    private Camera camera() {
        // Reads the surface's private camera field by reflection.
        return ReflectionHelpers.getField(surface, "mCamera");
    }

    private int boxPixel(int x, int y) {
        Bitmap b = Bitmap.createBitmap(960, 1440, Bitmap.Config.ARGB_8888);
        // Child 1 is drawn into a fresh view-sized bitmap so one pixel of the focus box can be
        // sampled.
        view.getChildAt(1).draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    /** Sends an NV21 frame, white in its top-left quarter and black elsewhere, and returns the photo. */
    private Bitmap shoot(int w, int h) {
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Chroma 128 is neutral, so only luma decides brightness.
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int y = 0; y < h / 2; y++) {
            Arrays.fill(nv21, y * w, y * w + w / 2, (byte) 255);
        }
        assertTrue(view.photograph());
        shadowOf(camera()).invokePreviewCallback(nv21);
        ShadowLooper.idleMainLooper();
        assertNotNull("is ShadowYuvImage in robolectric.properties?", photo);
        // The 90 degree turn swaps the frame's width and height.
        assertEquals(h + "x" + w, photo.getWidth() + "x" + photo.getHeight());
        return photo;
    }

    /** Which quarters of the photo are white: top-left, top-right, bottom-left, bottom-right. */
    private static String quarters(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        String s = "";
        for (int[] p : new int[][]{{w / 4, h / 4}, {w * 3 / 4, h / 4}, {w / 4, h * 3 / 4}, {w * 3 / 4, h * 3 / 4}}) {
            // The grey JPEG keeps its channels equal, so red above 128 marks a white quarter.
            s += Color.red(b.getPixel(p[0], p[1])) > 128 ? "1" : "0";
        }
        return s;
    }

    @Test
    public void previewTapFocusAndPhotograph() {
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals("720x480", view.getCameraWidth() + "x" + view.getCameraHeight());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 600, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 600, 0));
        // Portrait: the 960x1440 view maps onto the preview turned to 480x720, the area is +-80 px
        // (120,220)-(280,380), which goes into the sensor's -1000..1000 space turned back by 90 degrees.
        assertEquals(new Rect(-389, -166, 55, 500), camera.getParameters().getFocusAreas().get(0).rect);
        assertEquals(Color.RED, boxPixel(320, 600));
        surface.surfaceChanged(surface.getHolder(), 0, 960, 1440);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // A successful autofocus callback turns the box green.
        assertEquals(Color.GREEN, boxPixel(320, 600));
        surface.autoFocus();
        // A fresh autofocus that fails turns it red again.
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertEquals(Color.RED, boxPixel(320, 600));
        // Turned 90 degrees clockwise, the white corner is at the top right.
        assertEquals("0100", quarters(shoot(720, 480)));
        // A surface whose camera could not be opened goes without a crash.
        CameraSurfaceView none = new CameraSurfaceView(RuntimeEnvironment.getApplication());
        none.surfaceDestroyed(none.getHolder());
    }

    @Test
    public void frontCameraPhotoIsMirrored() {
        Camera back = camera();
        assertTrue(view.rotateCamera());
        // Switching releases the back camera before camera 1 is opened.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front camera keeps its own 640x480; -90 degrees and a mirror put the corner bottom right.
        assertEquals("0001", quarters(shoot(640, 480)));
    }
}
