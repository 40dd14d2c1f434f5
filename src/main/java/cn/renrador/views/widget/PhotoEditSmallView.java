/*
 * Shows an image center-cropped, and while focused draws a border in PhotoView's border colour
 * around it; setFocused switches the border and redraws.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

public class PhotoEditSmallView extends ImageView {

    private boolean isFocused = false;

    private Paint mPaint = new Paint();
    private Rect mRect = new Rect();
    private int mStrokeWidth = 3;

    public PhotoEditSmallView(Context context, boolean isFocused) {
        super(context);

        this.setScaleType(ScaleType.CENTER_CROP);

        this.isFocused = isFocused;

        mPaint.setColor(PhotoView.VALUE_BORDER_COLOR);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isFocused) {
            // Insets by half the stroke so a stroke centred on the edge stays mostly inside the
            // view; 3/2 is 1 in integer division.
            int fix = mStrokeWidth / 2;
            mRect.set(0 + fix, 0 + fix, getWidth() - fix, getHeight() - fix);
            canvas.drawRect(mRect, mPaint);
        }

    }

    public void setFocused(boolean value){
        this.isFocused = value;
        invalidate();
    }

}
