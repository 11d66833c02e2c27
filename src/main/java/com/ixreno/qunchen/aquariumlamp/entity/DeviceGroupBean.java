package com.ixreno.qunchen.aquariumlamp.entity;

import android.util.Log;

import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig;
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent;
import com.ixreno.qunchen.aquariumlamp.util.Constants;
import com.ixreno.qunchen.aquariumlamp.util.TimeUtil;
import com.ixreno.qunchen.aquariumlamp.util.ble.DeviceStateData;
import com.ixreno.qunchen.aquariumlamp.util.ble.FFF1Data;
import com.ixreno.qunchen.greendao.gen.DaoSession;
import com.ixreno.qunchen.greendao.gen.DeviceBeanDao;
import com.ixreno.qunchen.greendao.gen.DeviceGroupBeanDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.OrderBy;
import org.greenrobot.greendao.annotation.ToMany;
import org.greenrobot.greendao.annotation.Transient;

@Entity
public class DeviceGroupBean implements Serializable {



    private static final long serialVersionUID = -4797404840803587197L;

    @Transient
    public transient boolean isConnect = false;

    @Id(autoincrement = true)
    private Long id;
    private Long aquariumsId;

    private String name; //设备组的名字

    private long openStartTime;

    @ToMany(referencedJoinProperty = "groupId")
    @OrderBy
    private List<DeviceBean> deviceList;

    @Transient
    private int deviceCount; //设备组 的 灯设备数量


    private String power;

    private String customColorModel = "2";


    @Transient
    private boolean temporarryMode = false;
    @Transient
    private DeviceStateData stateData=new DeviceStateData();

    @Transient
    private List<FramContent> tripList;

    @Transient
    private List<FramContent> openList;


    @Transient
    private Map<String, AllConfig> cacheList;

    //从哪过来的type 详见ModelType
    private String modeType = Constants.ModelType.INSTANCE.getNONE();

    //应用其他时间模式时，给哪个timeMode赋值
    @Transient
    private String openTripModeType=Constants.ModelType.INSTANCE.getNONE();

    private transient DaoSession daoSession;

    private transient DeviceGroupBeanDao myDao;

    @Generated(hash = 409163365)
    public DeviceGroupBean(Long id, Long aquariumsId, String name, long openStartTime,
            int deviceCount, String power, String customColorModel,
            boolean temporarryMode, DeviceStateData stateData, List<FramContent> tripList,
            List<FramContent> openList, FFF1Data tempDataCache, Map<String, AllConfig> cacheList, String modeType,
            String openTripModeType) {
        this.id = id;
        this.aquariumsId = aquariumsId;
        this.name = name;
        this.openStartTime = openStartTime;
        this.deviceCount = deviceCount;
        this.power = power;
        this.customColorModel = customColorModel;
        this.temporarryMode = temporarryMode;
        this.stateData = stateData;
        this.tripList = tripList;
        this.openList = openList;
        this.tempDataCache = tempDataCache;
        this.cacheList = cacheList;
        this.modeType = modeType;
        this.openTripModeType = openTripModeType;
    }

    @Generated(hash = 919359637)
    public DeviceGroupBean() {
    }

    public DeviceGroupBean(Long aquariumsId, int deviceCount) {
        this.aquariumsId = aquariumsId;
        this.deviceCount = deviceCount;
    }

    public boolean isLigthOpen() {
        if (stateData.getWorkMode()==0){
            return false;
        }
        if (getTripList().isEmpty()){
            return false;
        }

        String now = TimeUtil.cToHHMMSS(Calendar.getInstance());
        for (FramContent framContent :
                getTripList()) {
            if (framContent.getStartTime() != null && framContent.getEndTime() != null) {
                if (TimeUtil.compareDate(now, framContent.getStartTime()) > 0 &&
                        TimeUtil.compareDate(now, framContent.getEndTime()) < 0) {
                    return true;
                }
            }
        }
        return false;
    }


    public LightStateEnum getLightState() {
        if (isTemporarryMode()){
            if (stateData.getPowerOnOff() == 1){
                return LightStateEnum.TempOpen;
            }else {
                return LightStateEnum.TempClose;
            }
        }else {
            if (stateData.getPowerOnOff() == 1){
                return LightStateEnum.Open;
            }else {
                return LightStateEnum.Close;
            }
        }
    }

    public boolean isNotTrip(){
        return stateData.getWorkMode()==0;
    }

