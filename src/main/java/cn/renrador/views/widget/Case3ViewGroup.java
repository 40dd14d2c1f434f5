/*
 * Pages through its children laid side by side horizontally, each as wide as the group, but driven
 * by vertical drags: finger movement in y scrolls the content in x. A Scroller animates snapping
 * to a page index, and computeScroll advances it each frame. mCurrentIndex holds the page, bounded
 * to 0 to 2 by CHILD_NUMBER. onInterceptTouchEvent claims a gesture once it moves vertically past
 * the touch slop. onTouchEvent then drags the pages and, on release, flings to the neighbouring
 * page by velocity or snaps to the nearest page.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import cn.renrador.utils.log.CLog;

public class Case3ViewGroup extends ViewGroup {
    /**
     * Bounds the page index to 0..2 and the drag range to twice the width, whatever the actual
     * child count.
     */
    public static final int CHILD_NUMBER = 3;

    /**
     * Set when a scroll starts, so during an animation it already holds the target page.
     */
    protected int mCurrentIndex = 0;
    public Scroller mScroller;


    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    /**
     * REST leaves events to the children; SCROLLING makes the group intercept every further move.
     */
    private int mTouchState = TOUCH_STATE_REST;
    private float mLastMotionY;
    private int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    /**
     * Fling threshold in pixels per second, since the velocity is computed over 1000 ms.
     */
    private static final int VELOCITY_MIN = 600;


    public Case3ViewGroup(Context context) {
        super(context);
        this.mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        initScroller();
    }

    public Case3ViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        initScroller();
    }

    public Case3ViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        initScroller();
    }


    private void initChildView(){
        for (int i = 0; i < getChildCount(); i++) {
            WhiteBoardView childView = (WhiteBoardView)getChildAt(i);
            // Children past index 2 keep this default colour; the first three get their own
            // colours.
            int color = 0xff6777cc;
            switch (i){
                case 0:
                    color = 0xffcc6666;
                    break;
                case 1:
                    color = 0xffcccc66;
                    break;
                case 2:
                    color = 0xff6766cc;
                    break;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(200, 0, 200, 0);
            childView.setLayoutParams(layoutParams);
            childView.setBackgroundColor(color);
            CLog.d(childView.getId());
            addView(childView);
        }
    }

    public int getCurrentChildId(){
        // Needs a child at mCurrentIndex, because getChildAt gives null for a missing index.
        View view = getChildAt(mCurrentIndex);
        return view.getId();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // The sizes are taken from the specs whatever their mode, so each child fills the group
        // exactly.
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // Every child is measured to exactly our own size.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            // Child i covers i*width to (i+1)*width, so a scrollX of i*width shows child i; at
            // width 1080, child 2 spans 2160 to 3240.
            childView.layout(
                    getWidth() * i, 0,
                    getWidth() * (i + 1), b - t);
        }
    }

    public boolean canMoveToIndex(int index) {
        return (index < CHILD_NUMBER) && (index >= 0);
    }

    public int getCurrentIndex(){
        return this.mCurrentIndex;
    }

    private void initScroller() {
        this.mScroller = new Scroller(getContext());
    }

    /**
     * 移动到指定游标
     *
     * @param targetIndex
     */
    public void moveToIndex(int targetIndex) {
        if (!canMoveToIndex(targetIndex)) {
            return;
        }
        // Distance from the current scroll to the target page; at width 1080 with scrollX 500,
        // target 1 gives dx 580.
        int dx = targetIndex * getWidth() - getScrollX();
        mScroller.startScroll(getScrollX(), getScrollY(), dx, getScrollY());
        mCurrentIndex = targetIndex;
        // The redraw starts the computeScroll loop that plays the animation.
        invalidate();
    }

    public void stopMove(){
        if (!mScroller.isFinished()) {
            int currentX = mScroller.getCurrX();
            // Rounds to the nearest page by adding half a width. For example, currX 1700 at width
            // 1080 gives (1700+540)/1080 = 2, and the pages jump straight there.
            int targetIndex = (currentX+getWidth()/2) / getWidth();
            mScroller.abortAnimation();
            scrollTo(targetIndex *getWidth(), 0);
            mCurrentIndex = targetIndex;
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller still runs, each frame scrolls to its position and posts another
        // redraw until it finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Once scrolling, every move is taken without checking the slop again.
        if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
            return true;
        }

        final float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mLastMotionY = y;
                // A touch during an animation counts as scrolling at once, so the group takes the
                // gesture rather than the child.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                mTouchState = TOUCH_STATE_REST;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Only vertical distance is checked; horizontal movement never starts a drag.
                final int yDiff = (int) Math.abs(mLastMotionY - y);
                if (yDiff > mTouchSlop) {
                    mTouchState = TOUCH_STATE_SCROLLING;
                }
                break;
            }
        }

        // True sends the rest of the gesture to onTouchEvent.
        return mTouchState != TOUCH_STATE_REST;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so the group keeps every event of a gesture it receives.
        super.onTouchEvent(event);
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    // The page is the one nearest to where the pages stopped, not the target.
                    mCurrentIndex = (getScrollX() + getWidth() / 2) / getWidth();
                }
                mLastMotionY = y;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Dragging down (y rising) lowers scrollX and moves toward the previous page.
                int deltaX = (int) (y - mLastMotionY);
                int targetScrollX = getScrollX() - deltaX;

                // A step that would pass 0 or twice the width is dropped, not clamped, so a fast
                // drag can stop short of the edge.
                if (targetScrollX >= 0 && targetScrollX <= getWidth() * 2) {
                    scrollTo(targetScrollX, 0);
                }
                mLastMotionY = y;
                break;
            }

            case MotionEvent.ACTION_UP: {
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityY = mVelocityTracker.getYVelocity();

                // A downward fling faster than 600 goes to the previous page and an upward one to
                // the next, within 0..2; for example, 800 at index 1 goes to 0. Anything slower
                // snaps to the nearest page.
                if (velocityY > VELOCITY_MIN && canMoveToIndex(getCurrentIndex() - 1)) {
                    moveToIndex(getCurrentIndex() - 1);
                    CLog.d("chant", "[UP]: velocityX=" + velocityY + ", lastOne");
                } else if (velocityY < -VELOCITY_MIN && canMoveToIndex(getCurrentIndex() + 1)) {
                    moveToIndex(getCurrentIndex() + 1);
                    CLog.d("chant", "[UP]: velocityX=" + velocityY + ", nextOne");
                } else {
                    int targetIndex = (getScrollX()+getWidth()/2) / getWidth();
                    moveToIndex(targetIndex);
                    CLog.d("chant", "[UP]: velocityX=" + velocityY + ", target=" + targetIndex);
                }

                if (mVelocityTracker != null) {
                    // The tracker is recycled after each release, and the next event obtains a new
                    // one.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mTouchState = TOUCH_STATE_REST;
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                // Cancel only resets the state and starts no snap animation.
                mTouchState = TOUCH_STATE_REST;
                break;
        }
        return true;
    }

}
