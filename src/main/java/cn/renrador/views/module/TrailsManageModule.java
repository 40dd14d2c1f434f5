/*
 * Keeps one handwritten note in a greenDAO database: the note row, an ordered chain of block rows
 * where each row names its successor in nextBlock, and trail rows filed under a block key. The
 * list mBlockIndex mirrors the chain order in memory; initBlock builds it from the stored links,
 * and the insert, append and delete methods change the rows and the mirror together. Calls follow
 * an order: first the setters for title, device type, direction, create time and first-load
 * counts, then setup(noteKey) to load or create the note, then initBlock, because most other
 * methods need both the note and the mirror. Pen points gather into one stroke through putTrail
 * until endTrails hands it to the listener and the caller. Photo and background records go through
 * putTrails, which writes either on the calling thread or on a single-thread executor while
 * asyncSave(true) is in effect. dispose waits for queued saves and clears the note state so the
 * module can be set up again.
 */
package cn.renrador.views.module;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.db.BlockEntityDao;
import cn.renrador.model.db.DaoMaster;
import cn.renrador.model.db.DaoSession;
import cn.renrador.model.db.NoteEntityDao;
import cn.renrador.model.db.TrailsEntityDao;
import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.NoteEntity;
import cn.renrador.model.entity.note.PhotoEntity;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.DeleteQuery;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * Holds one open note at a time. mNoteEntity, the stroke in mTrailsEntity and the block order in
 * mBlockIndex all refer to the note last passed to setup, until dispose clears them.
 */
public class TrailsManageModule {

    public static final String TAG = TrailsManageModule.class.getSimpleName();
    private DaoSession mDaoSession = null;
    /**
     * Stamped on every TrailsEntity built here, and joined to the device ident in the extInfo of
     * pen strokes. It stays 0 until setUserId runs.
     */
    private long mUserId = 0;
    private NoteEntityDao mNoteEntityDao = null;
    /**
     * The note row that setup loaded or created. It is null before setup and after dispose, and
     * many methods check it and then do nothing or return null.
     */
    private NoteEntity mNoteEntity = null;
    /**
     * The stroke in progress. The first putTrail creates it, and endTrails hands it out and resets
     * it to null.
     */
    private TrailsEntity mTrailsEntity = null;
    /**
     * mTitle, mCreateTime and mIsHorizontal only matter when setup has to create the note. A note
     * that already exists keeps its stored values.
     */
    private String mTitle = null;
    private int mCreateTime = 0;
    private boolean mIsHorizontal = false;
    /**
     * Defaults to TOUCH. It decides whether initBlock relinks blocks by page, and
     * checkNoteDeviceType compares it with the type stored on the note.
     */
    private DeviceType mDeviceType = DeviceType.TOUCH;
    /**
     * Block keys in chain order, with the first block at index 0. getBlock, getBlockForIndex and
     * the neighbour lookups work on positions in this list, not on the stored links. It is null
     * until initBlock runs.
     */
    private List<String> mBlockIndex = null;
    private BlockEntityDao mBlockEntityDao = null;
    private OnReportTrailsListener mOnReportTrailsListener = null;
    private HashMap<Long, String> pageKeyMap;
    private TrailsEntityDao mTrailsEntityDao;
    /**
     * Non-null only between asyncSave(true) and asyncSave(false). While it is set, putTrails
     * queues saves on it instead of writing on the caller's thread.
     */
    private ExecutorService mCacheThreadExecutor = null;
    /**
     * How many chained blocks initBlock creates when the note has no block rows. With 0, initBlock
     * creates a single block carrying pagerNumber instead.
     */
    private int loadFristblocks;

    /**
     * Page number given to the single block that initBlock creates for a note without blocks when
     * loadFristblocks is 0.
     */
    private int pagerNumber;

    /**
     * initBlock replaces this with an empty list on each run.
     */
    public ArrayList<Long> mPageIndex;


    /**
     * Receives each finished stroke from endTrails. The value the listener returns is ignored.
     */
    public interface OnReportTrailsListener {
        TrailsEntity sendTrails(final TrailsEntity trails);
    }

    /**
     * Without a session, initModule opens the database file by itself.
     */
    public TrailsManageModule(Context context) {
        this.initModule(context, null);

    }

    /**
     * Uses the given session, so this module shares its entity cache with the session's other
     * users.
     */
    public TrailsManageModule(Context context, DaoSession daoSession) {
        this.initModule(context, daoSession);
    }

    /**
     * Without a session, a DevOpenHelper opens or creates the database and a new session is made
     * from it. In both cases all three DAOs come from one session, so the session clear in
     * delBlock drops cached notes, blocks and trails alike.
     */
    private void initModule(Context context, DaoSession daoSession) {
        if (daoSession == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "defaut.db", null);
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            this.mDaoSession = daoMaster.newSession();
        } else {
            this.mDaoSession = daoSession;
        }

