/*
 * Lets greenDAO store a map from string keys to AllConfig in one text column as JSON written and
 * read by Gson.
 */
package com.ixreno.qunchen.aquariumlamp.entity.converter

import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.greenrobot.greendao.converter.PropertyConverter

class CustomCacheDataCoverter : PropertyConverter<Map<String, AllConfig>, String> {
    override fun convertToEntityProperty(databaseValue: String?): Map<String, AllConfig> {
        // The anonymous TypeToken keeps the generic map type that erasure would lose.
        return Gson().fromJson(databaseValue, object : TypeToken<HashMap<String, AllConfig>>(){}.type)

    }

    override fun convertToDatabaseValue(entityProperty: Map<String, AllConfig>?): String {
        return Gson().toJson(entityProperty)
    }

}
