/*
 * Stacks a full-size camera preview surface and a focus indicator, turns a tap into a focus
 * request at that point, and turns a captured frame into a Bitmap for a listener. photograph
 * passes this view, as the preview callback, to the surface. onPreviewFrame then starts a
 * DecodeTask with the camera size and rotation. The task compresses the NV21 frame to JPEG,
 * decodes and rotates it on a background thread, and hands the result to OnPhotographListener on
 * the main thread. onAutoFocus forwards each focus result to the indicator.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.renrador.utils.BitmapUtil;
import cn.renrador.utils.log.CLog;

import java.io.ByteArrayOutputStream;

public class PhotographView extends RelativeLayout implements Camera.PreviewCallback,Camera.AutoFocusCallback {

	public static final String TAG = PhotographView.class.getSimpleName();

    private CameraSurfaceView mCameraSurfaceView;
    private CameraFocusView mCameraFocusView;

    private OnPhotographListener onPhotographListener;

	public PhotographView(Context context) {
		super(context);

        mCameraSurfaceView = new CameraSurfaceView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        mCameraSurfaceView.setLayoutParams(params);
        mCameraSurfaceView.setOnAutoFocusCallback(this);

        mCameraFocusView = new CameraFocusView(context);
        // The indicator is a square twice the focus range, so subtracting the range from a point
        // centres it there.
        mCameraFocusView.setFocusSize(mCameraSurfaceView.getFocusRange() * 2,mCameraSurfaceView.getFocusRange() * 2);
        setGravity(Gravity.CENTER);

        addView(mCameraSurfaceView);
        addView(mCameraFocusView);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CLog.d("onTouch");
                if(mCameraSurfaceView != null) {
                    // Only a lift requests focus. The indicator moves only when touchFocus accepts
                    // the point, and every touch is consumed while the surface exists.
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        if (mCameraSurfaceView.touchFocus(x, y)) {
                            mCameraFocusView.setFocusOffset(x - mCameraSurfaceView.getFocusRange(), y - mCameraSurfaceView.getFocusRange());
                        }

                    }
                    return true;
                }
                return false;
            }
        });
	}


	/**
	 * Removes the preview and the indicator from the layout; the fields still refer to them.
	 */
	public void dispose(){
        removeAllViews();
	}


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centres the indicator in the new size.
        int x = w / 2 - mCameraSurfaceView.getFocusRange();
        int y = h / 2 - mCameraSurfaceView.getFocusRange();
        mCameraFocusView.setFocusOffset(x,y);
    }



    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        CLog.d("onPreviewFrame");
        // The rotation is negated for the front camera, and DecodeTask reads the sign from its
        // third parameter.
        new DecodeTask(data).execute(mCameraSurfaceView.getCameraWidth(),mCameraSurfaceView.getCameraHeight(),mCameraSurfaceView.getIsFaceCamera() ? - mCameraSurfaceView.getDegrees():mCameraSurfaceView.getDegrees());
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        CLog.d("onAutoFocus:"+success);
        mCameraFocusView.focusChange(success);
    }




    private class DecodeTask  extends AsyncTask<Integer, Void, Bitmap> {

        byte[] mData;

        DecodeTask(byte[] data) {
            mData = data;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            Bitmap bmp = null;
            // Without data or all three parameters, the listener receives null.
            if(mData != null && params.length == 3) {
                YuvImage image = new YuvImage(mData, ImageFormat.NV21, params[0], params[1], null);
                // The frame length is only the stream's starting capacity.
                ByteArrayOutputStream os = new ByteArrayOutputStream(mData.length);
                if (image.compressToJpeg(new Rect(0, 0,  params[0], params[1]), 100, os)) {
                    byte[] tmp = os.toByteArray();
                    bmp = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
                    // Passes whether the angle is negative, which is the front-camera case, as the
                    // third argument.
                    if(params[2] != 0) {
                        bmp = BitmapUtil.rotateBitmapByDegree(bmp, params[2],params[2] < 0);
                    }
                }
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (onPhotographListener != null) {
                onPhotographListener.onPhotographComplete(result);
            }
        }
    }

    public void setOnPhotographListener(OnPhotographListener value){
        onPhotographListener = value;
    }

    public  int getCameraWidth(){
        if(mCameraSurfaceView != null) {
            return mCameraSurfaceView.getCameraWidth();
        }
        return 0;
    }

    public  int getCameraHeight(){
        if(mCameraSurfaceView != null) {
            return mCameraSurfaceView.getCameraHeight();
        }
        return 0;
    }

    /**
     * Returns false when there is no preview surface.
     */
    public boolean photograph(){
        if(mCameraSurfaceView != null) {
            return mCameraSurfaceView.photograph(this);
        }

        return false;
    }

    /**
     * Toggles between the front and back camera.
     */
    public boolean rotateCamera(){
        if(mCameraSurfaceView != null) {
            mCameraSurfaceView.changeFaceCamera(!mCameraSurfaceView.getIsFaceCamera());
            return true;
        }else{
            return false;
        }
    }


    public interface OnPhotographListener{
        void onPhotographComplete(Bitmap bitmap);
    }

}
