/*
 * Four light states, normal or temporary and on or off, chosen by DeviceGroupBean.getLightState.
 */
package com.ixreno.qunchen.aquariumlamp.entity;

public enum LightStateEnum {
    Close,Open,TempClose,TempOpen
}
