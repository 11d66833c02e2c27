/*
 * Stores an FFF1Data in one greenDAO text column by turning it into JSON with Gson and back.
 */
package com.ixreno.qunchen.aquariumlamp.entity.converter

import com.ixreno.qunchen.aquariumlamp.util.ble.FFF1Data
import com.google.gson.Gson

import org.greenrobot.greendao.converter.PropertyConverter

class FFF1DataCoverter : PropertyConverter<FFF1Data, String> {
    override fun convertToEntityProperty(databaseValue: String?): FFF1Data {
        // The stored text must be JSON whose fields Gson can map onto FFF1Data.
        return Gson().fromJson(databaseValue, FFF1Data::class.java)
    }

    override fun convertToDatabaseValue(entityProperty: FFF1Data?): String {
        return Gson().toJson(entityProperty)
    }

}
