/*
 * Keeps notes in a greenDAO database. It creates note rows under a note key that must not already
 * exist, queries them by key or by update time, and deletes or reassigns the block and trail rows
 * tied to a note. Every method works on one DaoSession, which is either supplied or opened on
 * "defaut.db". Notes reach blocks through the note key and blocks reach trails through the block
 * key, so deletion walks that chain. A note stored under the key "android_tmp" can be turned into
 * a regular note by tmpSaveToNote.
 */
package cn.renrador.views.module;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.renrador.model.db.BlockEntityDao;
import cn.renrador.model.db.DaoMaster;
import cn.renrador.model.db.DaoSession;
import cn.renrador.model.db.NoteEntityDao;
import cn.renrador.model.db.TrailsEntityDao;
import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.NoteEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.utils.FileUtils;

import java.io.File;
import java.util.List;

import org.greenrobot.greendao.query.DeleteQuery;

public class NoteManageModule {
    private NoteEntityDao mNoteEntityDao;
    private DaoSession mDaoSession;

    public NoteManageModule(Context context){
        initModule(context,null);
    }

    public NoteManageModule(Context context,DaoSession session){
        initModule(context,session);
    }

    /**
     * A null session opens a writable database through the generated DevOpenHelper, so the
     * constructor touches storage on the calling thread.
     */
    private void initModule(Context context, DaoSession session){
        if(session == null){
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "defaut.db");
            SQLiteDatabase db = helper.getWritableDatabase();
            mDaoSession = new DaoMaster(db).newSession();
        }else {
            mDaoSession = session;
        }
        mNoteEntityDao = mDaoSession.getNoteEntityDao();
    }

    /**
     * Uses the TOUCH device type as the default.
     */
    public NoteEntity createNote(String title, boolean isHorizontal, long userId) {
        return createNote(title, isHorizontal, userId, DeviceType.TOUCH.getValue());
    }

    public NoteEntity createNote(String title, boolean isHorizontal, long userId, String category,
                                 boolean isT9) {
        return createNote(title, isHorizontal, userId, DeviceType.TOUCH.getValue(), category, isT9);
    }

    /**
     * The entity is returned even when the insert is skipped; in that case its note ID is 0, so
     * callers must check getNoteID() > 0.
     */
    public NoteEntity createNote(String title, boolean isHorizontal, long userId, int deviceType){
        NoteEntity entity = new NoteEntity();
        entity.setTitle(title);
        entity.setNoteKey(NoteEntity.newNoteKey());
        entity.setIsHorizontal(isHorizontal ? 1 : 0);
        entity.setUserId(userId);
        entity.setDeviceType(deviceType);

        entity.setNoteID(createNote(entity));
        return entity;
    }

    public NoteEntity createNote(String title, boolean isHorizontal, long userId,
                                 int deviceType, String category, boolean isT9){
        NoteEntity entity = new NoteEntity();
        entity.setTitle(title);
        // For T9 notes the category itself is the note key, so a second note in the same category
        // gets ID 0 and is not stored.
        if (isT9) {
            entity.setNoteKey(category);
        } else {
            entity.setNoteKey(NoteEntity.newNoteKey());
        }
        entity.setIsHorizontal(isHorizontal ? 1 : 0);
        entity.setUserId(userId);
        entity.setDeviceType(deviceType);

        entity.setNoteID(createNote(entity));
        return entity;
    }

    /**
     * Returns 0 for null or for a key that is already stored; otherwise it returns the row ID that
     * greenDAO's insert gives back.
     */
    public long createNote(NoteEntity entity){
        if(entity == null || getNoteEntity(entity.getNoteKey()) != null){
            return 0;
        }
        return mNoteEntityDao.insert(entity);
    }

    public NoteEntity tmpSaveToNote(String title,long userId,String mediaPath){
        // If no temporary note exists, the given userId and device type 0 are used.
        int deviceType = 0;
        NoteEntity oldNote = getNoteEntity("android_tmp");
        if(oldNote != null && oldNote.getNoteID() > 0){
            userId = oldNote.getUserId();
            deviceType = oldNote.getDeviceType();
        }

        //将数据转移到新笔记
        NoteEntity newNote = createNote(title,false,userId,deviceType);
        // An ID of 0 means the insert was skipped; then nothing is moved and null is returned.
        if(newNote != null && newNote.getNoteID() > 0){
            // Blocks are moved before the temporary note is deleted, so deleteNote finds no blocks
            // under "android_tmp" and the moved trails survive.
            moveNoteTrails("android_tmp",newNote.getNoteKey());

            if(!TextUtils.isEmpty(mediaPath)) {
                // mediaPath must already end with a separator: "/m/" gives "/m/android_tmp/",
                // which is renamed to "/m/<newKey>/".
                String tmpPath = mediaPath + ("android_tmp") + File.separator;
                mediaPath += newNote.getNoteKey() + File.separator;
                FileUtils.fileRename(tmpPath,mediaPath);
            }

            deleteNote("android_tmp");
            return newNote;
        }
        return null;
    }


    /**
     * Removes the note rows, then each block's trails, then the blocks in one transaction. The
     * database deletes do not detach entities that the session has already cached. It returns true
     * even when the key is empty and nothing was done.
     */
    public boolean deleteNote(String noteKey){
        if(!TextUtils.isEmpty(noteKey)) {
            DeleteQuery<NoteEntity> delNote = mNoteEntityDao.queryBuilder().where(NoteEntityDao.Properties.NoteKey.eq(noteKey)).buildDelete();
            delNote.executeDeleteWithoutDetachingEntities();

            BlockEntityDao blockDao =  mDaoSession.getBlockEntityDao();
            TrailsEntityDao trailsDao =  mDaoSession.getTrailsEntityDao();

            List<BlockEntity> blockEntities = blockDao.queryBuilder()
                    .where(BlockEntityDao.Properties.NoteKey.eq(noteKey))
                    .list();
            DeleteQuery<TrailsEntity> trailsEntityDeleteQuery ;
            for(BlockEntity item : blockEntities){
                trailsEntityDeleteQuery = trailsDao.queryBuilder().where(TrailsEntityDao.Properties.Block.eq(item.getBlockKey())).buildDelete();
                trailsEntityDeleteQuery.executeDeleteWithoutDetachingEntities();
            }

            blockDao.deleteInTx(blockEntities);
        }
        return true;
    }

    public void moveNoteTrails(String oldNoteKey,String newNoteKey){
        if(!TextUtils.isEmpty(oldNoteKey) && !TextUtils.isEmpty(newNoteKey)){

            BlockEntityDao blockEntityDao = mDaoSession.getBlockEntityDao();
            // Raw SQL rewrites the note key of every block, so BlockEntity objects the session has
            // already cached keep the old key.
            blockEntityDao.getDatabase().execSQL("update BLOCK_ENTITY"+
                    " set "+ BlockEntityDao.Properties.NoteKey.columnName+"=? where "
                    + BlockEntityDao.Properties.NoteKey.columnName + "=?",
                    new  Object[]{newNoteKey,oldNoteKey});
        }
    }

    public NoteEntity getNoteEntity(String noteKey){
        // limit(1) keeps unique() from seeing several rows; it returns null when no note has that
        // key.
        return mNoteEntityDao.queryBuilder().where(NoteEntityDao.Properties.NoteKey.eq(noteKey)).limit(1).unique();
    }

    public List<NoteEntity> getNoteLately(){
        // The current time in seconds, so UpdateTime is compared as epoch seconds; this yields the
        // 20 most recent notes.
        return getNotes((int) (System.currentTimeMillis()/1000));
    }
    public List<NoteEntity> getNotes(int updateTime){
        return getNotes(updateTime,20);
    }

    /**
     * The match is strictly earlier than updateTime, newest first. Passing the oldest time of one
     * page fetches the next page.
     */
    public List<NoteEntity> getNotes(int updateTime,int limit){
        return  mNoteEntityDao.queryBuilder()
                .where(NoteEntityDao.Properties.UpdateTime.lt(updateTime))
                .orderDesc(NoteEntityDao.Properties.UpdateTime)
                .limit(limit)
                .list();
    }

    public List<NoteEntity> getAllNotes(){
        return mNoteEntityDao.queryBuilder().orderDesc(NoteEntityDao.Properties.UpdateTime).list();
    }


    /**
     * Returns null for an empty key; otherwise the note's blocks with the highest page number
     * first.
     */
    public List<BlockEntity> getNoteBlockList(String noteKey){
        List<BlockEntity> blockList = null;
        if(!TextUtils.isEmpty(noteKey)) {
            BlockEntityDao blockEntityDao = mDaoSession.getBlockEntityDao();
            blockList = blockEntityDao.queryBuilder().where(BlockEntityDao.Properties.NoteKey.eq(noteKey))
                    .orderDesc(BlockEntityDao.Properties.PageNumber).list();
        }
        return blockList;
    }

    /**
     * Returns true when no note uses the category as its key, meaning the category is still free.
     */
    public boolean checkCategoryhaving(String category){
        NoteEntity noteEntity = mNoteEntityDao.queryBuilder()
                .where(NoteEntityDao.Properties.NoteKey.eq(category))
                .unique();
        return null == noteEntity;
    }

    /**
     * Returns the block for that note and page, or null when none exists.
     */
    public BlockEntity getBlockByNoteKeyAndPageNumber(String noteKey,int page){
        BlockEntityDao blockEntityDao = mDaoSession.getBlockEntityDao();
        return blockEntityDao.queryBuilder()
                .where(BlockEntityDao.Properties.NoteKey.eq(noteKey),BlockEntityDao.Properties.PageNumber.eq(page))
                .limit(1)
                .unique();
    }
}
