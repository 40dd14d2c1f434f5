/*
 * Hosts the board's drawing layers and defines the callback through which the board reads its
 * host's pen settings and reports events. Each event arrives with a value whose type depends on
 * the event.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 白板页面：承载 PenDrawView 等图层
 */
public class WhiteBoardView extends RelativeLayout {

    /**
     * The caller's pen settings and the board's events.
     */
    public interface WhiteBoardInterface {
        float getPenWeight();

        int getPenColor();

        /**
         * The eraser's size, 0 for the pen.
         */
        float getIsRubber();

        boolean getIsHorizontal();

        boolean getIsPressure();

        void onEvent(BoardEvent event, Object value);
    }

    public enum BoardEvent {
        WRITE_BAN, ON_POINT
    }

    public WhiteBoardView(Context context) {
        super(context);
    }
}
