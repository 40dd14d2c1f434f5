/*
 * Built by DaoMaster.newSession. It copies each DAO's config, gives each copy the requested
 * identity scope, creates the three DAOs on those copies, and registers them by entity class. The
 * generic AbstractDaoSession operations then route each entity to its own DAO. Because the configs
 * are clones, the identity caches belong to this session alone, and clear empties only those
 * caches.
 */
package cn.renrador.model.db;

import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.NoteEntity;
import cn.renrador.model.entity.note.TrailsEntity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds the DAOs of one database, each with its own identity scope.
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig noteEntityDaoConfig;
    private final DaoConfig blockEntityDaoConfig;
    private final DaoConfig trailsEntityDaoConfig;

    private final NoteEntityDao noteEntityDao;
    private final BlockEntityDao blockEntityDao;
    private final TrailsEntityDao trailsEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from other sessions of the same
        // master; if DaoMaster had not registered the class, get returns null and this line throws
        // NullPointerException.
        noteEntityDaoConfig = daoConfigMap.get(NoteEntityDao.class).clone();
        noteEntityDaoConfig.initIdentityScope(type);

        blockEntityDaoConfig = daoConfigMap.get(BlockEntityDao.class).clone();
        blockEntityDaoConfig.initIdentityScope(type);

        trailsEntityDaoConfig = daoConfigMap.get(TrailsEntityDao.class).clone();
        trailsEntityDaoConfig.initIdentityScope(type);

        // The DAOs are built only after their configs have a scope, since each DAO takes its
        // config at construction.
        noteEntityDao = new NoteEntityDao(noteEntityDaoConfig, this);
        blockEntityDao = new BlockEntityDao(blockEntityDaoConfig, this);
        trailsEntityDao = new TrailsEntityDao(trailsEntityDaoConfig, this);

        // Registration by entity class is what lets the inherited generic methods find the DAO for
        // an object.
        registerDao(NoteEntity.class, noteEntityDao);
        registerDao(BlockEntity.class, blockEntityDao);
        registerDao(TrailsEntity.class, trailsEntityDao);
    }

    /**
     * Forgets every cached entity, so later queries read the rows again.
     */
    public void clear() {
        // Nothing in the database changes; objects already held by callers keep their state but
        // are no longer returned from the cache.
        noteEntityDaoConfig.clearIdentityScope();
        blockEntityDaoConfig.clearIdentityScope();
        trailsEntityDaoConfig.clearIdentityScope();
    }

    public NoteEntityDao getNoteEntityDao() {
        return noteEntityDao;
    }

    public BlockEntityDao getBlockEntityDao() {
        return blockEntityDao;
    }

    public TrailsEntityDao getTrailsEntityDao() {
        return trailsEntityDao;
    }

}
