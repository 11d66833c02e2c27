/*
 * Lets greenDAO keep a DeviceStateData in one text column as a JSON string, converting both ways
 * with Gson.
 */
package com.ixreno.qunchen.aquariumlamp.entity.converter

import com.ixreno.qunchen.aquariumlamp.util.ble.DeviceStateData
import com.google.gson.Gson

import org.greenrobot.greendao.converter.PropertyConverter

class DeviceStateDataCoverter : PropertyConverter<DeviceStateData, String> {

    override fun convertToEntityProperty(databaseValue: String?): DeviceStateData {
        return Gson().fromJson(databaseValue, DeviceStateData::class.java)
    }

    override fun convertToDatabaseValue(entityProperty: DeviceStateData?): String {

        // A null property is written as the text null.
        return Gson().toJson(entityProperty)
    }

}
