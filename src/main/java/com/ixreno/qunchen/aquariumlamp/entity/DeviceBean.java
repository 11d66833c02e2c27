package com.ixreno.qunchen.aquariumlamp.entity;

import android.text.TextUtils;

import com.ixreno.qunchen.aquariumlamp.util.config.ConfigManager;
import com.ixreno.qunchen.aquariumlamp.util.config.LampType;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

import java.io.Serializable;

@Entity
public class DeviceBean implements Serializable {
    private static final long serialVersionUID = 4934364810068152664L;
    @Id(autoincrement = true)
    private Long id;
    private Long groupId;

    private String mac; //设备的唯一的标识

    private String name; //设备的名字

    private String deviceType;

    @Transient
    public transient int rsi;

    private String versionType="4.0"; //4.0指令,还是3.0指令

    //实时变化的状态
    @Transient
    public transient boolean isConnect=false;

    @Transient
    public transient boolean isCheck=false;


    @Transient
    public transient String showName = "";

    @Transient
    public transient int filterState = 0;

    @Transient
    private transient LampType lampType;

    @Generated(hash = 1496988108)
    public DeviceBean() {
    }

    @Generated(hash = 290351693)
    public DeviceBean(Long id, Long groupId, String mac, String name, String deviceType,
                        String versionType) {
        this.id = id;
        this.groupId = groupId;
        this.mac = mac;
        this.name = name;
        this.deviceType = deviceType;
        this.versionType = versionType;
    }

    public DeviceBean(String mac, String name) {
        this.name = name;
        this.mac = mac;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setVersionType(String versionType) {
        this.versionType = versionType;
    }

    public String getVersionType() {
        return versionType;
    }

    public String getMac() {
        return this.mac;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowName(){
        if (TextUtils.isEmpty(showName)){
            showName = name;
            if (showName.startsWith("N")){
                showName = showName.replaceFirst("N","");
            }
            showName = showName.substring(0,showName.length()-1);
        }
        return showName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        return "DeviceBean{" +
                "id=" + id +
                ", groupId=" + groupId +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", isConnect=" + isConnect +
                ", isCheck=" + isCheck +
                '}';
    }

    public LampType getLampType() {
        if (lampType == null){
            lampType = ConfigManager.Companion.getInstance().getLampTypeFromBleName(name);
        }
        return lampType;

    }

}
