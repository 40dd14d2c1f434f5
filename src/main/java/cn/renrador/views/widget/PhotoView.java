/*
 * Shows one bitmap as a photo that can be dragged, pinch-zoomed, rotated and fitted, and can
 * redraw it scaled and clipped into another canvas through onRecordDraw. Its drawn top-left is the
 * base point mX/mY plus a transient offset mOffsetX/mOffsetY. zoomImage sets that offset to keep
 * the image centred while a pinch resizes it, and the offset is folded into the base before the
 * next pinch or drag. The constructor encodes the first bitmap into mBitmapData, and resetImage
 * later rebuilds the picture at its current size from those bytes. Touches are handled only after
 * setIsEdit(true), and edits reach OnPhotoChangeListener only when isChange was set.
 */
package cn.renrador.views.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.renrador.utils.BitmapUtil;
import cn.renrador.utils.log.CLog;
import cn.renrador.views.view.IRecordView;

public class PhotoView extends View implements IRecordView {
    public static final String TAG = PhotoView.class.getSimpleName();
    /**
     * Smallest width and height in pixels that a pinch may shrink the image to; zoomImage(float)
     * refuses any smaller size.
     */
    private static final int VALUE_MINI_WIDTH = 200;
    /**
     * Stroke width of the edit frame; VALUE_MASK_WIDTH insets the frame from the image edge and is
     * also the width of the diagonal lines.
     */
    public static final int VALUE_BORDER_WIDTH = 6;
    public static final int VALUE_MASK_WIDTH = 2;
    public static final int VALUE_BORDER_COLOR = 0xFF9AC925;
    private Paint mPaint = new Paint();
    private Rect mRect = new Rect();
    private Bitmap mBitmap;
    /**
     * Base top-left of the image in view pixels; the drawn position adds mOffsetX/mOffsetY.
     */
    private float mX;
    private float mY;

    /**
     * Position at the start of a drag; moveImage adds the finger's travel from mDownX/mDownY to
     * it.
     */
    private float mStartX = 0;
    private float mStartY = 0;
    /**
     * Touch point a drag is measured from; -1 after a pinch ends, so the next ACTION_MOVE
     * re-anchors the drag.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Offset used to centre the image during a pinch, reset to 0 once it is folded into mX/mY.
     */
    private float mOffsetX = 0;
    private float mOffsetY = 0;
    /**
     * Finger spacing when the pinch began; a negative value means no pinch is in progress.
     */
    private float mStartDis = -1f;
    /**
     * Bitmap size when the pinch began; each zoom scales from this size rather than from the
     * current one, so factors do not compound.
     */
    private int mStartWidth;
    private int mStartHeight;
    /**
     * Area the fit modes fill, normally the container size.
     */
    private int mLimitWidth;
    private int mLimitHeight;
    /**
     * Position and time of the last finger lift, used to detect a double tap.
     */
    private float mUpX;
    private float mUpY;
    private long mLastUpTime;
    /**
     * Set by any edit; sendPhotoChange clears it and notifies the listener once.
     */
    private boolean isChange;
    /**
     * Encoded copy of the bitmap passed to the constructor; resetImage and getOriginImage decode
     * it.
     */
    private byte[] mBitmapData;
    /**
     * Accumulated rotation in degrees; resetImage reapplies it to the decoded copy.
     */
    private int mRotate;
    private ImageView.ScaleType mScaleType;

    private OnPhotoChangeListener mOnPhotoChangeListener;
    private boolean isEdit = false;

