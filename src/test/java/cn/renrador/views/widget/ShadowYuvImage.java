/*
 * Robolectric shadow for YuvImage whose compressToJpeg turns the first width x height bytes of the
 * frame, the NV21 luma plane, into opaque grey pixels and JPEG-encodes them. PhotographViewTest's
 * quarter check can then read brightness from the photo.
 */
package cn.renrador.views.widget;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric has no YuvImage codec (compressToJpeg is a native that returns false); this
 * stand-in, named in robolectric.properties, writes the frame's luma as a grey JPEG.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
        int[] px = new int[r.width() * r.height()];
        for (int i = 0; i < px.length; i++) {
            // Masking makes the byte 0..255, and multiplying by 0x10101 copies it into red, green
            // and blue, so 255 gives white and 0 black.
            px[i] = 0xff000000 | (real.getYuvData()[i] & 0xff) * 0x10101;
        }
        return Bitmap.createBitmap(px, r.width(), r.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, out);
    }
}
