/*
 * Holds one note's row: the key that pages point to, a title, an orientation flag, an owner, an
 * input device value, and times in seconds. The no-argument constructor stamps both times from the
 * clock. The full constructor keeps the stored values, so rows read back keep their own times.
 * newNoteKey supplies a random key for notes that are not keyed by a category.
 */
package cn.renrador.model.entity.note;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

import java.util.UUID;

/**
 * A note. CreateTime and UpdateTime are epoch seconds; a new entity is stamped with the current
 * time.
 */
@Entity
public class NoteEntity {
    @Id
    private Long NoteID;
    private String Title;
    /**
     * Notes are looked up by this key; the tests show a category string used as the key, and a
     * second note with the same key is refused.
     */
    private String NoteKey;
    /**
     * 1 for horizontal and 0 otherwise; createNote with true stores 1.
     */
    private int IsHorizontal;
    private long UserId;
    /**
     * Holds a DeviceType value; DeviceType.toDeviceType reads it back, and unknown values become
     * TOUCH.
     */
    private int DeviceType;
    private int CreateTime;
    private int UpdateTime;

    public NoteEntity(Long NoteID, String Title, String NoteKey, int IsHorizontal, long UserId,
                      int DeviceType, int CreateTime, int UpdateTime) {
        this.NoteID = NoteID;
        this.Title = Title;
        this.NoteKey = NoteKey;
        this.IsHorizontal = IsHorizontal;
        this.UserId = UserId;
        this.DeviceType = DeviceType;
        this.CreateTime = CreateTime;
        this.UpdateTime = UpdateTime;
    }

    public NoteEntity() {
        // Milliseconds divided by 1000 give whole seconds, and the remainder is dropped: 5_999 ms
        // becomes 5.
        this.CreateTime = (int) (System.currentTimeMillis() / 1000L);
        // Same second as CreateTime, so a new note sorts by when it was made until it is updated.
        this.UpdateTime = this.CreateTime;
    }

    public static String newNoteKey() {
        // Gives a fresh random UUID string on each call, 36 characters with hyphens.
        return UUID.randomUUID().toString();
    }

    public Long getNoteID() {
        return this.NoteID;
    }

    public void setNoteID(Long NoteID) {
        this.NoteID = NoteID;
    }

    public String getTitle() {
        return this.Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public String getNoteKey() {
        return this.NoteKey;
    }

    public void setNoteKey(String NoteKey) {
        this.NoteKey = NoteKey;
    }

    public int getIsHorizontal() {
        return this.IsHorizontal;
    }

    public void setIsHorizontal(int IsHorizontal) {
        this.IsHorizontal = IsHorizontal;
    }

    public long getUserId() {
        return this.UserId;
    }

    public void setUserId(long UserId) {
        this.UserId = UserId;
    }

    public int getDeviceType() {
        return this.DeviceType;
    }

    public void setDeviceType(int DeviceType) {
        this.DeviceType = DeviceType;
    }

    public int getCreateTime() {
        return this.CreateTime;
    }

    public void setCreateTime(int CreateTime) {
        this.CreateTime = CreateTime;
    }

    public int getUpdateTime() {
        return this.UpdateTime;
    }

    public void setUpdateTime(int UpdateTime) {
        this.UpdateTime = UpdateTime;
    }
}
