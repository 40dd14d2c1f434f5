/*
 * Maps NoteEntity objects to rows of NOTE_ENTITY for greenDAO's AbstractDao. Positions follow the
 * Properties ordinals, as statement index ordinal + 1 and cursor offset + ordinal. Unlike blocks,
 * five columns are NOT NULL primitives: they are bound every time and read without an isNull
 * check, so they never come back null. The key column is NOTE_ID rather than _id.
 */
package cn.renrador.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import cn.renrador.model.entity.note.NoteEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "NOTE_ENTITY".
 */
public class NoteEntityDao extends AbstractDao<NoteEntity, Long> {

    public static final String TABLENAME = "NOTE_ENTITY";

    /**
     * Properties of entity NoteEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * NOTE_ID is an INTEGER PRIMARY KEY, so SQLite assigns it when NoteID is null, and
         * updateKeyAfterInsert stores it back.
         */
        public final static Property NoteID = new Property(0, Long.class, "NoteID", true, "NOTE_ID");
        public final static Property Title = new Property(1, String.class, "Title", false, "TITLE");
        public final static Property NoteKey = new Property(2, String.class, "NoteKey", false, "NOTE_KEY");
        /**
         * Held as an int column and field, not as a boolean.
         */
        public final static Property IsHorizontal = new Property(3, int.class, "IsHorizontal", false, "IS_HORIZONTAL");
        public final static Property UserId = new Property(4, long.class, "UserId", false, "USER_ID");
        public final static Property DeviceType = new Property(5, int.class, "DeviceType", false, "DEVICE_TYPE");
        /**
         * CreateTime and UpdateTime are int here, while BlockEntity's UpdateTime is Long, so any
         * value stored in these must fit in an int.
         */
        public final static Property CreateTime = new Property(6, int.class, "CreateTime", false, "CREATE_TIME");
        public final static Property UpdateTime = new Property(7, int.class, "UpdateTime", false, "UPDATE_TIME");
    }


    public NoteEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The NOT NULL columns line up with the unconditional binds below; columns, Properties and
        // the bind and read order must stay in step.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTE_ENTITY\" (" + //
                "\"NOTE_ID\" INTEGER PRIMARY KEY ," + // 0: NoteID
                "\"TITLE\" TEXT," + // 1: Title
                "\"NOTE_KEY\" TEXT," + // 2: NoteKey
                "\"IS_HORIZONTAL\" INTEGER NOT NULL ," + // 3: IsHorizontal
                "\"USER_ID\" INTEGER NOT NULL ," + // 4: UserId
                "\"DEVICE_TYPE\" INTEGER NOT NULL ," + // 5: DeviceType
                "\"CREATE_TIME\" INTEGER NOT NULL ," + // 6: CreateTime
                "\"UPDATE_TIME\" INTEGER NOT NULL );"); // 7: UpdateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTE_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NoteEntity entity) {
        // Clears the reused statement so that a null Title or NoteKey is stored as NULL rather
        // than the previous note's value.
        stmt.clearBindings();

        Long NoteID = entity.getNoteID();
        if (NoteID != null) {
            stmt.bindLong(1, NoteID);
        }

        String Title = entity.getTitle();
        if (Title != null) {
            stmt.bindString(2, Title);
        }

        String NoteKey = entity.getNoteKey();
        if (NoteKey != null) {
            stmt.bindString(3, NoteKey);
        }
        // Primitive fields go to indexes 4–8 every time, so a default of 0 is stored as 0, never
        // as NULL.
        stmt.bindLong(4, entity.getIsHorizontal());
        stmt.bindLong(5, entity.getUserId());
        stmt.bindLong(6, entity.getDeviceType());
        stmt.bindLong(7, entity.getCreateTime());
        stmt.bindLong(8, entity.getUpdateTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, NoteEntity entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public NoteEntity readEntity(Cursor cursor, int offset) {
        // Columns 3 and 5–7 are read with getInt and column 4 with getLong, matching the int and
        // long fields.
        NoteEntity entity = new NoteEntity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // NoteID
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Title
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // NoteKey
                cursor.getInt(offset + 3), // IsHorizontal
                cursor.getLong(offset + 4), // UserId
                cursor.getInt(offset + 5), // DeviceType
                cursor.getInt(offset + 6), // CreateTime
                cursor.getInt(offset + 7) // UpdateTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NoteEntity entity, int offset) {
        // Refills an existing note in place; only NoteID, Title and NoteKey can become null.
        entity.setNoteID(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNoteKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsHorizontal(cursor.getInt(offset + 3));
        entity.setUserId(cursor.getLong(offset + 4));
        entity.setDeviceType(cursor.getInt(offset + 5));
        entity.setCreateTime(cursor.getInt(offset + 6));
        entity.setUpdateTime(cursor.getInt(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(NoteEntity entity, long rowId) {
        // The new row id becomes NoteID, so later updates of this object hit its row.
        entity.setNoteID(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NoteEntity entity) {
        if (entity != null) {
            return entity.getNoteID();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(NoteEntity entity) {
        // hasKey dereferences its argument, unlike getKey above, which returns null for a null
        // note.
        return entity.getNoteID() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
