/*
 * Draws a one-shot eraser marker: a translucent white disc outlined in the app's main colour, with
 * the radius given to setRadius and centred at (radius, radius) in its own coordinates.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.view.View;

import cn.renrador.views.R;

public class RubberView extends View {
    private Path mPath = new Path();
    private Paint mPaint = new Paint();
    private float mRadius;

    public RubberView(Context context) {
        super(context);
        mPaint.setAntiAlias(true);

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The marker is drawn once per setRadius: the path and radius are cleared afterwards, so
        // later draws are empty. The circle is 4 px smaller than the radius so that the outline
        // stays inside.
        if (mRadius > 0) {
            mPath.addCircle(mRadius, mRadius, mRadius - 4, Path.Direction.CW);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(2);
            mPaint.setColor(0x99FFFFFF);
            canvas.drawPath(mPath, mPaint);
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.renrador_main));
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mPath, mPaint);
            mPath.reset();
            mRadius = 0;
        }
    }

    /**
     * Does not redraw; the caller must invalidate.
     */
    public void setRadius(float value) {
        mRadius = value;
    }
}
