/*
 * Draws the outline of a focus rectangle over a camera preview. Callers set its size and offset
 * and report focus results. A successful result strokes it green and a failed one red. Each setter
 * asks for a redraw, and onDraw rebuilds the rectangle from the stored fields every time.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import cn.renrador.utils.LogUtil;

public class CameraFocusView extends View {

    private Paint mPaint = new Paint();
    private Rect mRect;
    private int mWidth;
    private int mHeight;
    private int mLeft;
    private int mTop;
    private boolean isFocus;    //如果isFocus为true，对焦成功，矩形变成绿色，否则为红色

    public CameraFocusView(Context context) {
        super(context);

        mPaint.setAntiAlias(true);  //去除线段毛边
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);   //把线的宽度写定死


        mRect = new Rect();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        LogUtil.show("CameraFocusView","onDraw l:"+mLeft+",t:"+mTop+",w:"+mWidth+",h:"+mHeight);

        // Right and bottom come from offset plus size; for example, left 10 and width 100 give
        // right 110.
        mRect.set(mLeft, mTop, mLeft + mWidth, mTop + mHeight);

        //对焦成功，设置矩形的线为绿色
        mPaint.setColor(isFocus ? Color.GREEN : Color.RED);

        canvas.drawRect(mRect, mPaint);

    }

    public void setFocusSize(int w,int h){
        mWidth = w;
        mHeight = h;
        invalidate();
    }

    public void setFocusOffset(int left, int top){
        mLeft = left;
        mTop = top;

        invalidate();
    }


    public void focusChange(boolean success){
        // Redraws only when the result differs from the colour already shown.
        if(isFocus != success){
            isFocus = success;
            invalidate();
        }
    }

}
