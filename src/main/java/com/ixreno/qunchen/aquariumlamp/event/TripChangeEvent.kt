/*
 * Reports a change to a custom-mode trip time, where isStart selects the start or end time; the
 * NONE initializer on modelType is always replaced by the constructor argument.
 */
package com.ixreno.qunchen.aquariumlamp.event

import com.ixreno.qunchen.aquariumlamp.util.Constants

/**
 * 自定义模式的Trip数据改变事件
 */
class TripChangeEvent{
    var modelType = Constants.ModelType.NONE
    var isStart:Boolean  // true - startTime ， false - endTime
    constructor(isStart:Boolean, modelType:String){
        this.isStart = isStart
        this.modelType = modelType
    }
}
