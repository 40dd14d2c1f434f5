/*
 * Declares the one call a layer needs to draw into a caller's canvas at a given scale.
 */
package cn.renrador.views.view;

import android.graphics.Canvas;

/**
 * A layer that can copy what it shows onto another canvas, scaled.
 */
public interface IRecordView {

    void onRecordDraw(Canvas canvas, float scale);
}