    /**
     * 第几周自动打开
     */
    public int getOpenWeekIndex() {
        Calendar openTime = Calendar.getInstance();
        openTime.setTime(new Date(openStartTime));
        openTime.set(Calendar.HOUR_OF_DAY, 0);
        openTime.set(Calendar.MINUTE, 0);
        openTime.set(Calendar.SECOND, 0);
        openTime.set(Calendar.MILLISECOND, 0);

        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        double allTime = now.getTimeInMillis() - openTime.getTimeInMillis();
        double m = Math.ceil(Math.ceil(allTime / (1000 * 3600 * 24)) / 7.0);


        return (int) m;
    }

    public DeviceStateData getStateData() {
        return stateData;
    }
    public void setStateData(DeviceStateData stateData) {
        this.stateData = stateData;
    }

    public void setTemporarryMode(boolean temporarryMode) {
        this.temporarryMode = temporarryMode;
    }

    public boolean isTemporarryMode() {
        return temporarryMode;
    }

    public String getCustomColorModel() {
        return customColorModel;
    }

    public void setCustomColorModel(String customColorModel) {
        this.customColorModel = customColorModel;
    }

    public List<FramContent> getOpenList() {
        if (openList == null) {
            return new ArrayList<>();
        }
        return openList;
    }

    public String getOpenTripModeType() {
        return openTripModeType;
    }

    public void setOpenTripModeType(String openTripModeType) {
        this.openTripModeType = openTripModeType;
    }

    public void setOpenList(List<FramContent> openList) {
        this.openList = openList;
    }

    public Map<String, AllConfig> getCacheList() {
        if (cacheList == null) {
            cacheList = new HashMap<String, AllConfig>();
        }
        return cacheList;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    @Deprecated
    public void setCacheList(Map<String, AllConfig> cacheList) {
        this.cacheList = cacheList;
    }

    public AllConfig getCache(String modeKey) {
        if (getCacheList().containsKey(modeKey)) {
            return getCacheList().get(modeKey);
        }
        return null;
    }

    public void putCache(String modeKey, AllConfig allConfig) {
        Log.e("加入缓存数据","key="+modeKey+"  data:"+allConfig);
        getCacheList().put(modeKey, allConfig);
    }

    public boolean hasCache(String modeKey) {
        return getCache(modeKey) != null;
    }

    public String getModeType() {
        return modeType;
    }

    public void setOpenStartTime(long openStartTime) {
        this.openStartTime = openStartTime;
    }

    public long getOpenStartTime() {
        return openStartTime;
    }

    public void setModeType(String modeType) {
        this.modeType = modeType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name==null?"":name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getAquariumsId() {
        return aquariumsId;
    }

    public void setAquariumsId(long aquariumsId) {
        this.aquariumsId = aquariumsId;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    public void setTripList(List<FramContent> framList) {
        this.tripList = framList;
    }

    public List<FramContent> getTripList() {
        if (tripList == null) {
            return new ArrayList<>();
        }
        return tripList;
    }

    public void setAquariumsId(Long aquariumsId) {
        this.aquariumsId = aquariumsId;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    @Generated(hash = 573283158)
    public List<DeviceBean> getDeviceList() {
        if (deviceList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DeviceBeanDao targetDao = daoSession.getDeviceBeanDao();
            List<DeviceBean> deviceListNew = targetDao
                    ._queryDeviceGroupBean_DeviceList(id);
            synchronized (this) {
                if (deviceList == null) {
                    deviceList = deviceListNew;
                }
            }
        }
        return deviceList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    @Generated(hash = 1407917894)
    public synchronized void resetDeviceList() {
        deviceList = null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated(hash = 128553479)
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated(hash = 1942392019)
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated(hash = 713229351)
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    @Transient
    private FFF1Data tempDataCache;

    /** called by internal mechanisms, do not call yourself. */
    @Generated(hash = 191326149)
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDeviceGroupBeanDao() : null;
    }

    @Override
    public String toString() {
        return "DeviceGroupBean{" +
                "isConnect=" + isConnect +
                ", id=" + id +
                ", aquariumsId=" + aquariumsId +
                ", name='" + name + '\'' +
                ", openStartTime=" + openStartTime +
                ", deviceList=" + deviceList +
                ", deviceCount=" + deviceCount +
                ", power='" + power + '\'' +
                ", customColorModel=" + customColorModel +
                ", stateData=" + stateData +
                ", tripList=" + tripList +
                ", openList=" + openList +
                ", cacheList=" + cacheList +
                ", modeType='" + modeType + '\'' +
                ", daoSession=" + daoSession +
                ", myDao=" + myDao +
                '}';
    }

    public boolean getTemporarryMode() {
        return this.temporarryMode;
    }

    public void setTempDataCache(FFF1Data data) {
        this.tempDataCache = data;
    }

    public FFF1Data getTempDataCache() {
        return tempDataCache;
    }
}
