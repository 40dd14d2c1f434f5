/*
 * Computes where a scene in device coordinates sits inside a view frame, in the manner of
 * ImageView's FIT_CENTER or CENTER_CROP. Callers set frameWidth and frameHeight, and optionally
 * sceneWidth, sceneHeight, the device type and the orientation. They then call initWindowSize,
 * which fills the window size, offset and scale fields. The scene size comes from the explicit
 * fields when they are positive, and otherwise from DevicePoint for the device type and
 * orientation.
 */
package cn.renrador.views.utils;

import android.widget.ImageView;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.symbol.DeviceType;

public class FrameSizeUtil {
    private DeviceType deviceType;
    private boolean isHorizontal;
    public int frameWidth;
    public int frameHeight;
    public int sceneWidth;
    public int sceneHeight;

    public int windowWidth;
    public int windowHeight;
    public int windowLeft;
    public int windowTop;
    /**
     * Device-to-window scale; frame int over scene float is a float division.
     */
    private float mWindowScale;
    private ImageView.ScaleType mScaleType;

    public void setDeviceType(DeviceType deviceType){
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType(){
        return this.deviceType;
    }

    public void setIsHorizontal(boolean isHorizontal){
        this.isHorizontal = isHorizontal;
    }

    public boolean getIsHorizontal(){
        return this.isHorizontal;
    }

    /**
     * A zero or negative sceneWidth means the device's width for the current orientation is used.
     */
    public float getSceneWidth() {
        if(sceneWidth > 0){
            return sceneWidth;
        }

        return DevicePoint.getWidth(deviceType, getIsHorizontal());
    }

    public float getSceneHeight() {
        if(sceneHeight > 0){
            return sceneHeight;
        }

        return DevicePoint.getHeight(deviceType, getIsHorizontal());
    }

    public void initWindowSize() {
        initWindowSize(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Must run after the frame and scene sizes are set. For any scale type other than these two,
     * only mScaleType changes, and the old window sizes are just made even.
     */
    public void initWindowSize(ImageView.ScaleType scaleType) {
        mScaleType = scaleType;
        if (scaleType == ImageView.ScaleType.FIT_CENTER) {
            if (getSceneWidth() > getSceneHeight()) //横向
            {
                // Fits by width first: scene 1000x500 in frame 800x600 gives scale 0.8, window
                // 800x400, left 0, top 100.
                mWindowScale = frameWidth / getSceneWidth();
                windowWidth = frameWidth;
                // Adding 0.5 rounds to the nearest int before the cast.
                windowHeight = (int) (getSceneHeight() * mWindowScale + 0.5);

                // Too tall at that scale, so it fits by height instead: in frame 800x300 the scale
                // becomes 0.6, the window 600x300, left 100.
                if (windowHeight > frameHeight)
                {
                    mWindowScale = frameHeight / getSceneHeight();
                    windowWidth = (int) (getSceneWidth() * mWindowScale + 0.5);
                    windowHeight = frameHeight;
                    windowTop = 0;
                    windowLeft = (frameWidth - windowWidth) / 2;
                } else {
                    windowLeft = 0;
                    windowTop = (frameHeight - windowHeight) / 2;
                }
            } else // 纵向
            {
                // Portrait scenes mirror the logic above, fitting by height first and by width if
                // the result is too wide.
                mWindowScale = frameHeight / getSceneHeight();
                windowHeight = frameHeight;
                windowWidth = (int) (getSceneWidth() * mWindowScale + 0.5);

                if (windowWidth > frameWidth)
                {
                    mWindowScale = frameWidth / getSceneWidth();
                    windowHeight = (int) (getSceneHeight() * mWindowScale + 0.5);
                    windowWidth = frameWidth;
                    windowLeft = 0;
                    windowTop = (frameHeight - windowHeight) / 2;
                } else {
                    windowTop = 0;
                    windowLeft = (frameWidth - windowWidth) / 2;
                }
            }
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            if (getSceneWidth() > getSceneHeight()) //横向
            {
                // CENTER_CROP covers the whole frame: the side matched to the frame is the one
                // that would otherwise leave a gap, so the other side overflows and its offset
                // goes negative. For scene 1000x500 in frame 800x600, r1 0.5 is not above r2 0.75,
                // so the scale is 1.2, the window 1200x600 and left -200.
                float r1 = getSceneHeight() / getSceneWidth();
                float r2 = (float) frameHeight / frameWidth;
                if (r1 > r2)
                {
                    mWindowScale = frameWidth / getSceneWidth();
                    windowWidth = frameWidth;
                    windowHeight = (int) (getSceneHeight() * mWindowScale + 0.5);
                    windowLeft = 0;
                    windowTop = (frameHeight - windowHeight) / 2;
                } else {
                    mWindowScale = frameHeight / getSceneHeight();
                    windowHeight = frameHeight;
                    windowWidth = (int) (getSceneWidth() * mWindowScale + 0.5);
                    windowTop = 0;
                    windowLeft = (frameWidth - windowWidth) / 2;
                }

            } else {
                float r1 = getSceneWidth() / getSceneHeight();
                float r2 = (float) frameWidth / frameHeight;
                if (r1 > r2)
                {
                    mWindowScale = frameHeight / getSceneHeight();
                    windowHeight = frameHeight;
                    windowWidth = (int) (getSceneWidth() * mWindowScale + 0.5);
                    windowTop = 0;
                    windowLeft = (frameWidth - windowWidth) / 2;
                } else {
                    mWindowScale = frameWidth / getSceneWidth();
                    windowWidth = frameWidth;
                    windowHeight = (int) (getSceneHeight() * mWindowScale + 0.5);
                    windowLeft = 0;
                    windowTop = (frameHeight - windowHeight) / 2;
                }
            }
        }

        // Sizes are forced even, e.g. 1081 becomes 1080; the offsets and mWindowScale are not
        // recomputed after this.
        if(windowWidth % 2 != 0){
            windowWidth = windowWidth - 1;
        }

        if(windowHeight % 2 != 0){
            windowHeight = windowHeight - 1;
        }
    }

    public ImageView.ScaleType getScaleType() {
        return mScaleType;
    }

    public float getWindowScale(){
        return this.mWindowScale;
    }
}
