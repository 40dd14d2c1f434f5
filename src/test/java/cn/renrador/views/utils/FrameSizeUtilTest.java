/*
 * Checks FrameSizeUtil's fitting of a scene into a frame against values recomputed in check. The
 * first test covers both frame shapes, both orientations and both scale types for a T9A scene. The
 * second checks that explicitly set scene sizes take precedence over the device's.
 */
package cn.renrador.views.utils;

import static org.junit.Assert.assertEquals;

import android.widget.ImageView.ScaleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.symbol.DeviceType;

@RunWith(RobolectricTestRunner.class)
public class FrameSizeUtilTest {

    /**
     * Expected values: FIT_CENTER scales by the smaller ratio, CENTER_CROP by the larger; sides
     * rounded then made even, the offset centres the unrounded-even side.
     */
    private static void check(FrameSizeUtil f, ScaleType type, float sw, float sh) {
        f.initWindowSize(type);
        // Example: a 2000x1000 scene in a 1080x1920 frame gives ratios 0.54 and 1.92; FIT_CENTER
        // uses 0.54 and CENTER_CROP uses 1.92.
        float rw = f.frameWidth / sw, rh = f.frameHeight / sh;
        float scale = type == ScaleType.FIT_CENTER ? Math.min(rw, rh) : Math.max(rw, rh);
        // Adding 0.5 before the int cast rounds positive sizes to the nearest integer.
        int w = (int) (sw * scale + 0.5), h = (int) (sh * scale + 0.5);
        String at = type + " " + sw + "x" + sh + " in " + f.frameWidth + "x" + f.frameHeight;
        assertEquals(at, scale, f.getWindowScale(), 1e-6f);
        // Masking with ~1 clears the low bit, rounding down to even, so 1081 becomes 1080.
        assertEquals(at, w & ~1, f.windowWidth);
        assertEquals(at, h & ~1, f.windowHeight);
        // The offset uses the rounded but not yet even width, so an odd size shifts the result by
        // at most half a pixel.
        assertEquals(at, (f.frameWidth - w) / 2, f.windowLeft);
        assertEquals(at, (f.frameHeight - h) / 2, f.windowTop);
    }

    @Test
    public void fitsDeviceSceneIntoFrame() {
        int[][] frames = {{1080, 1920}, {1920, 1080}};
        for (int[] frame : frames) {
            for (boolean horizontal : new boolean[]{false, true}) {
                FrameSizeUtil f = new FrameSizeUtil();
                f.setDeviceType(DeviceType.T9A);
                f.setIsHorizontal(horizontal);
                f.frameWidth = frame[0];
                f.frameHeight = frame[1];
                float sw = DevicePoint.getWidth(DeviceType.T9A, horizontal);
                float sh = DevicePoint.getHeight(DeviceType.T9A, horizontal);
                check(f, ScaleType.FIT_CENTER, sw, sh);
                check(f, ScaleType.CENTER_CROP, sw, sh);
            }
        }
    }

    @Test
    public void sceneSizeOverridesDevice() {
        FrameSizeUtil f = new FrameSizeUtil();
        f.setDeviceType(DeviceType.T9A);
        f.frameWidth = 1080;
        f.frameHeight = 1920;
        f.sceneWidth = 2000;
        f.sceneHeight = 1000;
        // The no-argument form fits the scene: width rules at scale 0.54, giving 1080x540 and a
        // top offset of (1920 − 540) / 2 = 690.
        f.initWindowSize();
        assertEquals(1080, f.windowWidth);
        assertEquals(540, f.windowHeight);
        assertEquals(690, f.windowTop);
        // The window is recomputed for CENTER_CROP at scale 1.92, with the same scene sizes still
        // in force.
        check(f, ScaleType.CENTER_CROP, 2000, 1000);
    }
}