    /**
     * If encoding runs out of memory, mBitmapData stays null and resetImage then leaves the bitmap
     * as it is.
     */
    public PhotoView(Context context, Bitmap bitmap) {
        super(context);
        setTag(TAG);
        mBitmap = bitmap;
        try {
            mBitmapData = BitmapUtil.bitmap2Bytes(mBitmap, 100);
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }
        // The paint is set up once as the border stroke; onDraw switches its alpha, style and
        // width for each edit-frame pass.
        mPaint.setColor(VALUE_BORDER_COLOR);
        mPaint.setStrokeWidth(VALUE_BORDER_WIDTH);
        //设置是否使用抗锯齿功能
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setOnPhotoChangeListener(OnPhotoChangeListener listener) {
        mOnPhotoChangeListener = listener;
    }


    /**
     * Turns the edit frame and touch handling on or off together; the redraw shows or hides the
     * frame.
     */
    public void setIsEdit(boolean value) {
        isEdit = value;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        final float x = mX + mOffsetX;
        final float y = mY + mOffsetY;
        CLog.d("onDraw key:" + this.getTag() + ",x:" + mX + ",y:" + mY + ",oX:" + mOffsetX + ",oY:" + mOffsetY + ",w:" + mBitmap.getWidth() + ",h:" + mBitmap.getHeight());
        canvas.drawBitmap(mBitmap, x, y, null);
        if (isEdit) {
            // Frame is inset by VALUE_MASK_WIDTH: an image drawn at x=10 with width 300 gets a
            // frame from 12 to 308.
            int left = (int) x + VALUE_MASK_WIDTH;
            int top = (int) y + VALUE_MASK_WIDTH;
            int right = (int) x + mBitmap.getWidth() - VALUE_MASK_WIDTH;
            int bottom = (int) y + mBitmap.getHeight() - VALUE_MASK_WIDTH;
            mRect.set(left, top, right, bottom);
            //透明效果
            mPaint.setStrokeWidth(VALUE_BORDER_WIDTH);
            // A fill at alpha 55 of 255 tints the image, then a full-alpha stroke outlines it.
            mPaint.setAlpha(55);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(mRect, mPaint);
            //边线
            mPaint.setAlpha(255);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(mRect, mPaint);
            // 中间 线
            mPaint.setStrokeWidth(VALUE_MASK_WIDTH);
            // The two diagonals draw a cross over the image.
            canvas.drawLine(left, top, right, bottom, mPaint);
            canvas.drawLine(right, top, left, bottom, mPaint);

        }
    }

    @Override
    public void onRecordDraw(Canvas canvas, float scale) {
        if (mBitmap != null && scale > 0) {
            int left = (int) ((mX + mOffsetX) * scale + 0.5);
            int top = (int) ((mY + mOffsetY) * scale + 0.5);
            int right = (int) ((mX + mOffsetX + mBitmap.getWidth()) * scale + 0.5);
            int bottom = (int) ((mY + mOffsetY + mBitmap.getHeight()) * scale + 0.5);
            Rect r = new Rect(left, top, right, bottom);
            Rect src = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            if (mX + mOffsetX < 0) {
                src.left = (int) Math.abs(mX + mOffsetX);
                r.left = 0;
            }

            if (mY + mOffsetY < 0) {
                src.top = (int) Math.abs(mY + mOffsetY);
                r.top = 0;
            }
            // Right overflow: in a view 400 wide, an image at x=200 with width 300 has endX=100,
            // so src.right=200 and r.right drops from 1000 to 800, which is 400*2.
            if ((mX + mOffsetX + mBitmap.getWidth()) > getWidth()) {
                float endX = (mX + mOffsetX + mBitmap.getWidth()) - getWidth();
                src.right = mBitmap.getWidth() - (int) (endX + 0.5);
                r.right -= (int) (endX * scale + 0.5);
            }
            if ((mY + mOffsetY + mBitmap.getHeight()) > getHeight()) {
                float endY = (mY + mOffsetY + mBitmap.getHeight()) - getHeight();
                src.bottom = mBitmap.getHeight() - (int) (endY + 0.5);
                r.bottom -= (int) (endY * scale + 0.5);
            }
            canvas.drawBitmap(mBitmap, src, r, null);
        }
    }


    private int mDownPointNum = 0;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Outside edit mode the touch is not consumed, so it goes to other views.
        if (!isEdit) {
            return false;
        }

        final int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // A down outside the drawn image is declined, so this view gets none of that gesture's
        // later events.
        if (action == MotionEvent.ACTION_DOWN && (x < (mX + mOffsetX) || y < (mY + mOffsetY) || x > (mX + mOffsetX + getImageWidth()) || y > (mY + mOffsetY + getImageHeight()))) {
            return false;
        }
        CLog.d("onTouchEvent:" + action + ",x:" + x + ",y:" + y);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mDownPointNum = 1;
                break;
            // A lift stores the base position as the new drag start. Two lifts within 1000 ms and
            // within 20 px on each axis count as a double tap and fit the image.
            case MotionEvent.ACTION_UP:
                mStartX = mX;
                mStartY = mY;
                mDownPointNum = 0;
                long currUpTime = System.currentTimeMillis();
                if (currUpTime - mLastUpTime < 1000 && Math.abs(x - mUpX) < 20 && Math.abs(y - mUpY) < 20) {
                    setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                mLastUpTime = currUpTime;
                mUpX = x;
                mUpY = y;
                sendPhotoChange();
                break;
            // Counts fingers so that ACTION_POINTER_UP can tell when fewer than two remain.
            case MotionEvent.ACTION_POINTER_DOWN:
                mDownPointNum++;
                // Only the first extra pointer sets the pinch baseline, so a third finger does not
                // restart the zoom. The last pinch's offset is folded into the position, so this
                // zoom centres on the image where it is drawn.
                if (mStartDis < 0) {
                    mStartDis = distance(event);
                    mStartWidth = getImageWidth();
                    mStartHeight = getImageHeight();
                    mStartX = mX = (mX + mOffsetX);
                    mStartY = mY = (mY + mOffsetY);
                    mOffsetY = 0;
                    mOffsetX = 0;
                }
                break;
            // When fewer than two fingers remain the pinch ends. The -1 down point makes the next
            // move re-anchor at the remaining finger, and resetImage redraws at the new size from
            // the stored original.
            case MotionEvent.ACTION_POINTER_UP:
                mDownPointNum--;
                if (mDownPointNum < 2) {
                    mStartDis = -1f;
                    mDownX = -1f;
                    mDownY = -1f;
                    resetImage();//还原原始图片
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Scale is relative to the starting spacing: a start of 200 px and a current
                // spacing of 300 px gives 1.5 times mStartWidth/mStartHeight. Changes of 1 px or
                // less are ignored.
                if (mStartDis > 0) {
                    float newDis = distance(event);
                    if (mStartDis > 0 && Math.abs(newDis - mStartDis) > 1) {
                        float scale = newDis / mStartDis;
                        zoomImage(scale);
                    }
                } else {
                    // First move after a pinch: folds the pinch offset into the base position and
                    // starts the drag from the current finger.
                    if (mDownX == -1f && mDownY == -1f) {
                        mDownX = x;
                        mDownY = y;
                        mStartX = mX = (mX + mOffsetX);
                        mStartY = mY = (mY + mOffsetY);
                        mOffsetY = 0;
                        mOffsetX = 0;
                    }
                    moveImage(x, y);
                }
                break;
        }
        return true;

    }

    public void setLimitSize(int width, int height) {
        CLog.d("setLimitSize w:" + width + ",h:" + height);
        mLimitWidth = width;
        mLimitHeight = height;
    }

    /**
     * Drawn left edge, including any pinch offset.
     */
    public float getStartX(){
        return mX + mOffsetX;
    }

    public float getStartY(){
        return mY + mOffsetY;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Returns 0 without a bitmap, so the hit test in onTouchEvent declines every touch.
     */
    public int getImageWidth() {
        if (mBitmap != null) {
            return mBitmap.getWidth();
        }
        return 0;
    }

    public int getImageHeight() {
        if (mBitmap != null) {
            return mBitmap.getHeight();
        }
        return 0;
    }

    /**
     * After this, onDraw and onRecordDraw draw nothing until a new bitmap is set.
     */
    public void releaseBitmap() {
        if (mBitmap != null) {
            if(!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
    }

    /**
     * Also drops the encoded copy, so resetImage can no longer rebuild the image.
     */
    public void release() {
        mBitmapData = null;
        releaseBitmap();
    }


    /**
     * Distance between pointers 0 and 1; it is called only while a pinch is active, so two
     * pointers are present.
     */
    private float distance(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt((x * x) + (y * y));
    }


    /**
     * Decodes the stored copy, reapplies mRotate and scales it to the current size. The displayed
     * pixels then come from the original rather than from a bitmap resized step by step during the
     * pinch. If decoding fails, the current bitmap is kept.
     */
    private void resetImage() {
        if (mBitmapData != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(mBitmapData, 0, mBitmapData.length);
            if (bmp != null) {
                int w = mBitmap.getWidth();
                int h = mBitmap.getHeight();
                if(!mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
                if (mRotate > 0) {
                    bmp = BitmapUtil.rotateBitmapByDegree(bmp, mRotate);
                }
                mBitmap = BitmapUtil.zoomBitmap(bmp, w, h);
            }
        }
    }

    /**
     * Notifies at most once per batch of edits, because the flag is cleared before the call.
     */
    private void sendPhotoChange() {
        if (isChange && mOnPhotoChangeListener != null) {
            isChange = false;
            mOnPhotoChangeListener.change(this);
        }
    }

    private Bitmap getOriginImage(){
        if (mBitmapData != null) {
            return BitmapFactory.decodeByteArray(mBitmapData, 0, mBitmapData.length);
        }
        return null;
    }

    /**
     * 移动图片
     */
    public void moveImage(float nx, float ny) {
        float x = nx - mDownX;
        float y = ny - mDownY;
        if (x != 0 || y != 0) {
            mX = mStartX + x;
            mY = mStartY + y;
            isChange = true;
            invalidate();
        }
    }

    /**
     * 按比例缩放图片
     */
    public void zoomImage(float scale) {
        int newWidth = (int) (mStartWidth * scale);
        int newHeight = (int) (mStartHeight * scale);
        if (newWidth > getWidth() * 1.2 || newHeight > getHeight() * 1.2  || newWidth < VALUE_MINI_WIDTH || newHeight < VALUE_MINI_WIDTH) {
            // 超过最大范围1.2倍，或小于最小范围200时不缩放
            isChange = true;
        } else {
            mOffsetY = (mStartHeight - newHeight) / 2f;
            mOffsetX = (mStartWidth - newWidth) / 2f;
            zoomImage(newWidth, newHeight);
        }
    }


    /**
     * 按比例缩放图片至指定大小
     *
     * @param newWidth
     * @param newHeight
     */
    public void zoomImage(int newWidth, int newHeight) {
        mBitmap = BitmapUtil.zoomBitmap(mBitmap, newWidth, newHeight);
        isChange = true;
        invalidate();
    }

    /**
     * 调整图片大小
     *
     * @param x
     * @param y
     * @param imageWidth
     * @param imageHeight
     */
    public void setImageSize(int x, int y, int imageWidth, int imageHeight, int limitW, int limitH) {
        mStartX = mX = x;
        mStartY = mY = y;
        mLimitWidth = limitW;
        mLimitHeight = limitH;
        mBitmap = BitmapUtil.zoomBitmap(mBitmap, imageWidth, imageHeight);
        invalidate();
    }


    /**
     * 旋转90度
     */
    public void rotate90() {
        mRotate += 90;
        if(mRotate >= 360){
            mRotate = 0;
        }
        CLog.d("mRotate:"+mRotate);
        rotate(90);
    }

    /**
     * 旋转图片
     *
     * @param rotate
     */
    public void rotate(int rotate) {
        int oldWidth = mBitmap.getWidth();
        int oldHeight = mBitmap.getHeight();
        mBitmap = BitmapUtil.rotateBitmapByDegree(mBitmap, rotate);
        int newWidth = mBitmap.getWidth();
        int newHeight = mBitmap.getHeight();
        mStartX = mX = mStartX + (oldWidth - newWidth) / 2;
        mStartY = mY = mStartY + (oldHeight - newHeight) / 2;
        isChange = true;
        sendPhotoChange();
        invalidate();
    }

    /**
     * 获取当前旋转角度
     *
     * @return
     */
    public int getRotate() {
        return mRotate;
    }

    /**
     * 设置旋转角度
     *
     * @param rotate
     */
    public void setRotate(int rotate) {
        if (mRotate == rotate) {
            return;
        }
        mRotate = rotate;
        mBitmap = BitmapUtil.rotateBitmapByDegree(mBitmap, rotate);
    }

    /**
     * 等比例适应裁剪
     *
     */
    public void setScaleType(ImageView.ScaleType type) {
        mScaleType = type;
        float oldX = mX;
        float oldY = mY;
        int oldWidth = mBitmap.getWidth();
        int oldHeight = mBitmap.getHeight();
        if (type == ImageView.ScaleType.CENTER_CROP) {
            changeCenterCrop();
        } else {
            changeFitCenter();
        }
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        if (oldWidth != width || oldHeight != height || oldX != mX || oldY != mY) {
            sendPhotoChange();
        }

    }

    /**
     * Covers the limit area and centres any overflow. A 300x600 image in 800x1000 becomes 800x1600
     * at y=-300. A 600x300 image becomes 2000x1000 at x=-600.
     */
    private void changeCenterCrop() {
        float oldX = mX;
        float oldY = mY;
        int oldWidth = mBitmap.getWidth();
        int oldHeight = mBitmap.getHeight();
        int height = 0;
        int width = 0;
        // Offsets are cleared because the fit sets an absolute position.
        mStartX = mX = mOffsetX = 0;
        mStartY = mY = mOffsetY = 0;
        if (oldHeight > oldWidth) {
            width = mLimitWidth;
            height = (int) (mLimitWidth * ((float) oldHeight / oldWidth));
            if (height < mLimitHeight) {
                width = (int) (width * ((float) mLimitHeight / height));
                height = mLimitHeight;
                mStartX = mX = (mLimitWidth - width) / 2;
            } else {
                mStartY = mY = (mLimitHeight - height) / 2;
            }
        } else {
            width = (int) (mLimitHeight * ((float) oldWidth / oldHeight));
            height = mLimitHeight;
            if (width < mLimitWidth) {
                height = (int) (height * ((float) mLimitWidth / width));
                width = mLimitWidth;
                mStartY = mY = (mLimitHeight - height) / 2;
            } else {
                mStartX = mX = (mLimitWidth - width) / 2;
            }
        }

        if (oldWidth != width || oldHeight != height || oldX != mX || oldY != mY) {
            CLog.d("changeCenterCrop w:" + width + ",h:" + height);
            zoomImage(width, height);
            // When the image grew in both directions, it is redrawn from the original so that
            // upscaling the current bitmap does not blur it.
            if(height > oldHeight && width > oldWidth){
                resetImage();
            }
        }
    }

    /**
     * Fits along the limit area's longer side. A 400x300 image in 800x1000 becomes 800x600 at y =
     * 200. When the other side would overflow, it fits along that side instead, centred.
     */
    private void changeFitCenter() {
        float oldX = mX;
        float oldY = mY;
        int oldWidth = mBitmap.getWidth();
        int oldHeight = mBitmap.getHeight();
        int height = 0;
        int width = 0;
        mStartX = mX = mOffsetX = 0;
        mStartY = mY = mOffsetY = 0;
        // Both branches first fit the side the branch condition picks and fall back to the other
        // side when the first fit overflows.
        if (mLimitHeight > mLimitWidth) {
            width = mLimitWidth;
            height = (int) (oldHeight * ((float) mLimitWidth / oldWidth));
            if (height <= mLimitHeight) {
                mStartY = mY = (mLimitHeight - height) / 2;
            } else {
                height = mLimitHeight;
                width = (int) (oldWidth * ((float) mLimitHeight / oldHeight));
                mStartX = mX = (mLimitWidth - width) / 2;
            }
        } else {
            width = (int) (oldWidth * ((float) mLimitHeight / oldHeight));
            height = mLimitHeight;
            if (width <= mLimitWidth) {
                mStartX = mX = (mLimitWidth - width) / 2;
            } else {
                width = mLimitWidth;
                height = (int) (oldHeight * ((float) mLimitWidth / oldWidth));
                mStartY = mY = (mLimitHeight - height) / 2;
            }
        }
        if (oldWidth != width || oldHeight != height || oldX != mX || oldY != mY) {
            CLog.d("changeFitCenter w:" + width + ",h:" + height);
            zoomImage(width, height);
            if(height > oldHeight && width > oldWidth){
                resetImage();
            }
        }
    }

    /**
     * Receives the view whose photo changed, after a drag, zoom, rotation or fit.
     */
    public interface OnPhotoChangeListener {
        void change(PhotoView view);
    }
}
