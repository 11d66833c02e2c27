/*
 * Lets greenDAO keep a list of FramContent in one text column as a JSON array written and read
 * with Gson.
 */
package com.ixreno.qunchen.aquariumlamp.entity.converter

import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.greenrobot.greendao.converter.PropertyConverter

class FromContentListCoverter : PropertyConverter<List<FramContent>, String> {

    override fun convertToEntityProperty(databaseValue: String?): List<FramContent> {
        // TypeToken carries the element type past erasure, so the items are built as FramContent.
        return Gson().fromJson(databaseValue, object : TypeToken<List<FramContent>>() {}.type)
    }

    override fun convertToDatabaseValue(entityProperty: List<FramContent>?): String {
        return Gson().toJson(entityProperty)
    }

}
