/*
 * Builds a full-screen white board that holds one PenDrawView, and acts as the view's settings
 * source and stroke store through the two interfaces it implements. onCreate opens the note
 * through TrailsManageModule and remembers its last block. Each time the board's size changes,
 * initBoard sizes FrameSizeUtil and the pen bitmap, then replays that block's stored strokes.
 * Finger points come back through devicePointToTrails, which hands each point to the module and
 * closes the trail once a point is no longer a route point. The pen settings are constants: always
 * writing, touch writing and smoothing on, width 8, one colour, no rubber, portrait, no pressure.
 */
package cn.renrador.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.views.module.TrailsManageModule;
import cn.renrador.views.utils.FrameSizeUtil;
import cn.renrador.views.view.IWhiteBoardView;
import cn.renrador.views.widget.PenDrawView;
import cn.renrador.views.widget.WhiteBoardView;

import java.util.List;

/**
 * The caller's part of the whiteboard: a PenDrawView in a WhiteBoardView, the pen settings, and
 * the note that keeps every stroke written with a finger.
 */
public class BoardActivity extends Activity implements IWhiteBoardView, WhiteBoardView.WhiteBoardInterface {
    /**
     * Note key passed to setup; every instance of this activity opens the note under this same
     * key.
     */
    public static final String NOTE_KEY = "example-note";

    /**
     * Handed to the pen view through getFrameSizeObject; its sizes are only set in initBoard, so
     * they keep their defaults until the first layout.
     */
    private final FrameSizeUtil mFrameSize = new FrameSizeUtil();
    private TrailsManageModule mTrailsModule;
    private PenDrawView mPenDrawView;
    /**
     * Block that is both replayed and written to; set once in onCreate from getLastBlock.
     */
    private String mBlock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTrailsModule = new TrailsManageModule(this).setTitle("Example").setDeviceType(DeviceType.TOUCH)
                .setup(NOTE_KEY).initBlock();
        // Must be read after the chain above, because getLastBlock is called on the module that
        // the chain returns.
        mBlock = mTrailsModule.getLastBlock();

        WhiteBoardView board = new WhiteBoardView(this);
        board.setBackgroundColor(Color.WHITE);
        mPenDrawView = new PenDrawView(this, this, this);
        board.addView(mPenDrawView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Sizing happens here rather than in onCreate because the board has no size until it is
        // laid out. The check skips re-layouts at an unchanged size, so strokes are replayed only
        // on the first layout and on real resizes; for example, a first layout at 1080x1920
        // against an old size of 0x0 calls initBoard(1080, 1920).
        board.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                initBoard(r - l, b - t);
            }
        });
        setContentView(board);
    }

    /** Fits the board to its frame, then draws the note's stored strokes. */
    private void initBoard(int width, int height) {
        mFrameSize.setDeviceType(DeviceType.TOUCH);
        // Frame and scene both get the board's pixel size; initWindowSize then derives the
        // windowWidth and windowHeight that size the pen bitmap.
        mFrameSize.frameWidth = mFrameSize.sceneWidth = width;
        mFrameSize.frameHeight = mFrameSize.sceneHeight = height;
        mFrameSize.initWindowSize();
        mPenDrawView.initBitmap(mFrameSize.windowWidth, mFrameSize.windowHeight);
        // Stored strokes are drawn only after the bitmap has its size, in the order getTrails
        // returns them.
        for (TrailsEntity trails : mTrailsModule.getTrails(mBlock)) {
            mPenDrawView.drawTrailsPoint(trails);
        }
    }

    public PenDrawView getPenDrawView() {
        return mPenDrawView;
    }

    public TrailsManageModule getTrailsModule() {
        return mTrailsModule;
    }

    @Override
    public boolean isWrite() {
        return true;
    }

    @Override
    public boolean isTouchWrite() {
        return true;
    }

    @Override
    public boolean isTouchSmooth() {
        return true;
    }

    @Override
    public FrameSizeUtil getFrameSizeObject() {
        return mFrameSize;
    }

    @Override
    public String getTrailBlock() {
        return mBlock;
    }

    @Override
    public List<String> getBlockList() {
        return mTrailsModule.getBlockList();
    }

    /**
     * Every point is added to the module under mBlock with the pen's current colour, width, speed
     * and time. A route point (pen down) returns null; the first non-route point returns what
     * endTrails gives. For example, a drag of 40 moves returns null 40 times and a trail on the
     * lift.
     */
    @Override
    public TrailsEntity devicePointToTrails(DevicePoint point, int color, float width, float speed, int time) {
        mTrailsModule.putTrail(point, mBlock, color, width, speed, time);
        return point.isRoute() ? null : mTrailsModule.endTrails();
    }

    @Override
    public void saveTrailsEntity(TrailsEntity trails) {
        mTrailsModule.putTrails(trails);
    }

    /**
     * Pen status, photo changes and board events are accepted and ignored.
     */
    @Override
    public void reportPenRouteStatus(boolean down, float x, float y) {
    }

    @Override
    public void reportPhotoChange() {
    }

    /**
     * Width 8 and the colour below never change, so every stroke is drawn alike; a rubber value of
     * 0 and no pressure complete the fixed settings.
     */
    @Override
    public float getPenWeight() {
        return 8;
    }

    @Override
    public int getPenColor() {
        return 0xFF1E4FD8;
    }

    @Override
    public float getIsRubber() {
        return 0;
    }

    @Override
    public boolean getIsHorizontal() {
        return false;
    }

    @Override
    public boolean getIsPressure() {
        return false;
    }

    @Override
    public void onEvent(WhiteBoardView.BoardEvent event, Object value) {
    }
}
