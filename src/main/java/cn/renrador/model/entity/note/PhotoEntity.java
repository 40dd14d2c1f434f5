/*
 * Reuses the point record for a photo, so a photo's height and rotation travel through the same
 * 20-byte encoding as a stroke point.
 */
package cn.renrador.model.entity.note;

/**
 * The single record of a photo trail. Height and rotation are kept in the speed and time slots,
 * so they survive the 20-byte point layout.
 */
public class PhotoEntity extends PointEntity {

    public float getHeight() {
        return getSpeed();
    }

    public void setHeight(float height) {
        setSpeed(height);
    }

    /**
     * Whole values only, since the time slot is an int.
     */
    public int getRotate() {
        return getTime();
    }

    public void setRotate(int rotate) {
        setTime(rotate);
    }
}
