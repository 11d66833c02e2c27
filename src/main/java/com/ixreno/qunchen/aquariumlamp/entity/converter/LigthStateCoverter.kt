/*
 * Stores a LightStateEnum as text in greenDAO by its toString() and reads it back by matching that
 * text.
 */
package com.ixreno.qunchen.aquariumlamp.entity.converter

import com.ixreno.qunchen.aquariumlamp.entity.LightStateEnum

import org.greenrobot.greendao.converter.PropertyConverter

class LigthStateCoverter : PropertyConverter<LightStateEnum, String> {


    override fun convertToEntityProperty(databaseValue: String?): LightStateEnum {

        LightStateEnum.values().forEach {
            if (it.toString() == databaseValue)
                return it
        }
        // Null or unmatched text falls back to Close.
        return LightStateEnum.Close
    }

    override fun convertToDatabaseValue(entityProperty: LightStateEnum?): String {
        // A null value becomes the text null.
        return entityProperty.toString()
    }

}
