package com.ixreno.qunchen.aquariumlamp.entity;

import com.ixreno.qunchen.greendao.gen.AquariumBeanDao;
import com.ixreno.qunchen.greendao.gen.DaoSession;
import com.ixreno.qunchen.greendao.gen.DeviceGroupBeanDao;

import java.util.List;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.ToMany;
import org.greenrobot.greendao.annotation.Transient;

/**
 * 鱼缸: a tank with its size, the power it needs and its place in the list; its lamp groups hang
 * off it through DeviceGroupBean.aquariumsId.
 */
@Entity
public class AquariumBean {

    public enum State {
        normal, edit
    }

    @Id(autoincrement = true)
    private Long id;

    private String name;

    private int length;

    private int width;

    private int height;

    private double power;

    private int index;

    @ToMany(referencedJoinProperty = "aquariumsId")
    private List<DeviceGroupBean> deviceGroupList;

    /**
     * Only for the list screen: whether the tile is in edit mode.
     */
    @Transient
    private transient State state = State.normal;

    /**
     * The trailing "add" tile of the list, never stored.
     */
    @Transient
    public transient boolean isAdd = false;

    private transient DaoSession daoSession;

    private transient AquariumBeanDao myDao;

    public AquariumBean(Long id, String name, int length, int width, int height, double power,
            int index) {
        this.id = id;
        this.name = name;
        this.length = length;
        this.width = width;
        this.height = height;
        this.power = power;
        this.index = index;
    }

    public AquariumBean() {
    }

    public AquariumBean(boolean isAdd) {
        this.isAdd = isAdd;
    }

    /**
     * Power for a custom size: half a watt per litre, rounded (60×40×40 cm = 96 L gives 48 W).
     */
    public void calculatePower() {
        double litre = length * width * height / 1000.0;
        power = Math.round(litre * 0.5);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public double getPower() {
        return this.power;
    }

    public void setPower(double power) {
        this.power = power;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<DeviceGroupBean> getDeviceGroupList() {
        if (deviceGroupList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DeviceGroupBeanDao targetDao = daoSession.getDeviceGroupBeanDao();
            List<DeviceGroupBean> deviceGroupListNew = targetDao
                    ._queryAquariumBean_DeviceGroupList(id);
            synchronized (this) {
                if (deviceGroupList == null) {
                    deviceGroupList = deviceGroupListNew;
                }
            }
        }
        return deviceGroupList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDeviceGroupList() {
        deviceGroupList = null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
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
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getAquariumBeanDao() : null;
    }

}
