/*
 * Stores aquariums in the local greenDAO database through one shared instance whose DAO comes from
 * a session opened by GreenDaoManager at construction. Inserting writes the generated row id back
 * into the bean, lookups go by id, and the full list comes back sorted by the Index property.
 */
package com.ixreno.qunchen.aquariumlamp.dao;

import com.ixreno.qunchen.aquariumlamp.dao.util.GreenDaoManager;
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;
import com.ixreno.qunchen.greendao.gen.AquariumBeanDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 1. 鱼缸
 */
public class AquariumDaoUtil extends DaoUtils {

    private AquariumBeanDao dao;

    private static AquariumDaoUtil _instance = null;

    private AquariumDaoUtil() {
        dao = GreenDaoManager.getInstance().getNewSession().getAquariumBeanDao();
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building one.
     */
    public static AquariumDaoUtil getInstance() {
        if (_instance == null) {
            synchronized (AquariumDaoUtil.class) {
                if (_instance == null) {
                    _instance = new AquariumDaoUtil();
                }
            }
        }
        return _instance;
    }

    public void insert(AquariumBean bean) {
        long id = dao.insert(bean);
        bean.setId(id);
    }

    public void delete(AquariumBean bean) {
        dao.delete(bean);
    }

    public AquariumBean getAquarium(Long id) {
        AquariumBean unique = dao.queryBuilder().where(AquariumBeanDao.Properties.Id.eq(id)).build().unique();
        return unique;
    }

    public List<AquariumBean> getList() {
        // Ascending Index order; a null result becomes an empty list so callers can iterate
        // without a check.
        List<AquariumBean> list = dao.queryBuilder().orderAsc(AquariumBeanDao.Properties.Index).build().list();
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }

    public void updateList(List<AquariumBean> beans) {
        dao.updateInTx(beans);
    }
}
