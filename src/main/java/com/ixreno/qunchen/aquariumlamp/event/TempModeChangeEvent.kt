/*
 * Pairs a group id with the new temp mode flag; both values are set once in the constructor and
 * cannot change.
 */
package com.ixreno.qunchen.aquariumlamp.event

class TempModeChangeEvent{
    val groupId: Long    // 要修改的群组id
    val tempMode: Boolean

    constructor(groupId:Long,tempMode:Boolean){
        this.groupId = groupId
        this.tempMode = tempMode
    }
}
