/*
 * Holds one point of a trail and fills it from its stored record. TrailsEntity decodes each
 * 20-byte slice through initPoint and writes the fields back in the same order. PhotoEntity reuses
 * the speed and time slots.
 */
package cn.renrador.model.entity.note;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One stroke point. Stored in TrailsEntity.Data as a 20-byte little-endian record: x, y, width and
 * speed as float32, then time as int32.
 */
public class PointEntity {
    private float x;
    private float y;
    private float width;
    private float speed;
    private int time;

    /**
     * Reads one 20-byte record.
     */
    public void initPoint(byte[] data) {
        // wrap starts reading at index 0. A shorter array throws BufferUnderflowException, and
        // bytes past the 20th are ignored.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The read order must match TrailsEntity.getData's write order, or every field shifts.
        this.x = buffer.getFloat();
        this.y = buffer.getFloat();
        this.width = buffer.getFloat();
        this.speed = buffer.getFloat();
        this.time = buffer.getInt();
    }

    public float getX() {
        return this.x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return this.y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return this.width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getSpeed() {
        return this.speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getTime() {
        return this.time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
