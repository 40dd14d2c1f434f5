/*
 * Maps BlockEntity objects to rows of BLOCK_ENTITY for greenDAO's AbstractDao, which calls these
 * hooks when it inserts, updates or loads. Column positions are fixed by the Properties ordinals.
 * bindValues writes them at statement index ordinal + 1, and readEntity reads them at cursor
 * offset + ordinal. The CREATE TABLE order, Properties and both methods must therefore change
 * together. Every column is nullable: a null field is left unbound, stored as SQL NULL and read
 * back as null.
 */
package cn.renrador.model.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import cn.renrador.model.entity.note.BlockEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "BLOCK_ENTITY".
 */
public class BlockEntityDao extends AbstractDao<BlockEntity, Long> {

    public static final String TABLENAME = "BLOCK_ENTITY";

    /**
     * Properties of entity BlockEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * _id is an INTEGER PRIMARY KEY, so SQLite assigns it when the id is null, and
         * updateKeyAfterInsert writes it back.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NoteKey = new Property(1, String.class, "NoteKey", false, "NOTE_KEY");
        public final static Property BlockKey = new Property(2, String.class, "BlockKey", false, "BLOCK_KEY");
        public final static Property NextBlock = new Property(3, String.class, "NextBlock", false, "NEXT_BLOCK");
        public final static Property PageNumber = new Property(4, Long.class, "PageNumber", false, "PAGE_NUMBER");
        public final static Property UpdateTime = new Property(5, Long.class, "UpdateTime", false, "UPDATE_TIME");
    }


    public BlockEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // No column is NOT NULL, matching the boxed and String fields. Without IF NOT EXISTS,
        // running this against an existing table fails with an SQL error.
        db.execSQL("CREATE TABLE " + constraint + "\"BLOCK_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NOTE_KEY\" TEXT," + // 1: NoteKey
                "\"BLOCK_KEY\" TEXT," + // 2: BlockKey
                "\"NEXT_BLOCK\" TEXT," + // 3: NextBlock
                "\"PAGE_NUMBER\" INTEGER," + // 4: PageNumber
                "\"UPDATE_TIME\" INTEGER);"); // 5: UpdateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BLOCK_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BlockEntity entity) {
        // The statement is reused across entities, so clearing first is what makes a skipped null
        // field NULL instead of the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String NoteKey = entity.getNoteKey();
        if (NoteKey != null) {
            stmt.bindString(2, NoteKey);
        }

        String BlockKey = entity.getBlockKey();
        if (BlockKey != null) {
            stmt.bindString(3, BlockKey);
        }

        String NextBlock = entity.getNextBlock();
        if (NextBlock != null) {
            stmt.bindString(4, NextBlock);
        }

        Long PageNumber = entity.getPageNumber();
        if (PageNumber != null) {
            stmt.bindLong(5, PageNumber);
        }

        Long UpdateTime = entity.getUpdateTime();
        if (UpdateTime != null) {
            stmt.bindLong(6, UpdateTime);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BlockEntity entity) {
        // Wraps the platform statement and delegates, so both paths bind exactly the same way.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the key is always its
        // first column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BlockEntity readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so a NULL stays null instead of becoming 0 or
        // an empty value.
        BlockEntity entity = new BlockEntity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // NoteKey
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // BlockKey
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // NextBlock
                cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // PageNumber
                cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // UpdateTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, BlockEntity entity, int offset) {
        // Refills an existing instance in place with the same null rules as the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNoteKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBlockKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNextBlock(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPageNumber(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setUpdateTime(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(BlockEntity entity, long rowId) {
        // The new row id is stored as the entity's id, so later updates and deletes of the same
        // object find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BlockEntity entity) {
        // getKey accepts a null entity and returns null; hasKey below dereferences its argument,
        // so a null entity there throws NullPointerException.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BlockEntity entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
