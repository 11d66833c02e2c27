/*
 * Keeps lamp devices in the local greenDAO table through a lazily built singleton, and looks them
 * up by MAC address. Saving replaces any row with the same key, and existence checks and fetches
 * both query by MAC. Removing a group's devices also sends that same list to the network config
 * loader.
 */
package com.ixreno.qunchen.aquariumlamp.dao;

import android.util.Log;

import com.ixreno.qunchen.aquariumlamp.dao.util.GreenDaoManager;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean;
import com.ixreno.qunchen.aquariumlamp.net.ConfigLoader;
import com.ixreno.qunchen.aquariumlamp.net.MyObserver;
import com.ixreno.qunchen.greendao.gen.DeviceBeanDao;

import java.util.List;

/**
 * 1. 灯
 */
public class DeviceDaoUtil extends DaoUtils {

    private DeviceBeanDao dao;

    private static DeviceDaoUtil _instance = null;

    public static DeviceDaoUtil getInstance() {
        if (_instance == null) {
            synchronized (DeviceDaoUtil.class) {
                if (_instance == null) {
                    _instance = new DeviceDaoUtil();
                }
            }
        }
        return _instance;
    }

    private DeviceDaoUtil() {
        dao = GreenDaoManager.getInstance().getNewSession().getDeviceBeanDao();
    }


    public void insertDevice(DeviceBean bean) {
        Log.e("insertDevice", bean.toString());
        dao.insertOrReplace(bean);
    }

    public boolean isExist(String mac) {
        // greenDAO's unique() returns null when nothing matches and throws if several rows share
        // this MAC.
        DeviceBean deviceBean = dao.queryBuilder().where(DeviceBeanDao.Properties.Mac.eq(mac)).unique();
        return deviceBean != null;
    }


    public DeviceBean getDevice(String mac) {
        DeviceBean bean = dao.queryBuilder().where(DeviceBeanDao.Properties.Mac.eq(mac)).unique();
        return bean;
    }

    public void delFromGroupId(Long groupId) {
        List<DeviceBean> list = dao.queryBuilder().where(DeviceBeanDao.Properties.GroupId.eq(groupId)).build().list();
        if (list != null && list.size() > 0) {
            //同步 到网络
            ConfigLoader.Companion.getINSTANCE().delAquarium(list).subscribe(new MyObserver());
            dao.deleteInTx(list);
        }
    }

}
