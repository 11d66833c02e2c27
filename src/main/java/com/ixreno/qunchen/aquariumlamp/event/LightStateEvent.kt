/*
 * Wraps a single LightStateEnum value as an event; the state can still be reassigned after
 * construction.
 */
package com.ixreno.qunchen.aquariumlamp.event

import com.ixreno.qunchen.aquariumlamp.entity.LightStateEnum

/**
 * 灯的状态事件
 */
class LightStateEvent{
    var state: LightStateEnum
    constructor(state:LightStateEnum){
        this.state = state
    }
}
