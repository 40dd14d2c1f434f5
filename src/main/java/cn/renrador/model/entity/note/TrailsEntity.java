/*
 * Stores one record of a block with its points packed into a byte array. Points decode lazily from
 * Data into a held list on the first getTrails call. Once a list is held, getData rebuilds Data
 * from it on every call, and setData drops the list so the new bytes win. greenDAO persists the
 * columns, while the transient list lives only in memory.
 */
package cn.renrador.model.entity.note;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * One record of a block: a stroke (TrailType 0), a photo (1), a background (3) or a command. The
 * points are stored in Data, 20 bytes a point in the layout PointEntity.initPoint reads.
 */
@Entity
public class TrailsEntity {
    /**
     * Four float32 values and one int32, 4 bytes each.
     */
    private static final int POINT_SIZE = 20;

    @Id
    private Long TrailID;
    private long UserId;
    /**
     * The BlockKey of the BlockEntity this record belongs to; deleting a note removes records by
     * this key.
     */
    private String Block;
    private String ExtInfo;
    private long StartTime;
    private long EndTime;
    private int TrailType;
    private int Color;
    private byte[] Data;

    /**
     * The points in memory; while held, getData encodes them, so points edited in place are
     * stored as edited.
     */
    @Transient
    private List<PointEntity> trails;

    public TrailsEntity(Long TrailID, long UserId, String Block, String ExtInfo, long StartTime,
                        long EndTime, int TrailType, int Color, byte[] Data) {
        this.TrailID = TrailID;
        this.UserId = UserId;
        this.Block = Block;
        this.ExtInfo = ExtInfo;
        this.StartTime = StartTime;
        this.EndTime = EndTime;
        this.TrailType = TrailType;
        this.Color = Color;
        this.Data = Data;
    }

    public TrailsEntity() {
    }

    /**
     * Replaces the held list; Data keeps the old bytes until getData next runs.
     */
    public void setTrails(List<PointEntity> trails) {
        this.trails = trails;
    }

    public void addTrail(PointEntity point) {
        // A loaded record whose points were never decoded starts an empty list here, so the next
        // getData encodes only the added points; call getTrails first to append to the stored
        // points.
        if (this.trails == null) {
            this.trails = new ArrayList<>();
        }
        this.trails.add(point);
    }

    /**
     * The held points, or the points decoded from Data; photo trails (types 1 and 3) decode to
     * PhotoEntity.
     */
    public List<PointEntity> getTrails() {
        // Decodes only once: later calls return the same list, and a list given to setTrails is
        // never replaced from Data.
        if (this.trails == null && this.Data != null) {
            // Types 1 and 3 become PhotoEntity, so getHeight and getRotate read the speed and time
            // slots.
            boolean isPhoto = this.TrailType == 1 || this.TrailType == 3;
            this.trails = new ArrayList<>();
            // One scratch array serves every record, because initPoint copies the values out into
            // fields.
            byte[] record = new byte[POINT_SIZE];
            // Steps through 20-byte records: 60 bytes give points at offsets 0, 20 and 40. A
            // length that is not a multiple of 20 makes arraycopy throw on the last, partial
            // record.
            for (int i = 0; i < this.Data.length; i += POINT_SIZE) {
                System.arraycopy(this.Data, i, record, 0, POINT_SIZE);
                PointEntity point = isPhoto ? new PhotoEntity() : new PointEntity();
                point.initPoint(record);
                this.trails.add(point);
            }
        }
        // Null when neither a list nor Data is held.
        return this.trails;
    }

    /**
     * Encodes the held points into Data first, when there are any.
     */
    public byte[] getData() {
        if (this.trails != null) {
            // Sized exactly, so 3 points give 60 bytes; an empty list gives an empty array, not
            // null.
            ByteBuffer buffer = ByteBuffer.allocate(this.trails.size() * POINT_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            for (PointEntity point : this.trails) {
                // Writes in the order initPoint reads; a photo's height and rotation go out
                // through getSpeed and getTime.
                buffer.putFloat(point.getX());
                buffer.putFloat(point.getY());
                buffer.putFloat(point.getWidth());
                buffer.putFloat(point.getSpeed());
                buffer.putInt(point.getTime());
            }
            this.Data = buffer.array();
        }
        return this.Data;
    }

    public void setData(byte[] Data) {
        this.Data = Data;
        // Without this, a held list would overwrite the new bytes on the next getData, and
        // getTrails would return stale points.
        this.trails = null;
    }

    public Long getTrailID() {
        return this.TrailID;
    }

    public void setTrailID(Long TrailID) {
        this.TrailID = TrailID;
    }

    public long getUserId() {
        return this.UserId;
    }

    public void setUserId(long UserId) {
        this.UserId = UserId;
    }

    public String getBlock() {
        return this.Block;
    }

    public void setBlock(String Block) {
        this.Block = Block;
    }

    public String getExtInfo() {
        return this.ExtInfo;
    }

    public void setExtInfo(String ExtInfo) {
        this.ExtInfo = ExtInfo;
    }

    public long getStartTime() {
        return this.StartTime;
    }

    public void setStartTime(long StartTime) {
        this.StartTime = StartTime;
    }

    public long getEndTime() {
        return this.EndTime;
    }

    public void setEndTime(long EndTime) {
        this.EndTime = EndTime;
    }

    public int getTrailType() {
        return this.TrailType;
    }

    public void setTrailType(int TrailType) {
        this.TrailType = TrailType;
    }

    public int getColor() {
        return this.Color;
    }

    public void setColor(int Color) {
        this.Color = Color;
    }
}
