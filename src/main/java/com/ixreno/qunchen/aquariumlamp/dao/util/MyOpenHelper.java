/*
 * Opens the app's greenDAO database. On a schema version change it runs the superclass upgrade and
 * then MigrationHelper over the group, device and aquarium tables.
 */
package com.ixreno.qunchen.aquariumlamp.dao.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixreno.qunchen.greendao.gen.AquariumBeanDao;
import com.ixreno.qunchen.greendao.gen.DaoMaster;
import com.ixreno.qunchen.greendao.gen.DeviceBeanDao;
import com.ixreno.qunchen.greendao.gen.DeviceGroupBeanDao;

import org.greenrobot.greendao.database.Database;

public class MyOpenHelper extends DaoMaster.OpenHelper {
    public MyOpenHelper(Context context, String name) {
        super(context, name);
    }

    public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        // The listener lets MigrationHelper drop and recreate every table DaoMaster knows, using
        // whichever if-exists and if-not-exists flags it passes; the three DAO classes name the
        // entities it migrates.
        MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
            @Override
            public void onCreateAllTables(Database db, boolean ifNotExists) {
                DaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void onDropAllTables(Database db, boolean ifExists) {
                DaoMaster.dropAllTables(db, ifExists);
            }
        }, DeviceGroupBeanDao.class,DeviceBeanDao.class,AquariumBeanDao.class);
    }
}
