/*
 * Exposes static native calls into the PenDrawAdaptor library, which is loaded once when the class
 * initializes; callers pass pen coordinates and pressure in and get processed points back as float
 * arrays.
 */
package cn.renrador.views.adapter;

/**
 * 调用动态库方法接口
 */
public class PenDrawAdaptor {
    static{
        // Runs before any native method can be used, so a missing library makes the first use of
        // this class fail instead of failing later.
        System.loadLibrary("PenDrawAdaptor");
    }

    //SDK 本地库接口
    public static native void initPoints(float x,float y,float w,float p);

    public static native float[] toSpline(float[] points);
    public static native float[] toLines(float x,float y,float p);
    public static native float[] toTrails(float x,float y,float p);
    public static native float[] toLinesAndPredict(float x,float y,float p);
    public static native float[] toTrailsAndPredict(float x,float y,float p);

    public static native float[] getLines();
    public static native float[] getLinesAndPredict();
    public static native float[] getOrigins();


}