        this.mNoteEntityDao = this.mDaoSession.getNoteEntityDao();
        this.mBlockEntityDao = this.mDaoSession.getBlockEntityDao();
        this.mTrailsEntityDao = this.mDaoSession.getTrailsEntityDao();
    }

    public void setOnReportTrailsListener(TrailsManageModule.OnReportTrailsListener listener) {
        this.mOnReportTrailsListener = listener;
    }

    /**
     * Looks up the note by key. If none is found, it builds a note from the values set earlier,
     * inserts it and stores the row id that the insert returns. The setters must run before this
     * call for a new note, and initBlock must run after it, since initBlock needs mNoteEntity. An
     * existing note is used as stored; the setter values are not applied to it.
     */
    public TrailsManageModule setup(String noteKey) {
        this.mNoteEntity = this.mNoteEntityDao.queryBuilder().where(NoteEntityDao.Properties.NoteKey.eq(noteKey)).limit(1).unique();
        if (this.mNoteEntity == null) {
            this.mNoteEntity = new NoteEntity();
            this.mNoteEntity.setTitle(this.mTitle);
            this.mNoteEntity.setNoteKey(noteKey);
            this.mNoteEntity.setDeviceType(this.mDeviceType.getValue());
            this.mNoteEntity.setIsHorizontal(this.mIsHorizontal ? 1 : 0);
            // A create time of 0 or less leaves both time fields unset here.
            if (this.mCreateTime > 0) {
                this.mNoteEntity.setCreateTime(this.mCreateTime);
                this.mNoteEntity.setUpdateTime(this.mCreateTime);
            }

            long noteId = this.mNoteEntityDao.insert(this.mNoteEntity);
            this.mNoteEntity.setNoteID(noteId);
        }

        return this;
    }

    /**
     * The setters return this so they can be chained, as in new
     * TrailsManageModule(ctx).setTitle(t).setDeviceType(d).setup(key).initBlock().
     */
    public TrailsManageModule setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public TrailsManageModule setUserId(long value) {
        this.mUserId = value;
        return this;
    }

    public TrailsManageModule setIsHorizontal(boolean isHorizontal) {
        this.mIsHorizontal = isHorizontal;
        return this;
    }

    public TrailsManageModule setDeviceType(DeviceType deviceType) {
        this.mDeviceType = deviceType;
        return this;
    }

    public TrailsManageModule setCreateTime(int createTime) {
        this.mCreateTime = createTime;
        return this;
    }

    public TrailsManageModule setPageNumber(int pageNumber) {
        this.pagerNumber = pageNumber;
        return this;
    }


    /**
     * Replaces all block rows of the note with the given keys, chained in array order. For {a, b,
     * c}, a points to b, b to c, c has no successor, and mBlockIndex becomes [a, b, c]. No page
     * numbers are set. With no note, a null array or an empty array, it falls back to initBlock(),
     * which reads the stored chain instead.
     */
    public TrailsManageModule initBlock(String[] blockArray) {
        if (this.mNoteEntity != null && blockArray != null && blockArray.length > 0) {
            this.mBlockIndex = new ArrayList<>();
            DeleteQuery<BlockEntity> delete = this.mBlockEntityDao.queryBuilder().where(BlockEntityDao.Properties.NoteKey.eq(this.mNoteEntity.getNoteKey())).buildDelete();
            // The rows are removed without detaching their cached entities from the session.
            delete.executeDeleteWithoutDetachingEntities();

            for (int x = 0; x < blockArray.length; ++x) {
                BlockEntity block = new BlockEntity();
                block.setNoteKey(this.mNoteEntity.getNoteKey());
                block.setBlockKey(blockArray[x]);
                // Only the last key has no successor, which is how initBlock later finds the tail.
                if (x < blockArray.length - 1) {
                    block.setNextBlock(blockArray[x + 1]);
                }
                this.mBlockIndex.add(block.getBlockKey());
                this.mBlockEntityDao.insert(block);
            }
        } else {
            initBlock();
        }
        return this;
    }

    /**
     * Chains num new blocks after the last block of the mirror and returns the last new key. num
     * must be at least 1, otherwise newKeys.get(0) throws. Returns null when the mirror is
     * empty.
     */
    public String appendBlocks(int num) {
        if (this.mBlockIndex != null && this.mBlockEntityDao != null && this.mBlockIndex.size() != 0) {
            ArrayList<String> newKeys = new ArrayList<>();
            for (int x = 0; x < num; x++) {
                newKeys.add(UUID.randomUUID().toString());
            }
            // The tail is found through the mirror's last key, not by walking the stored links, so
            // the mirror has to be in step with the chain.
            BlockEntity endBlockEntity = this.mBlockEntityDao.queryBuilder().where(BlockEntityDao.Properties.BlockKey.eq(this.mBlockIndex.get(this.mBlockIndex.size() - 1))).limit(1).unique();
            // The old tail is linked to the first new key. For example, num 2 with tail t gives t
            // -> k0 -> k1, and the method returns k1.
            endBlockEntity.setNextBlock(newKeys.get(0));
            this.mBlockEntityDao.update(endBlockEntity);
            for (int x = 0; x < num; ++x) {
                BlockEntity blockNew = new BlockEntity();
                blockNew.setNoteKey(this.mNoteEntity.getNoteKey());
                blockNew.setBlockKey(newKeys.get(x));
                if (x < num - 1) {
                    blockNew.setNextBlock(newKeys.get(x + 1));
                }
                this.mBlockIndex.add(blockNew.getBlockKey());
                this.mBlockEntityDao.insert(blockNew);
            }
            return newKeys.get(newKeys.size() - 1);
        }
        return null;
    }

    /**
     * Returns the key at mirror position num. A num outside 0..size-1 throws, whereas
     * getBlockForIndex returns null in that case.
     */
    public String getBlock(int num) {
        if (this.mBlockIndex != null && this.mBlockEntityDao != null && this.mBlockIndex.size() != 0) {
            return this.mBlockIndex.get(num);
        }
        return null;
    }

    /**
     * Reads a block's stored page by key. An unknown key and a block without a page both give 0.
     */
    public Long getPageFromDB(String key) {
        BlockEntity blockEntity = this.mBlockEntityDao.queryBuilder().where(BlockEntityDao.Properties.BlockKey.eq(key)).unique();
        if (blockEntity != null && blockEntity.getPageNumber() != null) {
            return blockEntity.getPageNumber();
        }
        return 0L;
    }


    /**
     * Page number to block key, skipping blocks without a page and pages 0 and below; with
     * duplicate page numbers the last row read wins.
     */
    public HashMap<Integer, String> getBlockAndPageHm() {
        // Uses the open note's key, so setup must have run; the overload below takes any note key.
        List<BlockEntity> list = this.mBlockEntityDao.queryBuilder().where(
                BlockEntityDao.Properties.NoteKey.eq(this.mNoteEntity.getNoteKey())).list();
        HashMap<Integer, String> blockByPage = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            BlockEntity blockEntity = list.get(i);
            if (blockEntity.getPageNumber() != null && blockEntity.getPageNumber() > 0) {
                blockByPage.put(blockEntity.getPageNumber().intValue(), blockEntity.getBlockKey());
            }
        }
        return blockByPage;
    }

    /**
     * Same mapping for any note key. It does not need setup, only the DAO.
     */
    public HashMap<Integer, String> getBlockAndPageHm(String noteKey) {
        List<BlockEntity> list = this.mBlockEntityDao.queryBuilder().where(
                BlockEntityDao.Properties.NoteKey.eq(noteKey)).list();
        HashMap<Integer, String> blockByPage = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            BlockEntity blockEntity = list.get(i);
            if (blockEntity.getPageNumber() != null && blockEntity.getPageNumber() > 0) {
                blockByPage.put(blockEntity.getPageNumber().intValue(), blockEntity.getBlockKey());
            }
        }
        return blockByPage;
    }

    /**
     * Block key to page number for every block of the note; a block without a page number maps to
     * 0, as in getPageFromDB.
     */
    public HashMap<String, Integer> getPagerKeyBlockKeyValue(String noteKey) {
        // For example, rows (a, page 3) and (b, no page) give {a=3, b=0}.
        List<BlockEntity> list = this.mBlockEntityDao.queryBuilder().where(
                BlockEntityDao.Properties.NoteKey.eq(noteKey)).list();
        HashMap<String, Integer> pageByBlock = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            BlockEntity blockEntity = list.get(i);
            pageByBlock.put(blockEntity.getBlockKey(), blockEntity.getPageNumber() != null ? blockEntity.getPageNumber().intValue() : 0);
        }
        return pageByBlock;
    }


    /**
     * Counts blocks whose page number is 0 or not set.
     */
    public int getNullPagerNumber(List<BlockEntity> blockEntities) {
        int count = 0;
        for (BlockEntity blk : blockEntities) {
            if (blk.getPageNumber() == null || blk.getPageNumber() == 0) {
                count++;
            }
        }
        return count;
    }


    /**
     * Builds mBlockIndex from the stored rows of the open note. For the listed T9 device types, it
     * first relinks the rows by page number and then reads only rows with a page of 0 or more;
     * other types read all rows and keep their stored links. In both cases the order is then
     * recovered by walking the links backwards from the tail. If the note has no block rows, it
     * creates either loadFristblocks chained blocks or one block with pagerNumber. Without a note
     * it does nothing.
     */
    public TrailsManageModule initBlock() {
        List<BlockEntity> list;
        if (this.mNoteEntity != null) {
            // This is ordered by page only to feed the relink; the final order comes from the
            // links.
            List<BlockEntity> pageOrdered = this.mBlockEntityDao.queryBuilder().where(BlockEntityDao.Properties.NoteKey.eq(
                    this.mNoteEntity.getNoteKey())).orderAsc(BlockEntityDao.Properties.PageNumber).list();

            // For these device types the stored links are rebuilt from page order. Each block
            // points to the block with the next higher page number, and the highest page gets no
            // successor. Blocks sharing a page number collapse in the map to the last one read.
            // Blocks without a page number are left out, as the re-read below drops them.
            if (this.mDeviceType == DeviceType.T9A || this.mDeviceType == DeviceType.T9W || this.mDeviceType == DeviceType.T9W_QX
                    || this.mDeviceType == DeviceType.T9A_EN || this.mDeviceType == DeviceType.T9W_TY || this.mDeviceType ==
                    DeviceType.T9W_YJ || this.mDeviceType == DeviceType.T9W_B || this.mDeviceType == DeviceType.T9B_ZXB
                    || this.mDeviceType == DeviceType.T9W_B_KZ
                    ) {
                // pageNumbers gets one entry per row that has a page, so a duplicated page appears
                // twice while the map keeps only one block for it.
                List<Integer> pageNumbers = new ArrayList<>();
                HashMap<Integer, BlockEntity> blockByPage = new HashMap<>();
                for (BlockEntity entity : pageOrdered) {
                    if (entity.getPageNumber() == null) {
                        continue;
                    }
                    pageNumbers.add(entity.getPageNumber().intValue());
                    blockByPage.put(entity.getPageNumber().intValue(), entity);
                }
                Collections.sort(pageNumbers, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer integer, Integer t1) {
                        return integer.compareTo(t1);
                    }
                });
                // Each block is linked to the block of the next page in the sorted list. For
                // example, blocks c, a, b on pages 3, 1, 2 become a -> b -> c.
                for (int i = 0; i < pageNumbers.size(); i++) {
                    BlockEntity blockEntity = blockByPage.get(pageNumbers.get(i));
                    // The block with the highest page becomes the tail, with an empty link.
                    if (i + 1 == pageNumbers.size()) {
                        blockEntity.setNextBlock(null);
                    } else {
                        blockEntity.setNextBlock(blockByPage.get(pageNumbers.get(i + 1)).getBlockKey());
                    }
                    mBlockEntityDao.update(blockEntity);
                }
            }

            // The reread picks up the links just written. Other device types keep the first
            // query's rows together with their stored links.
            if (this.mDeviceType == DeviceType.T9A || this.mDeviceType == DeviceType.T9W || this.mDeviceType == DeviceType.T9W_QX || this
                    .mDeviceType == DeviceType.T9A_EN || this.mDeviceType == DeviceType.T9W_TY || this.mDeviceType == DeviceType.T9W_B ||
                    this.mDeviceType == DeviceType.T9B_ZXB
                    || this.mDeviceType == DeviceType.T9W_B_KZ || this.mDeviceType == DeviceType.T9W_YJ) {

                list = this.mBlockEntityDao.queryBuilder().where(BlockEntityDao.Properties.NoteKey.eq(this.mNoteEntity.getNoteKey()), BlockEntityDao.Properties.PageNumber.ge(0)).orderAsc(BlockEntityDao.Properties.PageNumber).list();
            } else {
                list = pageOrdered;
            }

            this.mBlockIndex = new ArrayList<>();
            this.mPageIndex = new ArrayList<>();
            if (list.size() > 0) {
                String end = null;
                // Maps each successor key to its predecessor, so the chain can be walked from the
                // tail toward the head.
                HashMap<String, String> map = new HashMap<>(list.size());
                if (this.mDeviceType == DeviceType.T9A || this.mDeviceType == DeviceType.T9W || this.mDeviceType == DeviceType.T9W_QX ||
                        this.mDeviceType == DeviceType.T9A_EN || this.mDeviceType == DeviceType.T9W_TY
                        || this.mDeviceType == DeviceType.T9W_B || this.mDeviceType == DeviceType.T9B_ZXB || this.mDeviceType == DeviceType
                        .T9W_B_KZ || this.mDeviceType == DeviceType.T9W_YJ) {
                    // A row with an empty next link is taken as the tail. If several rows have
                    // none, the last one read wins.
                    for (BlockEntity entity : list) {
                        if (TextUtils.isEmpty(entity.getNextBlock())) {
                            end = entity.getBlockKey();
                        } else {
                            map.put(entity.getNextBlock(), entity.getBlockKey());
                        }
                    }
                } else {
                    for (BlockEntity entity : list) {
                        if (TextUtils.isEmpty(entity.getNextBlock())) {
                            end = entity.getBlockKey();
                        } else {
                            map.put(entity.getNextBlock(), entity.getBlockKey());
                        }
                    }
                }

                // With no empty link, the tail is a row whose successor key is not the key of any
                // row read. For example, rows a -> b and b -> x, with no row x, give end b. When
                // several rows qualify, HashMap iteration order decides which one is used.
                if (TextUtils.isEmpty(end)) {
                    for (String key : map.keySet()) {
                        if (!map.containsValue(key)) {
                            end = map.get(key);
                            break;
                        }
                    }
                }

                // The list is built backwards: starting from [end], each step puts the predecessor
                // of the current head in front, until the list has as many entries as rows were
                // read. For example, a -> b -> c gives [c], then [b, c], then [a, b, c]. If no
                // predecessor is found before that count is reached, map.get returns null and
                // nulls are put in front.
                if (end != null) {
                    this.mBlockIndex.add(end);

                    while (this.mBlockIndex.size() < list.size()) {
                        this.mBlockIndex.add(0, map.get(this.mBlockIndex.get(0)));
                    }
                }
            } else if (this.loadFristblocks > 0) {

                // For a note without blocks, it creates loadFristblocks blocks linked in creation
                // order, with no pages.
                ArrayList<String> newKeys = new ArrayList<>();
                for (int i = 0; i < loadFristblocks; i++) {
                    newKeys.add(UUID.randomUUID().toString());
                }
                for (int x = 0; x < this.loadFristblocks; ++x) {
                    BlockEntity blockNew = new BlockEntity();
                    blockNew.setNoteKey(this.mNoteEntity.getNoteKey());
                    blockNew.setBlockKey(newKeys.get(x));
                    if (x < this.loadFristblocks - 1) {
                        blockNew.setNextBlock(newKeys.get(x + 1));
                    }
                    this.mBlockIndex.add(blockNew.getBlockKey());
                    this.mBlockEntityDao.insert(blockNew);
                }
                // Marks the fresh blocks, so the next getLastBlock returns the first of them
                // instead of querying by update time.
                this.loadFrist = true;
            } else {
                // The single block is unlinked and carries pagerNumber, which is 0 unless
                // setPageNumber ran.
                BlockEntity block = new BlockEntity();
                block.setNoteKey(this.mNoteEntity.getNoteKey());
                block.setBlockKey(UUID.randomUUID().toString());
                block.setPageNumber((long) this.pagerNumber);
                mBlockEntityDao.insert(block);
                this.mBlockIndex.add(block.getBlockKey());
            }
        }
        return this;
    }

    /**
     * 是否初始化时，加载多少个block
     */
    private boolean loadFrist = false;

    /**
     * Takes effect only if set before initBlock runs on a note without blocks; getLastBlock also
     * checks it.
     */
    public void setLoadFristblocks(int loadFristblocks) {
        this.loadFristblocks = loadFristblocks;
    }

    /**
     * Clears the open note, the stroke and the mirror and restores the setter defaults, so the
     * module can be set up for another note. A stroke not yet passed to endTrails is dropped.
     * loadFristblocks, pagerNumber, mPageIndex and the DAOs are kept.
     */
    public TrailsManageModule dispose() {
        // Async saving is turned off first, so saves still queued are written while the note is
        // set.
        this.asyncSave(false);

        if (this.mNoteEntity != null) {
            this.mNoteEntity = null;
        }

        if (this.mTrailsEntity != null) {
            this.mTrailsEntity = null;
        }

        if (this.mBlockIndex != null) {
            this.mBlockIndex.clear();
            this.mBlockIndex = null;
        }

        this.mUserId = 0L;
        this.mTitle = null;
        this.mCreateTime = 0;
        this.mIsHorizontal = false;
        this.mDeviceType = DeviceType.TOUCH;
        return this;
    }

    /**
     * Returns the mirror itself, so changes made by the caller also change this module's block
     * order.
     */
    public List<String> getBlockList() {
        return this.mBlockIndex;
    }

    public int getBlockCount() {
        return this.mBlockIndex != null ? this.mBlockIndex.size() : 0;
    }

    /**
     * Returns -1 for a null or empty key, for a key that is not in the mirror, and before
     * initBlock runs.
     */
    public int getBlockIndex(String block) {
        return this.mBlockIndex != null && !TextUtils.isEmpty(block) ? this.mBlockIndex.indexOf(block) : -1;
    }

    public String getBlockForIndex(int index) {
        return this.mBlockIndex != null && index >= 0 && index < this.mBlockIndex.size() ? this.mBlockIndex.get(index) : null;
    }

    /**
     * Returns null for the first block and for unknown keys, since both give an index of 0 or
     * less.
     */
    public String getFrontBlock(String block) {
        int index = this.getBlockIndex(block);
        return index > 0 ? this.mBlockIndex.get(index - 1) : null;
    }

    /**
     * An unknown key gives index -1, so this returns the first block; the last block gives null.
     */
    public String getNextBlock(String block) {
        int index = this.getBlockIndex(block);
        return index < this.mBlockIndex.size() - 1 ? this.mBlockIndex.get(index + 1) : null;
    }

    public String getStartBlock() {
        return this.mBlockIndex != null && this.mBlockIndex.size() > 0 ? this.mBlockIndex.get(0) : null;
    }

    public String getEndBlock() {
        if (this.mBlockIndex != null) {
            int size = this.mBlockIndex.size();
            if (size > 0) {
                return this.mBlockIndex.get(size - 1);
            }
        }

        return null;
    }

    /**
     * A note stored as TOUCH is switched to the module's device type and direction when the module
     * uses another type, and is saved. The result then says whether the stored type matches the
     * module's type. For example, a stored TOUCH note with module type T9A is saved as T9A and the
     * result is true; a stored T9A note with module type T9W is left unchanged and the result is
     * false.
     */
    public boolean checkNoteDeviceType() {
        boolean result = false;
        if (this.mNoteEntity != null) {
            if (this.mNoteEntity.getDeviceType() == DeviceType.TOUCH.getValue() && this.mDeviceType != DeviceType.TOUCH) {
                this.mNoteEntity.setDeviceType(this.mDeviceType.getValue());
                this.mNoteEntity.setIsHorizontal(this.mIsHorizontal ? 1 : 0);
                this.updateNoteEntity();
            }

            DeviceType noteType = DeviceType.toDeviceType(this.mNoteEntity.getDeviceType());
            result = noteType == this.mDeviceType;
        }

        return result;
    }

    /**
     * Any positive stored value counts as horizontal. The result is true when the stored direction
     * and the module's direction agree, and false without a note.
     */
    public boolean checkNoteDirection() {
        boolean result = false;
        if (this.mNoteEntity != null) {
            result = this.mNoteEntity.getIsHorizontal() > 0 && this.mIsHorizontal || this.mNoteEntity.getIsHorizontal() == 0 && !this.mIsHorizontal;
        }

        return result;
    }

    public String getNoteKey() {
        return this.mNoteEntity != null ? this.mNoteEntity.getNoteKey() : null;
    }

    public NoteEntity getNoteEntity() {
        return this.mNoteEntity;
    }

    public void updateNoteTitle(String title) {
        if (this.mNoteEntity != null) {
            this.mNoteEntity.setTitle(title);
            this.updateNoteEntity();
        }
    }

    public void updateNoteIsHorizontal(boolean isHorizontal) {
        if (this.mNoteEntity != null) {
            this.mNoteEntity.setIsHorizontal(isHorizontal ? 1 : 0);
            this.updateNoteEntity();
        }

    }

    /**
     * Writes all in-memory fields of the note, not only the one the caller changed.
     */
    public void updateNoteEntity() {
        if (this.mNoteEntity != null) {
            this.mNoteEntityDao.update(this.mNoteEntity);
        }

    }

    /**
     * Copies the point's original coordinates and adds the stroke metadata. The extInfo is the
     * device ident and the user id joined by an underscore; for example, user id 7 gives ident_7.
     */
    public void putTrail(DevicePoint point, String block, int color, float width, float speed, int time) {
        PointEntity trail = new PointEntity();
        trail.setX(point.getOriginalX());
        trail.setY(point.getOriginalY());
        trail.setWidth(width);
        trail.setSpeed(speed);
        trail.setTime(time);
        this.putTrail(trail, block, color, point.getDeviceType().getDeviceIdent() + "_" + this.mUserId);
    }

    /**
     * The first point after endTrails starts a new stroke of type 0 and records the start time.
     * Block, color and extInfo on later points are ignored until endTrails, so every point of one
     * stroke goes to the first point's block. Without a note, points are dropped.
     */
    public void putTrail(PointEntity point, String block, int color, String extInfo) {
        if (this.mNoteEntity != null) {
            if (this.mTrailsEntity == null) {
                this.mTrailsEntity = new TrailsEntity();
                this.mTrailsEntity.setUserId(this.mUserId);
                this.mTrailsEntity.setBlock(block);
                this.mTrailsEntity.setColor(color);
                this.mTrailsEntity.setTrailType(0);
                this.mTrailsEntity.setStartTime(System.currentTimeMillis());
                this.mTrailsEntity.setExtInfo(extInfo);
            }

            this.mTrailsEntity.addTrail(point);
        }
    }

    /**
     * Stamps the end time, passes the stroke to the listener and returns it, leaving the module
     * ready for a new stroke. It returns null if no point was put. The stroke is not stored here.
     */
    public TrailsEntity endTrails() {
        TrailsEntity entity = null;
        if (this.mTrailsEntity != null) {
            this.mTrailsEntity.setEndTime(System.currentTimeMillis());
            if (this.mOnReportTrailsListener != null) {
                this.mOnReportTrailsListener.sendTrails(this.mTrailsEntity);
            }

            entity = this.mTrailsEntity;
            this.mTrailsEntity = null;
        }

        return entity;
    }

    /**
     * Picks the block to resume on. That is the only block when the mirror has one, the first
     * block right after initBlock created the first-load blocks, and otherwise the note's block
     * with the newest update time. If the note has no block rows, it inserts one with a random
     * key, adds it at the end of the mirror and returns it. loadFrist is cleared on every call
     * made with a note, so the first-load case applies only once.
     */
    public String getLastBlock() {
        String block = null;
        if (this.mNoteEntity != null) {
            BlockEntity blockEntity;

            if ((mBlockIndex != null && mBlockIndex.size() == 1) || (loadFrist && mBlockIndex != null && mBlockIndex.size() > 0 && loadFristblocks
                    > 0)) {
                block = mBlockIndex.get(0);
                loadFrist = false;
            } else {
                loadFrist = false;
                blockEntity = this.mBlockEntityDao.queryBuilder().where(BlockEntityDao.Properties.NoteKey.eq(this.mNoteEntity.getNoteKey())).orderDesc(BlockEntityDao.Properties.UpdateTime).limit(1).unique();
                if (blockEntity == null) {
                    blockEntity = new BlockEntity();
                    blockEntity.setNoteKey(this.mNoteEntity.getNoteKey());
                    blockEntity.setBlockKey(UUID.randomUUID().toString());
                    this.mBlockEntityDao.insert(blockEntity);
                    if (!TextUtils.isEmpty(blockEntity.getBlockKey())) {
                        this.mBlockIndex.add(blockEntity.getBlockKey());
                    }
                }
                block = blockEntity.getBlockKey();
            }

        }

        return block;
    }

    /**
     * The query is block = ? AND (type = 0 OR id in the highest type-1 ids per extInfo of that
     * block), sorted by end time. Two type-1 rows with the same extInfo therefore yield only the
     * one with the higher id. Rows of other types, such as the type-3 rows from putBgPhoto, are
     * never returned. When nothing matches, the result is an empty list.
     */
    public List<TrailsEntity> getTrails(String block) {
        List<TrailsEntity> result = new ArrayList<>();
        // All strokes of the block plus only the newest photo trail per extInfo
        List<TrailsEntity> trails = this.mTrailsEntityDao.queryBuilder().where(TrailsEntityDao.Properties.Block.eq(block)).whereOr(new WhereCondition.StringCondition(TrailsEntityDao.Properties.TrailID.columnName + " in " + "(select MAX(" + TrailsEntityDao.Properties.TrailID.columnName + ") from " + "TRAILS_ENTITY" + " where " + TrailsEntityDao.Properties.TrailType.columnName + "=" + 1 + " and " + TrailsEntityDao.Properties.Block.columnName + "=?" + " group by " + TrailsEntityDao.Properties.ExtInfo.columnName + ")", block), TrailsEntityDao.Properties.TrailType.eq(0)).orderAsc(TrailsEntityDao.Properties.EndTime).list();
        if (trails.size() > 0) {
            result.addAll(trails);
        }

        return result;
    }


    /**
     * Runs the same query as getTrails and deletes the row with the latest end time, which is the
     * last row getTrails would return. It returns that row's id, or -1 when the query finds
     * nothing.
     */
    public long delOneBlcokTrail(String block) {
        List<TrailsEntity> trails = this.mTrailsEntityDao.queryBuilder().where(TrailsEntityDao.Properties.Block.eq(block))
                .whereOr(new WhereCondition.StringCondition(TrailsEntityDao.Properties.TrailID.columnName +
                " in " + "(select MAX(" + TrailsEntityDao.Properties.TrailID.columnName + ") from " + "TRAILS_ENTITY" +
                " where " + TrailsEntityDao.Properties.TrailType.columnName + "=" + 1 + " and " +
                TrailsEntityDao.Properties.Block.columnName + "=?" + " group by " +
                TrailsEntityDao.Properties.ExtInfo.columnName + ")", block), TrailsEntityDao.Properties.TrailType
                .eq(0)).orderAsc(TrailsEntityDao.Properties.EndTime).list();

        if (trails.size() > 0) {
            TrailsEntity trailsEntity = trails.get(trails.size() - 1);
            mTrailsEntityDao.delete(trailsEntity);
            return trailsEntity.getTrailID();
        } else {
            return -1;
        }
    }

    /**
     * Returns the row with the highest id in the block, of any type.
     */
    public TrailsEntity getLastTrails(String block) {
        return this.mTrailsEntityDao.queryBuilder().where(TrailsEntityDao.Properties.Block.eq(block)).orderDesc(TrailsEntityDao.Properties.TrailID).limit(1).unique();
    }

    /**
     * Returns the row with the highest id across all blocks and notes.
     */
    public TrailsEntity getLastTrails() {
        return this.mTrailsEntityDao.queryBuilder().orderDesc(TrailsEntityDao.Properties.TrailID).limit(1).unique();
    }

    /**
     * Emptiness is judged by getTrails. A block holding only rows of other types counts as empty
     * and, with isDel, is deleted together with those rows.
     */
    public List<TrailsEntity> checkBlockIsEmpty(String block, boolean isDel) {
        List<TrailsEntity> list = this.getTrails(block);
        if (list.size() == 0 && isDel) {
            this.delBlock(block);
        }

        return list;
    }

    /**
     * Moves every trail of srcBlock with an end time at or before srcEndTime into dstBlock through
     * a raw update, then sets dstBlock's update time. srcBlock is then deleted if getTrails finds
     * nothing left in it. Returns what remains in srcBlock.
     */
    public List<TrailsEntity> mergeBlock(String dstBlock, String srcBlock, long srcEndTime) {
        Database db = this.mTrailsEntityDao.getDatabase();
        db.execSQL("update TRAILS_ENTITY set " + TrailsEntityDao.Properties.Block.columnName + " = ? where " + TrailsEntityDao.Properties.Block.columnName + " = ? and " + TrailsEntityDao.Properties.EndTime.columnName + " <= ?", new Object[]{dstBlock, srcBlock, srcEndTime});
        this.updateBlockLastTime(dstBlock);
        return this.checkBlockIsEmpty(srcBlock, true);
    }

    /**
     * Adds a new block after block and moves into it the trails that end after endTime. For
     * example, end times 10, 20 and 30 with endTime 20 leave 10 and 20 in place and move 30. Page
     * 0 leaves the new block without a page. The original block is deleted if nothing remains in
     * it, and its remaining trails are returned.
     */
    public List<TrailsEntity> divideBlock(String block, long endTime) {
        String dstBlock = this.appendBlock(block, 0l);
        if (!TextUtils.isEmpty(dstBlock)) {
            Database db = this.mTrailsEntityDao.getDatabase();
            db.execSQL("update TRAILS_ENTITY set " + TrailsEntityDao.Properties.Block.columnName + " = ? where " + TrailsEntityDao.Properties.Block.columnName + " = ? and " + TrailsEntityDao.Properties.EndTime.columnName + " > ?", new Object[]{dstBlock, block, endTime});
            this.updateBlockLastTime(block);
        }

        return this.checkBlockIsEmpty(block, true);
    }

    /**
     * Uses a random key and page 0.
     */
    public String insertBlock(String block) {
        return this.insertBlock(block, UUID.randomUUID().toString(), 0);
    }

    public String insertBlock(String block, int pageNumber) {
        return this.insertBlock(block, UUID.randomUUID().toString(), pageNumber);
    }

    /**
     * Puts a new block before block: the new row points to block, and the row that pointed to
     * block, if there is one, now points to the new row. Unlike appendBlock, the page is always
     * stored, including 0. In the mirror the new key takes block's index and pushes block back one
     * place; if block is not in the mirror, the mirror is unchanged. Returns null when block has
     * no row.
     */
    public String insertBlock(String block, String insertBlock, int pageNumber) {
        BlockEntity blockEntity = this.mBlockEntityDao.queryBuilder().where(BlockEntityDao.Properties.BlockKey.eq( block)).limit(1).unique();
        if (blockEntity != null) {
            BlockEntity newBlockEntity = new BlockEntity();
            newBlockEntity.setNoteKey(this.mNoteEntity.getNoteKey());
            newBlockEntity.setBlockKey( insertBlock);
            newBlockEntity.setPageNumber((long) pageNumber);
            newBlockEntity.setNextBlock(blockEntity.getBlockKey());
            BlockEntity frontBlockEntity = this.mBlockEntityDao.queryBuilder().where(BlockEntityDao.Properties.NextBlock.eq(blockEntity.getBlockKey())).limit(1).unique();
            if (frontBlockEntity != null) {
                frontBlockEntity.setNextBlock(newBlockEntity.getBlockKey());
                this.mBlockEntityDao.update(frontBlockEntity);
            }

            this.mBlockEntityDao.insert(newBlockEntity);
            int index = this.getBlockIndex(block);
            if (index >= 0) {
                this.mBlockIndex.add(index, newBlockEntity.getBlockKey());
            }

            return newBlockEntity.getBlockKey();
        } else {
            return null;
        }
    }

    /**
     * Uses a random key for the new block.
     */
    public String appendBlock(String block, Long page) {
        return this.appendBlock(block, UUID.randomUUID().toString(), page);
    }

    /**
     * Puts a new block after block, and the new block takes over block's old successor, so a -> c
     * becomes a -> n -> c. The page is stored only when it is positive. In the mirror the key goes
     * right after block; if block is not in the mirror, index -1 places it at the front. Returns
     * null when block has no row.
     */
    public String appendBlock(String block, String appendBlock, Long pageNumber) {
        BlockEntity blockEntity = this.mBlockEntityDao.queryBuilder().where(BlockEntityDao.Properties.BlockKey.eq( block)).limit(1).unique();
        if (blockEntity != null) {
            BlockEntity newBlockEntity = new BlockEntity();
            newBlockEntity.setNoteKey(this.mNoteEntity.getNoteKey());
            newBlockEntity.setBlockKey( appendBlock);
            if (pageNumber != null && pageNumber > 0L) {
                newBlockEntity.setPageNumber(pageNumber);
            }

            if (!TextUtils.isEmpty(blockEntity.getNextBlock())) {
                newBlockEntity.setNextBlock(blockEntity.getNextBlock());
            }

            blockEntity.setNextBlock(newBlockEntity.getBlockKey());
            this.mBlockEntityDao.insert(newBlockEntity);
            this.mBlockEntityDao.update(blockEntity);
            int index = this.getBlockIndex(block);
            this.mBlockIndex.add(index + 1, newBlockEntity.getBlockKey());
            return newBlockEntity.getBlockKey();
        } else {
            return null;
        }
    }

    /**
     * Unlinks a block: the raw update makes every row that pointed to it point to its successor
     * instead, so a -> b -> c becomes a -> c. Then its trails and its row are deleted, and it is
     * removed from the mirror. Unknown keys change nothing.
     */
    public void delBlock(String block) {
        BlockEntity blockEntity = this.mBlockEntityDao.queryBuilder().where(BlockEntityDao.Properties.BlockKey.eq(block)).limit(1).unique();
        if (blockEntity != null) {
            Database db = this.mBlockEntityDao.getDatabase();
            db.execSQL("update BLOCK_ENTITY set " + BlockEntityDao.Properties.NextBlock.columnName + "=? where " + BlockEntityDao.Properties.NextBlock.columnName + "=?", new Object[]{blockEntity.getNextBlock(), block});
            this.delBlockTrails(block);
            this.mBlockEntityDao.delete(blockEntity);
            // The raw update bypassed the session's entity cache, so the cache is cleared to make
            // later queries load rows with the new links.
            this.mDaoSession.clear();
            this.mBlockIndex.remove(block);
        }

    }

    /**
     * Deletes every trail of the block, whatever its type. An empty key does nothing.
     */
    public void delBlockTrails(String block) {
        if (!TextUtils.isEmpty(block)) {
            DeleteQuery<TrailsEntity> delete = mTrailsEntityDao.queryBuilder().where(TrailsEntityDao.Properties.Block.eq(block)).buildDelete();
            delete.executeDeleteWithoutDetachingEntities();
        }

    }

    /**
     * Deletes only the block's rows of the given type.
     */
    public void delBlockTrails(String block, int trailType) {
        if (!TextUtils.isEmpty(block)) {
            DeleteQuery<TrailsEntity> delete = mTrailsEntityDao.queryBuilder().where(TrailsEntityDao.Properties.Block.eq(block), TrailsEntityDao.Properties.TrailType.eq(trailType)).buildDelete();
            delete.executeDeleteWithoutDetachingEntities();
        }

    }

    public void updateBlockLastTime(String block) {
        this.updateBlockLastTime(block, System.currentTimeMillis());
    }

    /**
     * Written through raw SQL, so a BlockEntity already loaded in the session keeps its old update
     * time in memory.
     */
    public void updateBlockLastTime(String block, long time) {
        Database db = this.mBlockEntityDao.getDatabase();
        db.execSQL("update BLOCK_ENTITY set " + BlockEntityDao.Properties.UpdateTime.columnName + " = ? where " + BlockEntityDao.Properties.BlockKey.columnName + " = ?", new Object[]{time, block});
    }

    /**
     * Deletes the block's type-1 rows with extInfo k all at once. It returns a new type-21 record
     * of the removal with start and end set to now; that record is not stored here. Returns null
     * without a note.
     */
    public TrailsEntity delPhotoTrails(String block, String k) {
        if (this.mNoteEntity != null) {
            TrailsEntity trailsEntity = new TrailsEntity();
            trailsEntity.setUserId(this.mUserId);
            trailsEntity.setBlock(block);
            trailsEntity.setTrailType(21);
            trailsEntity.setStartTime(System.currentTimeMillis());
            trailsEntity.setEndTime(trailsEntity.getStartTime());
            trailsEntity.setExtInfo(k);

            DeleteQuery<TrailsEntity> delete = mTrailsEntityDao.queryBuilder().where(TrailsEntityDao.Properties.Block.eq(block), TrailsEntityDao.Properties.TrailType.eq(1), TrailsEntityDao.Properties.ExtInfo.eq(k)).buildDelete();
            delete.executeDeleteWithoutDetachingEntities();

            return trailsEntity;
        } else {
            return null;
        }
    }

    /**
     * Builds a one-element trail holding the photo's box and rotation and saves it through
     * putTrails, so it is written now or queued when async saving is on. Returns null without a
     * note.
     */
    public TrailsEntity putPhoto(int type, String block, float x, float y, float w, float h, int r, String k) {
        if (this.mNoteEntity != null) {
            TrailsEntity trailsEntity = new TrailsEntity();
            trailsEntity.setUserId(this.mUserId);
            trailsEntity.setBlock(block);
            trailsEntity.setTrailType(type);
            trailsEntity.setStartTime(System.currentTimeMillis());
            trailsEntity.setEndTime(trailsEntity.getStartTime());
            trailsEntity.setExtInfo(k);
            PhotoEntity photoEntity = new PhotoEntity();
            photoEntity.setWidth(w);
            photoEntity.setHeight(h);
            photoEntity.setX(x);
            photoEntity.setY(y);
            photoEntity.setRotate(r);

            trailsEntity.setTrails(Arrays.asList(photoEntity));
            this.putTrails(trailsEntity);
            return trailsEntity;
        } else {
            return null;
        }
    }

    public TrailsEntity putPhoto(String block, float x, float y, float width, float height, int rotate, String k) {
        // Type 1 is the type that getTrails reduces to the newest row per extInfo, and that
        // delPhotoTrails deletes.
        return this.putPhoto(1, block, x, y, width, height, rotate, k);
    }

    public TrailsEntity putBgPhoto(String block, String k) {
        // Type 3 with an empty box; getTrails does not return these rows.
        return this.putPhoto(3, block, 0.0F, 0.0F, 0.0F, 0.0F, 0, k);
    }

    /**
     * No block and no times are set on this row, so the block-time update in putTrailsHandler
     * matches no row.
     */
    public TrailsEntity putBgColor(int color) {
        TrailsEntity trailsEntity = new TrailsEntity();
        trailsEntity.setUserId(this.mUserId);
        trailsEntity.setColor(color);
        trailsEntity.setTrailType(3);
        this.putTrails(trailsEntity);
        return trailsEntity;
    }

    /**
     * Builds a record of the command with start and end set to now, and carries out the effect of
     * the codes it knows. Code 2 sets the block's update time, 10 deletes all its trails, 11
     * deletes only type-1 rows and 13 deletes only type-0 rows; other codes have no effect here.
     * The record is returned, not stored. Returns null without a note.
     */
    public TrailsEntity exeCommand(String block, int command) {
        if (this.mNoteEntity != null) {
            TrailsEntity trailsEntity = new TrailsEntity();
            trailsEntity.setUserId(this.mUserId);
            trailsEntity.setBlock(block);
            trailsEntity.setTrailType(command);
            trailsEntity.setColor(0);
            trailsEntity.setStartTime(System.currentTimeMillis());
            trailsEntity.setEndTime(trailsEntity.getStartTime());
            switch (command) {
                case 2:
                    this.updateBlockLastTime(block);
                    break;
                case 10:
                    this.delBlockTrails(block);
                    break;
                case 11:
                    this.delBlockTrails(block, 1);
                    break;
                case 13:
                    this.delBlockTrails(block, 0);
            }

            return trailsEntity;
        } else {
            return null;
        }
    }

    /**
     * With true, it starts a single-thread executor unless a live one exists, so queued saves run
     * one at a time in the order submitted. With false, it shuts the executor down, waits without
     * limit for the queued saves and drops it; after that, putTrails writes on the calling thread.
     */
    public void asyncSave(boolean async) {
        if (async) {
            if (this.mCacheThreadExecutor == null || this.mCacheThreadExecutor.isShutdown()) {
                this.mCacheThreadExecutor = Executors.newSingleThreadExecutor();
            }
        } else if (this.mCacheThreadExecutor != null) {
            // Trails still waiting are written before the executor goes.
            this.mCacheThreadExecutor.shutdown();
            try {
                this.mCacheThreadExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller. The executor is dropped even if
                // saves are still running.
                Thread.currentThread().interrupt();
            }
            this.mCacheThreadExecutor = null;
        }

    }

    /**
     * Null lists are ignored. While async saving is on, the list is held by reference until the
     * queued task inserts it.
     */
    public void putTrails(List<TrailsEntity> trailsList) {
        if (trailsList == null) return;

        if (mCacheThreadExecutor != null) {

            SaveTrailsRunnable runnable = new SaveTrailsRunnable(trailsList);
            mCacheThreadExecutor.execute(runnable);
        } else {
            this.putTrailsHandler(trailsList);
        }
    }

    /**
     * Null is ignored. Unlike the list form, this path also updates the note's and the block's
     * update times.
     */
    public void putTrails(TrailsEntity trailsEntity) {
        if(trailsEntity == null) return;

        if(mCacheThreadExecutor != null) {
            SaveTrailsRunnable runnable = new SaveTrailsRunnable(trailsEntity);
            mCacheThreadExecutor.execute(runnable);
        }else {
            this.putTrailsHandler(trailsEntity);
        }
    }


    /**
     * Inserts the whole list in one transaction. The note and block update times are not touched.
     * Both handlers lock this module, so an insert on the executor thread and one on the caller's
     * thread run one after the other.
     */
    public synchronized void putTrailsHandler(List<TrailsEntity> trailsList) {
        if (trailsList != null && trailsList.size() > 0) {
            mTrailsEntityDao.insertInTx(trailsList);
        }
    }

    /**
     * After the insert, the note's update time is stored in seconds and the block's in
     * milliseconds, both from the same clock reading; for example, 5000 ms gives 5 on the note and
     * 5000 on the block. This path needs a note, since it updates mNoteEntity.
     */
    private synchronized void putTrailsHandler(TrailsEntity trailsEntity) {
        if (trailsEntity != null) {
            this.mTrailsEntityDao.insert(trailsEntity);
            long time = System.currentTimeMillis();
            this.mNoteEntity.setUpdateTime((int) (time / 1000L));
            this.mNoteEntityDao.update(this.mNoteEntity);
            this.updateBlockLastTime(trailsEntity.getBlock(), time);
        }

    }

    public BlockEntity getblockByblockKey(String blockKey) {
        return mBlockEntityDao.queryBuilder().where(BlockEntityDao.Properties.BlockKey.eq(blockKey)).unique();
    }

    /**
     * Writes every field of the given entity. The mirror is not touched, so a changed nextBlock is
     * not reflected in it.
     */
    public void updateBlockPage(BlockEntity blockEntity) {
        mBlockEntityDao.update(blockEntity);
    }

    /**
     * Carries either a list or a single trail to the executor thread.
     */
    private class SaveTrailsRunnable implements Runnable {

        List<TrailsEntity> trailsList;
        TrailsEntity trailsEntity;

        SaveTrailsRunnable(List<TrailsEntity> trailsList) {
            this.trailsList = trailsList;
        }

        SaveTrailsRunnable(TrailsEntity trailsEntity) {
            this.trailsEntity = trailsEntity;
        }

        @Override
        public void run() {
            // The list is checked first, so each task goes to the handler matching the constructor
            // used, with that handler's rules for update times.
            if (trailsList != null) putTrailsHandler(trailsList);
            else putTrailsHandler(trailsEntity);

        }
    }
}
