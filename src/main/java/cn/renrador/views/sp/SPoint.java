/*
 * A PointF that carries pressure, point type, action, a timestamp and two sets of cubic
 * coefficients, recycled through a static free list. The obtain methods pop a pooled point under
 * sPoolSync and overwrite its fields, or construct a new one when the pool is empty. recycle
 * pushes a point back, up to MAX_POOL_SIZE. The in-use flag is set while a point sits in the pool
 * and cleared when it is handed out, which stops a second recycle from linking it twice. Cubeline
 * stores spline coefficients here and reads them back through evalX and evalY.
 */
package cn.renrador.views.sp;

import android.graphics.PointF;

import cn.renrador.model.DevicePoint;

/**
 * 点对象，供Cubeline使用
 */
@SuppressWarnings({"unused", "UnnecessaryInterfaceModifier"})
public class SPoint extends PointF implements RendablePoint {


    public static final int ACTION_DOWN = 0;
    public static final int ACTION_MOVE = 1;
    public static final int ACTION_UP = 2;
    public static final int ACTION_HOVER = 3;


    // Means "held by the pool": set on recycle and cleared by obtain.
    private static final int FLAG_IN_USE = 1;
    private int flags;
    private long timeStamp;
    private static final Object sPoolSync = new Object();
    // Head of the free list, linked through each point's next field; guarded by sPoolSync together
    // with sPoolSize.
    private static SPoint sPool;
    private static int sPoolSize = 0;
    private static final int MAX_POOL_SIZE = 200;
    private SPoint next;

    private boolean isInUse() {
        return ((flags & FLAG_IN_USE) == FLAG_IN_USE);
    }

    // A point already in the pool is ignored, so calling recycle twice does not link it into the
    // list twice.
    public void recycle() {
        if (!isInUse()) {
            recycleUnchecked();
        }
    }

    // Packs the point into the pool.
    private void recycleUnchecked() {
        // Mark the point as in use while it remains in the recycled object pool.
        flags = FLAG_IN_USE;

        synchronized (sPoolSync) {
            // When the pool already holds 200 points, this point is only flagged and left for the
            // garbage collector, and later recycle calls on it do nothing.
            if (sPoolSize < MAX_POOL_SIZE) {
                next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    // A reused point keeps its old cubic coefficients; position, action, type, pressure and
    // timeStamp are overwritten.
    public static SPoint obtain(SPoint p) {
        synchronized (sPoolSync) {
            if (sPool != null) {
                SPoint m = sPool;
                sPool = m.next;
                m.next = null;
                m.flags = 0; // clear in-use flag
                m.x = p.x;
                m.y = p.y;
                m.action = p.action;
                m.pointType = p.pointType;
                m.presure = p.presure;
                // The timestamp is the time of obtaining, not the source point's timestamp.
                m.timeStamp = System.currentTimeMillis();
                sPoolSize--;
                return m;
            }
        }
        // A fresh point gets its own new Cubic holders from the constructor.
        return new SPoint(p.x, p.y, p.action, p.pointType, p.presure);
    }

    public static SPoint obtain(float x, float y, byte state, int pointType, int presure) {
        synchronized (sPoolSync) {
            if (sPool != null) {
                SPoint m = sPool;
                sPool = m.next;
                m.next = null;
                m.flags = 0; // clear in-use flag
                m.x = x;
                m.y = y;
                // The byte device state is mapped to an ACTION_ constant, unlike the int overload,
                // which stores the action as given.
                m.action = map2Action(state);
                m.pointType = pointType;
                m.presure = presure;
                m.timeStamp = System.currentTimeMillis();
                sPoolSize--;
                return m;
            }
        }
        return new SPoint(x, y, state, pointType, presure);
    }

    public static SPoint obtain(float x, float y, int action, int pointType, int presure) {
        synchronized (sPoolSync) {
            if (sPool != null) {
                SPoint m = sPool;
                sPool = m.next;
                m.next = null;
                m.flags = 0; // clear in-use flag
                m.x = x;
                m.y = y;
                m.action = action;
                m.pointType = pointType;
                m.presure = presure;
                m.timeStamp = System.currentTimeMillis();
                sPoolSize--;
                return m;
            }
        }
        return new SPoint(x, y, action, pointType, presure);
    }

    // Both constructors allocate the coefficient holders, so no point is ever without cubicX and
    // cubicY.
    public SPoint(float x, float y, int action, int pointType, int presure) {
        this.x = x;
        this.y = y;
        this.action = action;
        this.pointType = pointType;
        this.presure = presure;
        this.timeStamp = System.currentTimeMillis();
        cubicX = new Cubic();
        cubicY = new Cubic();
    }

    public SPoint(float x, float y, byte state, int pointType, int presure) {
        this.x = x;
        this.y = y;
        this.action = map2Action(state);
        this.pointType = pointType;
        this.presure = presure;
        this.timeStamp = System.currentTimeMillis();
        cubicX = new Cubic();
        cubicY = new Cubic();
    }

    public int presure;

    public int pointType;

    public int action;

    // Coefficients for x and y along one segment; Cubeline writes them and samples them by u.
    private Cubic cubicX;
    private Cubic cubicY;

    // A route state maps to ACTION_MOVE and a hover state to ACTION_HOVER; every other byte maps
    // to ACTION_UP.
    private static int map2Action(byte state) {
        int action = ACTION_UP;
        switch (state) {
            case DevicePoint.STATE_ROUTE:
                action = ACTION_MOVE;
                break;
            case DevicePoint.STATE_HOVER:
                action = ACTION_HOVER;//悬空
                break;
            case 0x12:
            case 0x13:
            default:
                action = ACTION_UP;
                break;
        }
        return action;
    }

    public void setCubicX(double a, double b, double c, double d) {
        cubicX.set(a, b, c, d);
    }

    public void setCubicY(double a, double b, double c, double d) {
        cubicY.set(a, b, c, d);
    }

    public float evalX(double u) {
        return (float) cubicX.eval(u);
    }

    public float evalY(double u) {
        return (float) cubicY.eval(u);
    }


    public int getAction() {
        return action;
    }

    // Drops the whole shared pool, not just this point, and resets the count; points already
    // handed out stay usable.
    public void release() {
        synchronized (sPoolSync) {
            sPoolSize = 0;
            sPool = null;
        }
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public int getPressure() {
        return presure;
    }

    @Override
    public int getPointType() {
        return pointType;
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        // Appends action and pressure to PointF's own text for x and y.
        return "SPoint{" +
                super.toString() +
                ",action=" + action +
                ", presure=" + presure +
                '}';
    }
}
