/*
 * Persists device groups, each tied to an aquarium, together with the lamp state each group
 * carries: cached custom configs, trip lists, open mode, color model, state and temperature data.
 * Nearly every update follows one pattern: fetch the group through getDevice, change fields on the
 * bean, then write the whole bean back with insertOrReplace. Deleting a group first removes its
 * devices through DeviceDaoUtil, then the group row.
 */
package com.ixreno.qunchen.aquariumlamp.dao;

import com.ixreno.qunchen.aquariumlamp.dao.util.GreenDaoManager;
import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean;
import com.ixreno.qunchen.aquariumlamp.entity.LightStateEnum;
import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig;
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent;
import com.ixreno.qunchen.aquariumlamp.util.Constants;
import com.ixreno.qunchen.aquariumlamp.util.CopyUtil;
import com.ixreno.qunchen.aquariumlamp.util.ble.DeviceStateData;
import com.ixreno.qunchen.aquariumlamp.util.ble.FFF1Data;
import com.ixreno.qunchen.greendao.gen.DeviceGroupBeanDao;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.WhereCondition;

public class DeviceGroupDaoUtil extends DaoUtils {

    private DeviceGroupBeanDao dao;

    private static DeviceGroupDaoUtil _instance = null;

    private DeviceGroupDaoUtil() {
        dao = GreenDaoManager.getInstance().getNewSession().getDeviceGroupBeanDao();
    }

    public static DeviceGroupDaoUtil getInstance() {
        if (_instance == null) {
            synchronized (DeviceGroupDaoUtil.class) {
                if (_instance == null) {
                    _instance = new DeviceGroupDaoUtil();
                }
            }
        }
        return _instance;
    }

    public void insert(DeviceGroupBean bean) {
        // insertOrReplace returns the row id, which is stored back so a new bean learns the id it
        // was given.
        long id = dao.insertOrReplace(bean);
        bean.setId(id);
    }

    public void updateCustomSeekbar(Long groupId, String model, AllConfig envBean) {
        DeviceGroupBean device = getDevice(groupId);
        if (device != null) {
            // The cached value is the result of CopyUtil.copy, stored under the model key, after
            // which the whole group row is rewritten.
            AllConfig copyModel = (AllConfig) CopyUtil.copy(envBean);
            device.putCache(model, copyModel);
            dao.insertOrReplace(device);
        }
    }


    public void updateTrip(Long groupId, String modeType, List<FramContent> tripList) {
        DeviceGroupBean device = getDevice(groupId);
        if (device != null) {
            device.setModeType(modeType);
            device.setTripList(tripList);
            dao.insertOrReplaceInTx(device);
        }
    }

    /**
     * Switches the group to the OPEN mode type and records both lists, the trip type and the start
     * time in one write; setter order does not matter, since nothing is saved until the end.
     */
    public void updateOpenTrip(Long id, List<FramContent> tripList, List<FramContent> openTripList, String tripType, Long openStartTime) {
        DeviceGroupBean device = getDevice(id);
        if (device != null) {
            device.setModeType(Constants.ModelType.INSTANCE.getOPEN());
            device.setTripList(tripList);
            device.setOpenStartTime(openStartTime);
            device.setOpenList(openTripList);
            device.setOpenTripModeType(tripType);
            dao.insertOrReplaceInTx(device);
        }
    }

    public void updateBean(DeviceGroupBean device) {
        dao.insertOrReplaceInTx(device);
    }

    @Deprecated
    public void updateLigthState(Long groupId, LightStateEnum state) {

        DeviceGroupBean device = getDevice(groupId);
        if (device != null) {
            dao.insertOrReplaceInTx(device);
        }
    }

    public void updateCustomColorModel(Long groupId, String finalModel) {

        DeviceGroupBean device = getDevice(groupId);
        if (device != null) {
            device.setCustomColorModel(finalModel);
            dao.insertOrReplaceInTx(device);
        }
    }

    public void updateState(Long groupId, DeviceStateData stateData) {
        DeviceGroupBean device = getDevice(groupId);
        if (device != null) {
            device.setStateData(stateData);
            dao.insertOrReplaceInTx(device);
        }
    }

    public void updateTempData(Long groupId, FFF1Data tempData) {
        DeviceGroupBean device = getDevice(groupId);
        if (device != null) {
            device.setTempDataCache(tempData);
            dao.insertOrReplaceInTx(device);
        }
    }

    public void updateTripOnCancel(Long groupId) {
        DeviceGroupBean device = getDevice(groupId);
        if (device != null) {
            // Reset on cancel: trips cleared, mode set to NONE, fresh state data, color model set
            // back to the WHILE constant and that model removed from the cache list, all saved in
            // one write.
            device.setTripList(new ArrayList<FramContent>());
            device.setModeType(Constants.ModelType.INSTANCE.getNONE());
            device.setStateData(new DeviceStateData());
            String finalModel = Constants.ColorModel.INSTANCE.getWHILE();
            device.setCustomColorModel(finalModel);
            device.getCacheList().remove(finalModel);
            dao.insertOrReplaceInTx(device);
        }
    }

    public void insert(List<DeviceGroupBean> beans) {
        dao.insertInTx(beans);
    }


    public void delete(DeviceGroupBean bean) {
        // Devices are removed by this group's id before the group row goes, so bean.getId() must
        // already be set.
        DeviceDaoUtil.getInstance().delFromGroupId(bean.getId());
        dao.delete(bean);
    }

    public void delete(long deviceId) {
    }

    public DeviceGroupBean getDevice(Long id) {
        DeviceGroupBean unique = dao.queryBuilder().where(DeviceGroupBeanDao.Properties.Id.eq(id)).build().unique();
        // A missing id yields a new, empty DeviceGroupBean instead of null, so the null checks in
        // the update methods do not skip unknown ids; that fresh bean is then passed to
        // insertOrReplace.
        if (unique == null) {
            return new DeviceGroupBean();
        }
        return unique;
    }

    public List<DeviceGroupBean> getList(long aquariumId) {
        // Groups are matched by aquarium id in database order; a null result becomes an empty
        // list.
        List<DeviceGroupBean> list = dao.queryBuilder().where(DeviceGroupBeanDao.Properties.AquariumsId.eq(aquariumId)).build().list();
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }

    @Deprecated
    public List<DeviceGroupBean> getList(List<DeviceGroupBean> beans) {
        StringBuffer buffer = new StringBuffer();

        WhereCondition.StringCondition condition = new WhereCondition.StringCondition(buffer.toString());
        return dao.queryBuilder().where(condition).build().list();
    }

}
