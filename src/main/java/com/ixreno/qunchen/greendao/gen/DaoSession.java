/*
 * Builds one greenDAO session over the tank, lamp-group and lamp tables. For each table, the
 * constructor clones the shared config, gives the clone an identity scope of the requested type,
 * wraps it in that table's DAO and registers the DAO under its entity class. Objects loaded
 * through one session are therefore cached only in that session.
 */
package com.ixreno.qunchen.greendao.gen;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean;

/**
 * Stands in for the greenDAO generator's DaoSession.
 * Each session holds its own identity scope over the three DAOs.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig aquariumBeanDaoConfig;
    private final DaoConfig deviceBeanDaoConfig;
    private final DaoConfig deviceGroupBeanDaoConfig;

    private final AquariumBeanDao aquariumBeanDao;
    private final DeviceBeanDao deviceBeanDao;
    private final DeviceGroupBeanDao deviceGroupBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope keeps the cache per session, so a new session rereads
        // rows from the database instead of returning another session's objects. If the map has no
        // entry for this DAO class, get returns null and the clone call throws.
        aquariumBeanDaoConfig = daoConfigMap.get(AquariumBeanDao.class).clone();
        aquariumBeanDaoConfig.initIdentityScope(type);

        deviceBeanDaoConfig = daoConfigMap.get(DeviceBeanDao.class).clone();
        deviceBeanDaoConfig.initIdentityScope(type);

        deviceGroupBeanDaoConfig = daoConfigMap.get(DeviceGroupBeanDao.class).clone();
        deviceGroupBeanDaoConfig.initIdentityScope(type);

        aquariumBeanDao = new AquariumBeanDao(aquariumBeanDaoConfig, this);
        deviceBeanDao = new DeviceBeanDao(deviceBeanDaoConfig, this);
        deviceGroupBeanDao = new DeviceGroupBeanDao(deviceGroupBeanDaoConfig, this);

        // Registering maps each bean class to its DAO, so the session's entity-class based methods
        // such as insert or load can find the right DAO.
        registerDao(AquariumBean.class, aquariumBeanDao);
        registerDao(DeviceBean.class, deviceBeanDao);
        registerDao(DeviceGroupBean.class, deviceGroupBeanDao);
    }

    public AquariumBeanDao getAquariumBeanDao() {
        return aquariumBeanDao;
    }

    public DeviceBeanDao getDeviceBeanDao() {
        return deviceBeanDao;
    }

    public DeviceGroupBeanDao getDeviceGroupBeanDao() {
        return deviceGroupBeanDao;
    }

}
