/*
 * Renders pen and eraser strokes as an overlay on a white board, keeping committed ink in one
 * ARGB_4444 bitmap and the pen stroke in progress in a second one, composited in dispatchDraw.
 * Touch and device input go through ScenePointAdaptor, which calls back onOutputPoint; rubber
 * touches skip the adaptor. onOutputPoint builds smoothed quadratic paths, keeps the last x, y and
 * width per device ident, and passes each point to the white board. When the board returns a
 * TrailsEntity, pen trails are straightened or copied onto the main bitmap and saved. initBitmap
 * must succeed before any drawing, and drawTrailsPoint replays stored trail bytes onto the same
 * canvases.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.utils.log.CLog;
import cn.renrador.views.R;
import cn.renrador.views.adapter.PenDrawAdaptor;
import cn.renrador.views.adapter.ScenePointAdaptor;
import cn.renrador.views.utils.FrameSizeUtil;
import cn.renrador.views.utils.PointAndW;
import cn.renrador.views.view.IRecordView;
import cn.renrador.views.view.IWhiteBoardView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PenDrawView extends RelativeLayout implements IRecordView, ScenePointAdaptor.OnOutputCallback {
    public static final String TAG = PenDrawView.class.getSimpleName();

    /**
     * Single-thread executor owned by this view; shutdown stops it with shutdownNow and nulls the
     * field, so a second shutdown only disposes the bitmaps.
     */
    private ExecutorService mDrawThreadExecutor;

    /**
     * Previous x, y and width per input device, keyed by DeviceType.getDeviceIdent(); getLastValue
     * returns 0 for an absent or empty key, which onOutputPoint reads as no previous point.
     */
    private HashMap<String, Float> mLastX, mLastY, mLastW;
    /**
     * One reusable DevicePoint carrying window size, device type and stroke state; it is refilled
     * for every point before being converted into trails.
     */
    private DevicePoint mDrawPoint;

    /**
     * Region touched since the last invalidate, in view pixels; grown per segment and passed to
     * drawView so only that area is redrawn.
     */
    private RectF mDirtyRect = new RectF();

    private Paint mPenPaint, mErasePaint;
    /**
     * mBitmap holds committed ink and erasures; mBitmapTmp holds the live pen stroke so it can be
     * replaced by a straightened redraw or copied over when the trail ends.
     */
    private Bitmap mBitmap, mBitmapTmp;

    private Canvas mCanvas, mCanvasTmp;

    /**
     * Path of the segment still being built; live drawing and trail replay both use it and reset
     * it when a stroke starts or ends.
     */
    private Path mTmpPaths = new Path();

    private WhiteBoardView.WhiteBoardInterface mWhiteBoardInterface;
    private IWhiteBoardView mIWhiteBoardView;

    /**
     * Throws RuntimeException when either collaborator is null, because touch handling, paint
     * setup and trail conversion all call into them.
     */
    public PenDrawView(Context context, IWhiteBoardView whiteBoardView, WhiteBoardView.WhiteBoardInterface canvasManage) {
        super(context);

        if (null == whiteBoardView) {
            throw new RuntimeException(this.getContext().toString() + " whiteBoardView is null");
        }
        mIWhiteBoardView = whiteBoardView;

        if (null == canvasManage) {
            throw new RuntimeException(this.getContext().toString() + " canvasManage is null");
        }
        mWhiteBoardInterface = canvasManage;

        mDrawThreadExecutor = Executors.newSingleThreadExecutor();

        mLastX = new HashMap<String, Float>();
        mLastY = new HashMap<String, Float>();
        mLastW = new HashMap<String, Float>();

        mDrawPoint = new DevicePoint();

        mScenePointAdaptor = new ScenePointAdaptor(this);

        mPenPaint = new Paint();
        mPenPaint.setAntiAlias(true);
        mPenPaint.setDither(true);
        // A SOLID blur of 0.6 softens only the outer edge of the stroke while leaving its interior
        // fully opaque.
        mPenPaint.setMaskFilter(new BlurMaskFilter(0.6f, BlurMaskFilter.Blur.SOLID));
        mPenPaint.setStyle(Paint.Style.STROKE);
        mPenPaint.setStrokeJoin(Paint.Join.ROUND);
        mPenPaint.setStrokeCap(Paint.Cap.ROUND);
        mPenPaint.setStrokeWidth(mWhiteBoardInterface.getPenWeight());
        mPenPaint.setColor(mWhiteBoardInterface.getPenColor());
        mPenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        mErasePaint = new Paint();
        mErasePaint.setColor(0);
        mErasePaint.setAntiAlias(false);
        mErasePaint.setStyle(Paint.Style.STROKE);
        mErasePaint.setStrokeJoin(Paint.Join.ROUND);
        mErasePaint.setStrokeCap(Paint.Cap.ROUND);
        mErasePaint.setAlpha(0);
        // With alpha 0 and DST_IN, destination pixels are multiplied by the source alpha where the
        // stroke covers them, so drawing with this paint clears those pixels to transparent.
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // The pen icon is 30 by 30 pixels; refreshPenView sets its Y to y minus 30, so the icon's
        // lower-left corner sits on the pen point.
        LayoutParams penViewLayoutParams = new LayoutParams(30, 30);
        mPenView = new ImageView(this.getContext());
        mPenView.setLayoutParams(penViewLayoutParams);
        mPenView.setImageResource(R.drawable.ic_pen);
        mPenView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        mRubberView = new RubberView(this.getContext());
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the ink layers are painted over the pen and rubber
        // indicators: committed bitmap, then live stroke bitmap, then any unflushed path.
        super.dispatchDraw(canvas);
        if (null != mBitmap) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        if (null != mBitmapTmp) {
            canvas.drawBitmap(mBitmapTmp, 0, 0, null);
        }
        if (!mTmpPaths.isEmpty()) {
            CLog.d(TAG, "draw paths");
            canvas.drawPath(mTmpPaths, mPenPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIWhiteBoardView.isWrite()) {
            return false;
        }
        // When touch writing is off and the rubber is not active, the parent's tag is sent with
        // WRITE_BAN; this cast requires the parent to be a View.
        if (!mIWhiteBoardView.isTouchWrite() && (0 == mWhiteBoardInterface.getIsRubber())) {
            mWhiteBoardInterface.onEvent(WhiteBoardView.BoardEvent.WRITE_BAN, ((View) this.getParent()).getTag());
            return false;
        }

        // Returning false until initBitmap has run means no stroke is consumed while there are no
        // canvases to draw on.
        if (null == mBitmap) return false;

        if (mWhiteBoardInterface.getIsRubber() > 0) {
            // In rubber mode the raw event goes straight to onOutputPoint with the rubber size as
            // width and 0 for s, bypassing the adaptor's smoothing.
            onOutputPoint(event, mWhiteBoardInterface.getIsRubber(), 0);
        } else {
            mScenePointAdaptor.setDeviceType(DeviceType.TOUCH);
            mScenePointAdaptor.setIsPressure(false);
            // Touch input has no pressure, so it is fed at full pressure as a route point; any
            // action other than down or move also sends a pressure-0 leave point to end the stroke.
            mScenePointAdaptor.in(event.getX(), event.getY(), DevicePoint.MAX_PRESSURE, mWhiteBoardInterface.getPenWeight(), DevicePoint.STATE_ROUTE);
            if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
                mScenePointAdaptor.in(event.getX(), event.getY(), 0, mWhiteBoardInterface.getPenWeight(), DevicePoint.STATE_LEAVE);
            }
        }

        return true;
    }

    @Override
    public void onOutputPoint(MotionEvent point, float w, float s) {
        DeviceType deviceType = DeviceType.toDeviceType(point.getSource());
        String k = deviceType.getDeviceIdent();

        int time = 0;
        // lw is the width of this device's previous point, or 0 when there is none.
        float lw = getLastValue(mLastW, k), x = point.getX(), y = point.getY();
        float isRubber = mWhiteBoardInterface.getIsRubber();
        int pColor = 0;
        Paint drawPaint;
        Canvas drawCanvas;
        if (isRubber > 0) {
            pColor = 0;
            drawPaint = mErasePaint;
            drawCanvas = mCanvas;
            refreshRubberView(x, y, point.getAction() == MotionEvent.ACTION_DOWN || point.getAction() == MotionEvent.ACTION_MOVE, isRubber);
        } else {
            pColor = mWhiteBoardInterface.getPenColor();
            drawPaint = mPenPaint;
            drawCanvas = mCanvasTmp;

            postRefreshPenView(x, y, point.getAction() != MotionEvent.ACTION_CANCEL);
        }

        // When both the current and the previous width are 0 nothing is drawn or converted; only
        // the ON_POINT event at the end is sent.
        if (w > 0 || lw > 0) {

            FrameSizeUtil frameSize = mIWhiteBoardView.getFrameSizeObject();

            // The midpoint becomes the end of a quadratic curve whose control point is the
            // previous point, which rounds the corners of the raw polyline; previous (10,10) and
            // current (20,30) give (15,20).
            float lx = getLastValue(mLastX, k), ly = getLastValue(mLastY, k), wx = (lx + x) / 2, wy = (ly + y) / 2;

            if (point.getAction() == MotionEvent.ACTION_DOWN) {
                CLog.v("onOutputPoint down");

                mIWhiteBoardView.reportPenRouteStatus(true, x, y);

                mDrawPoint.setDeviceType(frameSize.getDeviceType());
                mDrawPoint.setIsHorizontal(frameSize.getIsHorizontal());
                mDrawPoint.setWindowWidth(frameSize.windowWidth);
                mDrawPoint.setWindowHeight(frameSize.windowHeight);
                mDrawPoint.setStateValue(DevicePoint.STATE_ROUTE);

                drawPaint.setStrokeWidth(w);
                drawPaint.setColor(pColor);

                mTmpPaths.reset();
                // Rubber strokes use drawLine straight onto the main canvas, so no path is started
                // for them.
                if (isRubber == 0) {
                    mTmpPaths.moveTo(x, y);
                }

                // The dirty region restarts as a square of half-size w around the down point.
                resetDirtyRect(mDirtyRect, x, y, w);

            } else if (point.getAction() == MotionEvent.ACTION_MOVE) {
                CLog.v("onOutputPoint move x:" + x + ",y:" + y + ", lx:" + lx + ",ly:" + ly);

                mIWhiteBoardView.reportPenRouteStatus(true, wx, wy);

                if (isRubber > 0) {
                    // Erasing goes to mCanvas immediately, so removed ink is gone from the
                    // committed layer as the rubber moves.
                    drawCanvas.drawLine(lx, ly, x, y, drawPaint);
                } else {
                    mTmpPaths.quadTo(lx, ly, wx, wy);

                    //只有笔的宽度发生改变才真实绘制
                    if (Math.abs(lw - w) > 0.008f) {
                        // The path is flushed with the old width before the new width is set, so
                        // each flushed piece has one width; the new path starts at the midpoint so
                        // the next curve joins it. With lw 2.0 and w 2.005 the gap 0.005 is under
                        // 0.008, so nothing is flushed and w snaps back to 2.0.
                        drawCanvas.drawPath(mTmpPaths, drawPaint);

                        drawView(mDirtyRect);
                        drawPaint.setStrokeWidth(w);

                        mTmpPaths.reset();

                        mTmpPaths.moveTo(wx, wy);
                        resetDirtyRect(mDirtyRect, wx, wy, w);
                    } else {
                        w = lw;
                    }
                }

                // Milliseconds since the down event, passed on with the trail point.
                time = (int) (point.getEventTime() - point.getDownTime());

                expandDirtyRect(mDirtyRect, wx, wy, lw);

            } else {
                CLog.v("onOutputPoint up x:" + x + ",y:" + y + ", lx:" + lx + ",ly:" + ly);

                // Any action other than down or move, including cancel, ends the route.
                mIWhiteBoardView.reportPenRouteStatus(false, x, y);

                mDrawPoint.setStateValue(DevicePoint.STATE_HOVER);

                // A point that equals the previous one in position and width, such as a tap whose
                // down stored the same values, is drawn as a single dot.
                if (lx == x && ly == y && lw == w) {
                    drawCanvas.drawPoint(x, y, drawPaint);
                } else if (isRubber == 0) {

                    // The path is closed to the previous point before being drawn into the live
                    // layer.
                    mTmpPaths.lineTo(lx, ly);
                    drawCanvas.drawPath(mTmpPaths, drawPaint);

                    expandDirtyRect(mDirtyRect, lx, ly, lw);
                }

                mTmpPaths.reset();

                // Clearing the device's last values makes its next down start from an empty state.
                clearLastValue(k);
            }

            mDrawPoint.init(x, y, frameSize.windowWidth, frameSize.windowHeight);
            // Width is divided by the window scale so stored trails do not depend on the current
            // display scale; drawTrailsPoint multiplies it back.
            TrailsEntity trails = mIWhiteBoardView.devicePointToTrails(mDrawPoint, pColor, w / frameSize.getWindowScale(), s, time);
            // A non-null trail means the board has completed one; pen trails are straightened or
            // copied onto the main bitmap before saving, while a null result keeps this point as
            // the device's last value and redraws the dirty region.
            if (null != trails) {
                CLog.v("onOutputPoint end");
                if (isRubber == 0) {
                    beautifulTrails(trails);
                }

                mIWhiteBoardView.saveTrailsEntity(trails);
            } else {
                setLastValue(k, x, y, w);

                drawView(mDirtyRect);
            }
        }

        // Every point is reported, drawn or not, with the width actually used, which may be the
        // snapped previous width.
        mWhiteBoardInterface.onEvent(WhiteBoardView.BoardEvent.ON_POINT, new PointAndW(point, w));
    }

    public void shutdown() {
        if (null != mDrawThreadExecutor) {
            mDrawThreadExecutor.shutdownNow();

            mDrawThreadExecutor = null;
        }

        // Bitmaps are released after the executor stops.
        this.dispose();
    }

    public void dispose() {
        // Each canvas is detached before its bitmap is recycled; afterwards mBitmap is null, so
        // onTouchEvent refuses input until initBitmap runs again.
        if (null != mCanvasTmp) {
            mCanvasTmp.setBitmap(null);
            mCanvasTmp = null;
        }

        if (null != mBitmapTmp) {
            if (!mBitmapTmp.isRecycled()) {
                mBitmapTmp.recycle();
            }
            mBitmapTmp = null;
        }

        if (null != mCanvas) {
            mCanvas.setBitmap(null);
            mCanvas = null;
        }

        if (null != mBitmap) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
    }

    private int mRetryCount = 0;
    private static final int VALUE_RETRY_INIT_MAX = 3;

    /**
     * Creates only the bitmaps still missing, so a retry keeps one already made. On
     * OutOfMemoryError it runs gc, sleeps 100 ms and calls itself again, up to
     * VALUE_RETRY_INIT_MAX times. It returns false for a non-positive size or when a bitmap still
     * cannot be allocated.
     */
    public boolean initBitmap(int width, int height) {
        CLog.d("initBitmap w:" + width + ",h:" + height);
        if (width > 0 && height > 0) {
            try {
                if (null == mBitmap) {
                    // ARGB_4444 uses 2 bytes per pixel: 1920 by 1080 is about 4.1 MB per bitmap,
                    // about 8.3 MB for both.
                    mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                }

                if (null == mBitmapTmp) {
                    mBitmapTmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } finally {
                if (null == mBitmap || null == mBitmapTmp) {
                    System.gc();

                    if (mRetryCount < VALUE_RETRY_INIT_MAX) {
                        //内存不够时释放并重新做初始化工作
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        mRetryCount++;

                        // The recursive result is returned from the finally block, so the code
                        // below runs only in the innermost call.
                        return this.initBitmap(width, height);
                    }
                }
            }

            if (null == mBitmap || null == mBitmapTmp) {
                // A partly created pair is freed so the next attempt starts empty.
                this.dispose();
                mRetryCount = 0;
                return false;
            }

            // The retry count is reset on success and on failure, so a later call gets 3 fresh
            // retries.
            mRetryCount = 0;

            mCanvas = new Canvas();
            mCanvas.setBitmap(mBitmap);

            mCanvasTmp = new Canvas();
            mCanvasTmp.setBitmap(mBitmapTmp);

            mDrawPoint.setWindowWidth(width);
            mDrawPoint.setWindowHeight(height);

            // The adaptor gets the same orientation and size as the bitmaps, so the points it
            // outputs are in this view's pixel space.
            mScenePointAdaptor.setIsHorizontal(this.mWhiteBoardInterface.getIsHorizontal());
            mScenePointAdaptor.setSceneSize(width, height);

            return true;
        }

        return false;
    }

    @Override
    public void onRecordDraw(Canvas srcCanvas, float scale) {
        if (mBitmap != null) {
            if (scale == 1) {
                srcCanvas.drawBitmap(mBitmap, 0, 0, null);
            } else {
                Rect rect = new Rect(0, 0, srcCanvas.getWidth(), srcCanvas.getHeight());
                srcCanvas.drawBitmap(mBitmap, null, rect, null);
            }
        }
    }

    private boolean isShowRubberPrompt = true;

    public void setIsShowRubberPrompt(boolean value) {
        isShowRubberPrompt = value;
    }

    public void drawCanvasAndClearTmp() {
        if (mCanvasTmp != null) {
            // Clearing the live layer is safe only once its stroke has been copied or redrawn onto
            // the main bitmap.
            mCanvasTmp.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        drawView(mDirtyRect);
    }

    public void drawCanvas() {
        drawView(mDirtyRect);
    }

    public void drawView(RectF rectF) {
        // invalidate must run on the UI thread, so other threads use postInvalidate. The cast
        // truncates, widening the rect by up to about a pixel; left 10.3 becomes 9 and right 20.2
        // becomes 20.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (rectF != null) {
                postInvalidate((int) (rectF.left - 0.5), (int) (rectF.top - 0.5), (int) (rectF.right + 0.5), (int) (rectF.bottom + 0.5));
            } else {
                postInvalidate();
            }
        } else {
            if (rectF != null) {
                invalidate((int) (rectF.left - 0.5), (int) (rectF.top - 0.5), (int) (rectF.right + 0.5), (int) (rectF.bottom + 0.5));
            } else {
                invalidate();
            }
        }
    }

    public void drawTrailsPoint(TrailsEntity trails) {
        drawTrailsPoint(trails, false);
    }

    /**
     * 绘制指定笔迹数据
     *
     * @param trails
     * @param isPlay 播放时刷新画布
     */
    public void drawTrailsPoint(TrailsEntity trails, boolean isPlay) {
        // Each record in the trail data is 20 bytes decoded by PointEntity.initPoint, so the data
        // length is expected to be a multiple of 20.
        if (null == trails || trails.getData() == null) return;

        FrameSizeUtil frameSize = mIWhiteBoardView.getFrameSizeObject();

        mDrawPoint.setDeviceType(frameSize.getDeviceType());
        mDrawPoint.setIsHorizontal(frameSize.getIsHorizontal());
        mDrawPoint.setWindowWidth(frameSize.windowWidth);
        mDrawPoint.setWindowHeight(frameSize.windowHeight);
        mDrawPoint.setStateValue(DevicePoint.STATE_ROUTE);

        int size = 20, lastOffset = 0;
        boolean isFirst = true;
        float w, lw = 0, lx = 0, ly = 0, x = 0, y = 0;
        byte[] data = trails.getData();
        byte[] buf = new byte[size];

        // A trail colour of 0 marks an erased trail, which is replayed with the DST_IN eraser
        // paint.
        Paint drawPaint = (trails.getColor() == 0) ? mErasePaint : mPenPaint;

        PointEntity point = new PointEntity();

        int timer = 0;
        for (int i = 0; i < data.length; i += size) {

            System.arraycopy(data, i, buf, 0, size);

            point.initPoint(buf);

            mDrawPoint.setOriginalX(point.getX());
            mDrawPoint.setOriginalY(point.getY());

            x = mDrawPoint.getWindowX();
            y = mDrawPoint.getWindowY();

            // Stored width is scaled back to the current window, mirroring the division in
            // onOutputPoint.
            w = point.getWidth() * frameSize.getWindowScale();

            // A trail of exactly one record is drawn as a dot in the else branch below.
            if (data.length != size) {
                // lx and ly at 0 mark that no point has been taken yet, so this record only seeds
                // the last values and the dirty region.
                if (lx == 0 && ly == 0) {

                    lx = x;
                    ly = y;
                    lw = w;

                    resetDirtyRect(mDirtyRect, x, y, w);
                } else {
                    //两点的直接距离
                    double diff = Math.sqrt(Math.pow((lx - x), 2) + Math.pow((ly - y), 2));

                    // Points closer than the mean of the two widths are skipped without moving the
                    // last point, merging jitter; with lw 4 and w 4 a point 3 px away is ignored.
                    if (diff > (w + lw) / 2) {
                        //wx,wy为两点中点，即轻度平滑后的坐标
                        float wx = (lx + x) / 2, wy = (ly + y) / 2;
                        expandDirtyRect(mDirtyRect, wx, wy, lw);

                        // The first drawn piece is a straight line from the first point to the
                        // midpoint, because there is no earlier point to serve as a curve control.
                        if (isFirst) {
                            isFirst = false;

                            drawPaint.setStrokeWidth(lw);
                            if (trails.getColor() != 0) {
                                drawPaint.setColor(trails.getColor());
                            }

                            mTmpPaths.reset();
                            mTmpPaths.moveTo(lx, ly);

                            mTmpPaths.lineTo(wx, wy);
                        } else {
                            mTmpPaths.quadTo(lx, ly, wx, wy);
                            if (Math.abs(lw - w) > 0.008f) {
                                mCanvas.drawPath(mTmpPaths, drawPaint);

                                if (trails.getColor() != 0) {
                                    //设置透明度
                                    int alpha = (int) (64 * (1 - point.getSpeed()) + 191);
                                    drawPaint.setAlpha(alpha);
                                }
                                drawPaint.setStrokeWidth(w);

                                mTmpPaths.reset();
                                mTmpPaths.moveTo(wx, wy);
                            } else {
                                w = lw;
                            }
                        }

                        // Playback adds the time delta of each point, or 10 ms when it has none;
                        // after at least 46 ms it sleeps the total minus 6 ms on the calling
                        // thread, then shows the pending path on the live layer.
                        if (isPlay) {
                            if (point.getTime() != 0) {
                                timer += point.getTime() - lastOffset;
                            } else {
                                timer += 10;
                            }

                            if (timer >= 46) {
                                try {
                                    Thread.sleep(timer - 6);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                timer = 0;

                                // Only the unflushed path is shown on the live layer, since
                                // flushed pieces are already in mCanvas.
                                mCanvasTmp.drawColor(0, PorterDuff.Mode.CLEAR);
                                mCanvasTmp.drawPath(mTmpPaths, drawPaint);

                                drawView(mDirtyRect);

                                resetDirtyRect(mDirtyRect, x, y, w);
                            }
                        }
                        lx = x;
                        ly = y;
                        lw = w;
                        lastOffset = point.getTime();
                    }
                }
            } else {
                resetDirtyRect(mDirtyRect, x, y, w);

                drawPaint.setStrokeWidth(w);
                if (trails.getColor() != 0) {
                    drawPaint.setColor(trails.getColor());
                }
                mCanvas.drawPoint(x, y, drawPaint);
            }
        }

        if (!mTmpPaths.isEmpty()) {
            // The path ends at the last decoded point, which may have been skipped by the distance
            // check, so the stroke reaches its true end.
            mTmpPaths.lineTo(mDrawPoint.getWindowX(), mDrawPoint.getWindowY());
            mCanvas.drawPath(mTmpPaths, drawPaint);

            if (isPlay) {
                this.drawCanvasAndClearTmp();
            }

            mTmpPaths.reset();
        }
    }

    private ScenePointAdaptor mScenePointAdaptor;

    private Paint tmpPenPaint = null;

    /**
     * External device input runs through the adaptor with the board's pressure setting; the
     * adaptor later calls onOutputPoint with the smoothed result.
     */
    public void drawDevicePoint(DeviceType deviceType, int x, int y, int p, byte stateValue) {
        mScenePointAdaptor.setDeviceType(deviceType);
        mScenePointAdaptor.setIsPressure(mWhiteBoardInterface.getIsPressure());
        mScenePointAdaptor.in(x, y, p, mWhiteBoardInterface.getPenWeight(), stateValue);
    }

    //region 指令处理
    public void command(int state) {
        // Only the committed layer is cleared in this case; the live layer and path are left as
        // they are.
        switch (state) {
            //清屏
            case 13:
                if (null != mCanvas) {
                    mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    this.invalidate();
                }
                break;
            default:
                break;
        }
    }

    //endregion

    //region 其他方法

    private void clearLastValue(String key) {
        mLastX.remove(key);
        mLastY.remove(key);
        mLastW.remove(key);
    }

    /**
     * An empty key or one never stored yields 0, the value callers treat as no previous point.
     */
    private float getLastValue(HashMap<String, Float> map, String key) {
        if (TextUtils.isEmpty(key) || !map.containsKey(key)) {
            return 0;
        }

        return map.get(key);
    }

    private void setLastValue(String key, float x, float y, float w) {
        if (!TextUtils.isEmpty(key)) {
            mLastX.put(key, x);
            mLastY.put(key, y);
            mLastW.put(key, w);
        }
    }

    public void resetDirtyRect() {
        resetDirtyRect(mDirtyRect, 0, 0, 0);
    }

    /**
     * Values are truncated to whole pixels; x 10.7 with w 3 gives left 7 and right 13.
     */
    private void resetDirtyRect(RectF rect, float x, float y, float w) {
        rect.left = (int) (x - w);
        rect.right = (int) (x + w);
        rect.top = (int) (y - w);
        rect.bottom = (int) (y + w);
    }

    /**
     * Because of the else-if, only one side per axis can grow in a call; the extra pixel keeps
     * antialiased edges inside the region.
     */
    private void expandDirtyRect(RectF rect, float x, float y, float w) {

        if (x - w < rect.left) {
            rect.left = x - w - 1;
        } else if (x + w > rect.right) {
            rect.right = x + w + 1;
        }
        if (y - w < rect.top) {
            rect.top = y - w - 1;
        } else if (y + w > rect.bottom) {
            rect.bottom = y + w + 1;
        }
    }

    //笔指示器
    private ImageView mPenView;

    private RubberView mRubberView;

    private void postRefreshPenView(float x, float y, boolean show) {
        // Off the main thread a single shared runnable is posted, so calls made before it runs
        // overwrite its fields and only the latest position is shown.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mRefreshPenViewRunnable.x = x;
            mRefreshPenViewRunnable.y = y;
            mRefreshPenViewRunnable.show = show;

            this.post(mRefreshPenViewRunnable);
        } else {
            refreshPenView(x, y, show);
        }
    }

    public void setPenIcon(int resId) {
        if (null != mPenView) {
            mPenView.setImageResource(resId);
        }
    }

    private void refreshPenView(float x, float y, boolean show) {

        if (show) {
            // The view's tag marks whether the icon is attached, so it is added or removed only
            // once.
            if (null == mPenView.getTag()) {
                mPenView.setTag(true);

                this.addView(mPenView);
            }

            float lx = mPenView.getX();
            // Adding 30 turns the icon's top edge back into its lower-left corner, the point it
            // was placed at.
            float ly = mPenView.getY() + 30;

            double diff = Math.sqrt(Math.pow((lx - x), 2) + Math.pow((ly - y), 2));

            // Moves of 2 px or less are ignored to avoid relayout on every small jitter.
            if (diff <= 2) {
                return;
            }

            mPenView.setX(x);
            mPenView.setY(y - 30);
        } else {
            if (null != mPenView.getTag()) {
                this.removeView(mPenView);
                mPenView.setTag(null);
            }
        }
    }

    private void refreshRubberView(float x, float y, boolean isRoute, float w) {
        if (!isShowRubberPrompt) {
            return;
        }

        // The radius is set only when the indicator is first attached; a size change while it is
        // shown moves it but keeps the old radius.
        if (w > 0 && isRoute) {
            if (null == mRubberView.getTag()) {
                mRubberView.setTag(true);

                mRubberView.setRadius(w / 2f);

                this.addView(mRubberView);
            }

            // Offsetting by half the width centres the indicator on the rubber point.
            mRubberView.setX(x - w / 2);
            mRubberView.setY(y - w / 2);
        } else {
            if (null != mRubberView.getTag()) {
                this.removeView(mRubberView);
                mRubberView.setTag(null);
            }
        }
    }

    private RefreshPenViewRunnable mRefreshPenViewRunnable = new RefreshPenViewRunnable();

    /**
     * Carries the latest position so refreshPenView runs on the UI thread through post.
     */
    private class RefreshPenViewRunnable implements Runnable {
        boolean show;
        float x, y;

        @Override
        public void run() {
            refreshPenView(x, y, show);
        }
    }

    /**
     * 笔迹美化：接近直线的笔迹校正后重绘
     *
     * @param trails
     */
    private void beautifulTrails(TrailsEntity trails) {
        if (trails != null) {
            if (isLine(trails)) {
                drawTrailsPoint(trails);
            } else {
                mCanvas.drawBitmap(mBitmapTmp, 0, 0, null);
            }

            drawCanvasAndClearTmp();
        }
    }

    /**
     * 笔迹美化-数据处理：样条平滑处理
     *
     * @param trails
     */
    private boolean twoSmoothingTrails(TrailsEntity trails) {
        if (trails != null) {
            int size = trails.getTrails().size();
            if (size > 6) {
                float[] temp = new float[size * 2];
                int i = 0;
                for (PointEntity point : trails.getTrails()) {
                    temp[i++] = point.getX();
                    temp[i++] = point.getY();
                }

                float[] splineTemp = PenDrawAdaptor.toSpline(temp);
                if (null != splineTemp && splineTemp.length > 0) {
                    float d = (float) splineTemp.length / i;

                    i = 0;
                    for (int j = 0; j < size; j++) {
                        int index = (int) (i * d + 0.5);
                        if (index % 2 != 0) index++;
                        if (index >= splineTemp.length - 2 || j == size - 1)
                            index = splineTemp.length - 2;

                        PointEntity point = trails.getTrails().get(j);
                        point.setX(splineTemp[index++]);
                        point.setY(splineTemp[index]);
                        i += 2;
                    }

                    return true;
                }

            }
        }
        return false;
    }


    /**
     * Returns true for every trail of 100 or more points. Each inner point is projected onto the
     * line from first to last point along the axis with the larger span, and only the other axis's
     * gap is measured. If the mean gap is within the threshold, the points are moved onto that
     * line.
     */
    private boolean isLine(TrailsEntity trails) {
        List<PointEntity> points = trails.getTrails();
        if (points.size() >= 100) {
            float d_total = 0;
            float w_total = 0;
            int size = points.size() - 2;
            float x1 = points.get(0).getX();
            float y1 = points.get(0).getY();
            float x2 = points.get(points.size() - 1).getX();
            float y2 = points.get(points.size() - 1).getY();
            float x_abs = Math.abs(x2 - x1);
            float y_abs = Math.abs(y2 - y1);
            // scale is the ratio of the smaller span to the larger; ratios under 0.3 get 0.3
            // added, so 0.1 becomes 0.4 and a flat line still has a usable threshold.
            double scale = Math.min(x_abs, y_abs) / Math.max(x_abs, y_abs);
            if (scale < 0.3f) {
                scale = scale + 0.3f;
            }
            float[] pointArray = new float[size * 2];
            //提取所有点到直线距离
            for (int i = 1; i < points.size() - 1; i++) {
                float x = points.get(i).getX();
                float y = points.get(i).getY();
                //以跨度较大的轴为主轴，求点到首尾连线的距离及其在连线上的对应点
                double d1 = 1000;
                double d2 = 1000;
                float x_target = 0;
                float y_target = 0;
                if (x_abs >= y_abs) {
                    x_target = x;
                    y_target = y2 - (y2 - y1) * (x2 - x) / (x2 - x1);
                    d1 = Math.sqrt(Math.pow(y_target - y, 2));
                } else {
                    y_target = y;
                    x_target = x2 - (x2 - x1) * (y2 - y) / (y2 - y1);
                    d2 = Math.sqrt(Math.pow(x_target - x, 2));
                }
                pointArray[2 * (i - 1)] = x_target;
                pointArray[2 * (i - 1) + 1] = y_target;
                d_total += Math.min(d1,d2);
                w_total += points.get(i).getWidth();
            }
            // 按点数与平均笔宽计算判定阈值
            float a = points.size() / 1.88f;
            if(a > 200) {
                a = 200;
            }
            // The threshold is the mean width times 1 plus 4.3 times a over 200, with a capped at
            // 200; 188 points give a of 100 and a factor of 3.15, so a mean width of 2 gives 6.3
            // before scaling.
            a = w_total / size + w_total / size * 4.3f * (a / 200);

            if (d_total / size <= a*scale) {

                for (int i = 1; i < points.size() - 1; i++) {
                    PointEntity point = points.get(i);
                    point.setX(pointArray[2 * (i - 1)]);
                    point.setY(pointArray[2 * (i - 1) + 1]);
                }
            }
            CLog.d("isLine curr:"+ d_total / size +",size:"+ a * scale +",scale:"+ scale);
        } else {
            return false;
        }
        return true;
    }

    //endregion
}
