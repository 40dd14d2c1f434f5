/*
 * Shows a live preview from the android.hardware.Camera API on this surface, with the surface
 * callbacks driving the camera's life. surfaceCreated opens and configures the camera and starts
 * the preview, surfaceChanged starts an autofocus, and surfaceDestroyed releases the camera.
 * mCamera, mWidth and mHeight are shared by every method: the open camera and the preview size in
 * sensor orientation. touchFocus maps a tap in view pixels into the camera's focus area space. A
 * successful autofocus runs initCamera again, which reapplies the parameters and restarts the
 * preview on the camera that is already open.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.renrador.utils.SystemUtil;
import cn.renrador.utils.log.CLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback{

    public static final String TAG = CameraSurfaceView.class.getSimpleName();

    /**
     * 90 in portrait and 0 otherwise, read once at construction; it sets the display orientation
     * and tells touchFocus to swap axes.
     */
    private int mDegrees = 0;




    private SurfaceHolder mCameraHolder;
    private Camera mCamera;
    /**
     * Defaults only; initCamera overwrites both with the chosen preview size or the camera's
     * current one.
     */
    private int mWidth = 720;
    private int mHeight = 480;


    /**
     * 对焦点半径
     */
    private final int mFocusRange;
    /**
     * Asks for the front camera; initCamera sets it back to false when no front camera index is
     * found.
     */
    private boolean isFaceCamera;

    public CameraSurfaceView(Context context) {
        super(context);

        // Converts 80 dp to pixels, and adding 0.5 rounds before the int cast; this is half the
        // side of the touch focus square, in preview pixels.
        mFocusRange = (int) (SystemUtil.dip2px(context, 80) + 0.5);

        initView(context);

    }

    private void initView(Context context) {

        mDegrees = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0;


        mCameraHolder = getHolder();
        mCameraHolder.addCallback(this);
        mCameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }


    private void initCamera() {
        // With a camera already open, opening is skipped and only the parameters and preview are
        // applied again, which is the path onAutoFocus takes.
        if (mCamera == null) {
            // A camera that is busy or missing leaves mCamera null, and nothing is started.
            try {
                if(isFaceCamera){
                    // A negative index means there is no front camera, so the default camera is
                    // opened and the flag is cleared.
                    int faceId = SystemUtil.getFaceCameraIndex();
                    if(faceId >= 0){
                        mCamera = Camera.open(faceId);
                    }else{
                        isFaceCamera = false;
                        mCamera = Camera.open();
                    }
                }else{
                    mCamera = Camera.open();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (mCamera == null) {
                return;
            }

            mCamera.setDisplayOrientation(mDegrees);
        }

        Camera.Parameters params = mCamera.getParameters();

        // 设置自动对焦
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        //当前预览尺寸
        int width = params.getPreviewSize().width;
        // The camera's current preview size is kept as the fallback when no size is chosen or
        // setting one fails.
        int height = params.getPreviewSize().height;

        boolean isSet = false;
        // The front camera keeps its current size. For the other camera, the first listed size
        // with a height of 480 to 720 and a 2:3 height-to-width ratio wins. For example, 720x480
        // gives 480/720, which matches 2f/3f; 1280x720 gives 0.5625 and is skipped.
        if(!isFaceCamera){
            List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();//得到可以设置的预览大小列表
            for (Camera.Size size : previewSizes) {
                if (size.height >= 480 && size.height <= 720 && (float)size.height/size.width == 2f/3f) {
                    mWidth = size.width;
                    mHeight = size.height;
                    isSet = true;
                    break;
                }
            }
        }

        // If the camera rejects the chosen size, the fields fall back to the size the camera still
        // has, so the getters stay accurate.
        if(isSet){
            params.setPreviewSize(mWidth, mHeight);
            try{
                mCamera.setParameters(params);
            }catch (Exception e){
                e.printStackTrace();
                mWidth = width;
                mHeight = height;
            }
        }else{
            mWidth = width;
            mHeight = height;
            // The focus mode still goes to the camera; a camera that rejects it keeps its own.
            try{
                mCamera.setParameters(params);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        CLog.d("mCamera w:" +mWidth+",h:"+mHeight);

        try {
            // The preview is drawn into this view's holder; an IOException here leaves the preview
            // unstarted.
            mCamera.setPreviewDisplay(mCameraHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing when no camera is open.
     */
    private void releaseCamera(){
        if (mCamera == null) {
            return;
        }

        //移掉回调
        mCamera.setPreviewCallback(null);

        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        CLog.d("surfaceChanged");
        // Starts focusing once the surface has a size; the false result given when no camera is
        // open is ignored.
        autoFocus();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CLog.d("surfaceCreated");
        initCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        Log.v(TAG, "surfaceDestroyed");
        releaseCamera();
    }


    /**
     * The external listener sees every focus result before this view reacts to it.
     */
    private Camera.AutoFocusCallback onAutoFocusCallback;

    @Override
    public void onAutoFocus(boolean success, Camera camera) {

        if(null != onAutoFocusCallback)
            onAutoFocusCallback.onAutoFocus(success, camera);

        // Only success cancels the focus run and runs initCamera again on the open camera, which
        // reapplies continuous-picture focus and the preview size and calls startPreview.
        if (success) {

            camera.cancelAutoFocus();

            //如果对焦成功进行其它操作
            initCamera();

        }

    }

    public void setOnAutoFocusCallback(Camera.AutoFocusCallback callback){
        this.onAutoFocusCallback = callback;
    }

    /**
     * 自动对焦
     */
    public boolean autoFocus(){

        Log.v(TAG, "autoFocus start");
        if(null != mCamera){
            // The result arrives in onAutoFocus of this view.
            mCamera.autoFocus(this);
            return true;
        }else{
            return false;
        }

    }


    /**
     * 触摸对焦
     */
    public boolean touchFocus(int x,int y){

        if(null == mCamera)
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Camera.Parameters parameters = mCamera.getParameters();
            // Cameras without focus area support fall back to a plain autofocus.
            if (parameters.getMaxNumFocusAreas() <= 0) {
                return autoFocus();
            }

            int width = mWidth;
            int height = mHeight;

            // In portrait the preview's long side runs down the view, so width and height swap
            // before scaling.
            if(getDegrees() == 90){
                width = mHeight;
                height = mWidth;
            }
            // Scales view pixels to preview pixels. For example, a 720x480 preview in portrait
            // gives width 480 and height 720; on a 960x1440 view, a tap at (480,720) becomes
            // (240,360).
            x = (int) (x * ((float) width / getWidth()));
            y = (int) (y * ((float) height / getHeight()));
            CLog.d("onCameraFocus:" + x + "," + y);
            List<Camera.Area> areas = new ArrayList<>();


            // Builds a square of side 2*mFocusRange around the tap and clamps it to the preview.
            // With a range of 240, (240,360) gives 0,120,480,600.
            int left = x - mFocusRange;
            int top = y - mFocusRange;
            int right = x + mFocusRange;
            int bottom = y + mFocusRange;


            left = left < 0 ? 0 : left;
            top = top < 0 ? 0 : top;
            right = right > width ? width : right;
            bottom = bottom > height ? height : bottom;

            // Focus areas are given in the sensor's -1000..1000 space, which setDisplayOrientation
            // does not turn: with 90 degrees the view's y runs along the sensor's x, and its x
            // against the sensor's y.
            Rect rect = new Rect(left * 2000 / width - 1000, top * 2000 / height - 1000,
                    right * 2000 / width - 1000, bottom * 2000 / height - 1000);
            // Continuing the example, the scaled rectangle is (-1000,-667,1000,666), and rotating
            // it gives (-667,-1000,666,1000).
            if(getDegrees() == 90){
                rect = new Rect(rect.top, -rect.right, rect.bottom, -rect.left);
            }
            // Weight 100 on the Camera.Area scale of 1 to 1000, for the single area.
            areas.add(new Camera.Area(rect, 100));
            parameters.setFocusAreas(areas);
            // The preview is stopped around setParameters and restarted in finally even if the
            // call throws; the true returned only says a camera was open.
            mCamera.stopPreview();
            try {

                mCamera.setParameters(parameters);
                Log.i(TAG, "touchFocus start");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                mCamera.startPreview();

            }
            return true;
        } else {
            return autoFocus();
        }
    }

    public void changeFaceCamera(boolean value){
        isFaceCamera = value;

        // Switching means a full release and reopen through the surface callbacks.
        surfaceDestroyed(mCameraHolder);
        surfaceCreated(mCameraHolder);
    }

    public boolean getIsFaceCamera(){
        return isFaceCamera;
    }

    public int getFocusRange(){
        return mFocusRange;
    }

    public int getDegrees(){
        return mDegrees;
    }

    /**
     * Width and height are in sensor orientation, not swapped for portrait.
     */
    public int getCameraWidth(){
        return this.mWidth;
    }


    public int getCameraHeight(){
        return this.mHeight;
    }


    public boolean photograph(Camera.PreviewCallback callback){

        if(mCamera != null){
            // The callback receives only the next preview frame; false is returned when no camera
            // is open.
            mCamera.setOneShotPreviewCallback(callback);
            return true;
        }else{
            return false;
        }
    }

}
