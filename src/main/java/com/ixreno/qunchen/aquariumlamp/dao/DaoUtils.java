/*
 * Base for the DAO singletons, giving each an optional listener and a Handler that turns posted
 * Messages into success or failure callbacks.
 */
package com.ixreno.qunchen.aquariumlamp.dao;

import android.os.Handler;
import android.os.Message;

public abstract class DaoUtils {
    DaoUtils() {
    }

    public interface GreenDaoListener {
        void onGreenDSuccessCallBack(int what, Object obj);

        void onGreenDFailureCallBack(int what, Object obj);
    }

    private GreenDaoListener listener;

    public void setListener(GreenDaoListener listener) {
        this.listener = listener;
    }

    int what = 0;
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 200 counts as success and any other code goes to the failure callback;
            // both pass the field what, not msg.what, together with msg.obj.
            if (msg.what != 200) {
                if (listener != null) {
                    listener.onGreenDFailureCallBack(what, msg.obj);
                }
            } else {
                if (listener != null) {
                    listener.onGreenDSuccessCallBack(what, msg.obj);
                }
            }
        }
    };


    Message getMsg() {
        return new Message();
    }

}
