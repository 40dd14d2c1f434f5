/*
 * Read-only view of a drawn point's position, pressure, type, action and time.
 */
package cn.renrador.views.sp;

public interface RendablePoint {

    float getX();

    float getY();

    int getPressure();

    int getPointType();

    int getAction();

    long getTimeStamp();


}
