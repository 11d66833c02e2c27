/*
 * Holds shared constants: string codes for lamp modes and colour choices, the currently selected
 * lamp type, and two page links. ColorModel.getString turns a colour code into a display label. It
 * picks the wording by the view type of the lamp held in lampType, so that field should be set
 * before labels are built.
 */
package com.ixreno.qunchen.aquariumlamp.util

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.util.config.LampType
import com.ixreno.qunchen.aquariumlamp.util.config.ViewTypeEnum

class Constants {

    /**
     * Mode codes are strings, so comparisons must use string equality, not numbers.
     */
    object ModelType {
        val NONE = "0"
        val GREEN = "1"
        val RED = "2"
        val HYBRID = "3"
        val CUSTOM = "4"
        val SPICE = "5"
        val OPEN = "6"
        val BLOOM = "7"
    }

    object ColorModel {
        val GREEN = "1"
        val RED = "3"
        val WARM = "4"
        val WHILE = "2"
        /**
         * 自定义颜色
         */
        val CUSTON_1 = "-1"
        val CUSTON_2 = "-2"
        /**
         * 自定义颜色数据
         */
        val CUSTON_SAVE_1 = "-11"
        val CUSTON_SAVE_2 = "-12"

        /**
         * Resolved once through ResUtil, on first use of ColorModel. After setGreenColorName
         * replaces it, the new value is used for GREEN and for every unmatched code.
         */
        private var greenColorName =  ResUtil.getString(R.string.green) + ResUtil.getString(R.string.spectrum)

        fun setGreenColorName(name: String) {
            greenColorName = name
        }

        fun getString(type: String): String {
            var colorName = greenColorName
            // A null lampType matches neither branch and falls through to the spectrum labels
            // below.
            if (ViewTypeEnum.S2 == lampType?.viewType) {
                // For S2 lamps every code, even GREEN, gets the red button label.
                colorName = ResUtil.getString(R.string.s4_btn_red)
            } else if (ViewTypeEnum.S4 == lampType?.viewType) {
                // On S4 lamps, GREEN, CUSTON_2 and the save codes keep the default greenColorName.
                if (type == RED)
                    colorName = ResUtil.getString(R.string.s4_btn_red)
                else if (type == WARM)
                    colorName = ResUtil.getString(R.string.s4_btn_warm)
                else if (type == WHILE)
                    colorName = ResUtil.getString(R.string.s4_btn_while)
                else if (type == CUSTON_1)
                    colorName = ResUtil.getString(R.string.custom)
            } else {
                // Other lamps append the spectrum word to the colour name, e.g. RED gives the red
                // string followed by the spectrum string.
                if (type == RED)
                    colorName = ResUtil.getString(R.string.red) + ResUtil.getString(R.string.spectrum)
                else if (type == WARM)
                    colorName = ResUtil.getString(R.string.warm) + ResUtil.getString(R.string.spectrum)
                else if (type == WHILE)
                    colorName = ResUtil.getString(R.string.white) + ResUtil.getString(R.string.spectrum)
                else if (type == CUSTON_1)
                    colorName = ResUtil.getString(R.string.custom)
                else if (type == GREEN)
                    colorName = greenColorName
            }
            return colorName
        }


    }

    companion object {

        /**
         * Shared, mutable current lamp; ColorModel.getString reads it on every call.
         */
        var lampType: LampType? = null
        val URL_SERVICE_AGREEMENT = "http://www.lamp-maker.example/FWXY.html"
        val URL_PRIVACY_POLICY = "http://www.lamp-maker.example/YSZC.html"

    }
}
