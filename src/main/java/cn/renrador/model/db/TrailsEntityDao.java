/*
 * Maps TrailsEntity objects to rows of TRAILS_ENTITY for greenDAO's AbstractDao. Each row belongs
 * to a block through the BLOCK text column, which carries no constraint or index. A trail's points
 * are one BLOB in DATA: bindValues writes getData() and the read paths hand the bytes to the
 * constructor or setData, so this class never interprets them. Column positions follow the
 * Properties ordinals, and the six primitive columns are NOT NULL and always bound.
 */
package cn.renrador.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import cn.renrador.model.entity.note.TrailsEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "TRAILS_ENTITY". DATA is bound from TrailsEntity.getData(), so a trail's point
 * list is stored encoded.
 */
public class TrailsEntityDao extends AbstractDao<TrailsEntity, Long> {

    public static final String TABLENAME = "TRAILS_ENTITY";

    /**
     * Properties of entity TrailsEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * TRAIL_ID is an INTEGER PRIMARY KEY, assigned by SQLite when TrailID is null and written
         * back by updateKeyAfterInsert.
         */
        public final static Property TrailID = new Property(0, Long.class, "TrailID", true, "TRAIL_ID");
        public final static Property UserId = new Property(1, long.class, "UserId", false, "USER_ID");
        /**
         * A text link to a block key; nothing here checks that such a block exists.
         */
        public final static Property Block = new Property(2, String.class, "Block", false, "BLOCK");
        public final static Property ExtInfo = new Property(3, String.class, "ExtInfo", false, "EXT_INFO");
        /**
         * StartTime and EndTime are long, both as columns and as fields.
         */
        public final static Property StartTime = new Property(4, long.class, "StartTime", false, "START_TIME");
        public final static Property EndTime = new Property(5, long.class, "EndTime", false, "END_TIME");
        public final static Property TrailType = new Property(6, int.class, "TrailType", false, "TRAIL_TYPE");
        public final static Property Color = new Property(7, int.class, "Color", false, "COLOR");
        /**
         * The only binary column; it is the last ordinal, so it is bound at index 9 and read at
         * offset + 8.
         */
        public final static Property Data = new Property(8, byte[].class, "Data", false, "DATA");
    }


    public TrailsEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // DATA and the two text columns are the only nullable ones; every other column is NOT
        // NULL, matching the unconditional binds below.
        db.execSQL("CREATE TABLE " + constraint + "\"TRAILS_ENTITY\" (" + //
                "\"TRAIL_ID\" INTEGER PRIMARY KEY ," + // 0: TrailID
                "\"USER_ID\" INTEGER NOT NULL ," + // 1: UserId
                "\"BLOCK\" TEXT," + // 2: Block
                "\"EXT_INFO\" TEXT," + // 3: ExtInfo
                "\"START_TIME\" INTEGER NOT NULL ," + // 4: StartTime
                "\"END_TIME\" INTEGER NOT NULL ," + // 5: EndTime
                "\"TRAIL_TYPE\" INTEGER NOT NULL ," + // 6: TrailType
                "\"COLOR\" INTEGER NOT NULL ," + // 7: Color
                "\"DATA\" BLOB);"); // 8: Data
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRAILS_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TrailsEntity entity) {
        // Needed because Block, ExtInfo and Data may be skipped below; without clearing, a reused
        // statement would keep the previous trail's values for them.
        stmt.clearBindings();

        Long TrailID = entity.getTrailID();
        if (TrailID != null) {
            stmt.bindLong(1, TrailID);
        }
        // UserId is a primitive, so it is always bound, as 0 when unset.
        stmt.bindLong(2, entity.getUserId());

        String Block = entity.getBlock();
        if (Block != null) {
            stmt.bindString(3, Block);
        }

        String ExtInfo = entity.getExtInfo();
        if (ExtInfo != null) {
            stmt.bindString(4, ExtInfo);
        }
        // Times, type and colour are bound every time, matching their NOT NULL columns.
        stmt.bindLong(5, entity.getStartTime());
        stmt.bindLong(6, entity.getEndTime());
        stmt.bindLong(7, entity.getTrailType());
        stmt.bindLong(8, entity.getColor());

        // getData is called once per bind; a null result leaves DATA as NULL.
        byte[] Data = entity.getData();
        if (Data != null) {
            stmt.bindBlob(9, Data);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TrailsEntity entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TrailsEntity readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order; DATA is read with getBlob, and a NULL column stays
        // null instead of becoming an empty array.
        TrailsEntity entity = new TrailsEntity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // TrailID
                cursor.getLong(offset + 1), // UserId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Block
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // ExtInfo
                cursor.getLong(offset + 4), // StartTime
                cursor.getLong(offset + 5), // EndTime
                cursor.getInt(offset + 6), // TrailType
                cursor.getInt(offset + 7), // Color
                cursor.isNull(offset + 8) ? null : cursor.getBlob(offset + 8) // Data
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TrailsEntity entity, int offset) {
        entity.setTrailID(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.getLong(offset + 1));
        entity.setBlock(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setExtInfo(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStartTime(cursor.getLong(offset + 4));
        entity.setEndTime(cursor.getLong(offset + 5));
        entity.setTrailType(cursor.getInt(offset + 6));
        entity.setColor(cursor.getInt(offset + 7));
        // Refills an existing trail in place; its point bytes are replaced with exactly what the
        // row holds.
        entity.setData(cursor.isNull(offset + 8) ? null : cursor.getBlob(offset + 8));
    }

    @Override
    protected final Long updateKeyAfterInsert(TrailsEntity entity, long rowId) {
        // The new row id becomes TrailID; BoardRun prints this value for each stored stroke.
        entity.setTrailID(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TrailsEntity entity) {
        if (entity != null) {
            return entity.getTrailID();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TrailsEntity entity) {
        // hasKey dereferences its argument, unlike getKey above, which returns null for a null
        // trail.
        return entity.getTrailID() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
