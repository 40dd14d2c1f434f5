/*
 * Converts bitmaps to JPEG bytes at a given quality, rotates them with optional horizontal
 * mirroring, and scales them to a fixed size. Each method returns its result and leaves the source
 * bitmap for the caller to recycle.
 */
package cn.renrador.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    public static byte[] bitmap2Bytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Quality runs from 0 to 100; the whole JPEG is built in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        return os.toByteArray();
    }

    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        return rotateBitmapByDegree(bitmap, degree, false);
    }

    /**
     * @param isMirror 前置摄像头的画面左右翻转
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree, boolean isMirror) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        if (isMirror) {
            // Applied after the rotation, so the flip is across the rotated image's vertical axis.
            matrix.postScale(-1, 1);
        }
        // The true flag filters pixels while transforming; a 90-degree turn swaps the output's
        // width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        // Stretches to exactly width by height; pass sizes in the source's ratio to avoid
        // distortion.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
