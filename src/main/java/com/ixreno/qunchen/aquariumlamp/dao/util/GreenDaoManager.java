package com.ixreno.qunchen.aquariumlamp.dao.util;

import com.ixreno.qunchen.aquariumlamp.MyApplication;
import com.ixreno.qunchen.greendao.gen.DaoMaster;
import com.ixreno.qunchen.greendao.gen.DaoSession;

/**
 * Opens the database on first use, through MyOpenHelper so that a schema change keeps the rows.
 * Each getNewSession() call gives a session with its own identity scope.
 */
public class GreenDaoManager {
    private static final String DB_NAME = "aquarium_lamp.db";

    private static GreenDaoManager mInstance;

    private final DaoMaster mDaoMaster;

    private GreenDaoManager() {
        MyOpenHelper helper = new MyOpenHelper(MyApplication.mInstance, DB_NAME);
        mDaoMaster = new DaoMaster(helper.getWritableDb());
    }

    public static synchronized GreenDaoManager getInstance() {
        if (mInstance == null) {
            mInstance = new GreenDaoManager();
        }
        return mInstance;
    }

    public DaoSession getNewSession() {
        return mDaoMaster.newSession();
    }
}
