/*
 * Maps lamp rows of the DEVICE_BEAN table to and from DeviceBean objects for greenDAO. Properties
 * gives each column its ordinal and name, and createTable and dropTable manage the schema. The two
 * bindValues variants write an entity into a statement, and readKey and the readEntity variants
 * rebuild it from a cursor. The autoincrement _id is the key and is written back into the entity
 * after an insert. A lazily built, cached query lists the lamps whose GROUP_ID equals a given
 * group id.
 */
package com.ixreno.qunchen.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixreno.qunchen.aquariumlamp.entity.DeviceBean;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Stands in for the greenDAO generator's DeviceBeanDao.
 * DAO for table "DEVICE_BEAN".
*/
public class DeviceBeanDao extends AbstractDao<DeviceBean, Long> {

    public static final String TABLENAME = "DEVICE_BEAN";

    /**
     * Properties of entity DeviceBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position: readEntity reads at offset plus this ordinal
         * and bindValues binds at ordinal plus one, so the two methods and these properties must
         * change together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupId = new Property(1, Long.class, "groupId", false, "GROUP_ID");
        public final static Property Mac = new Property(2, String.class, "mac", false, "MAC");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property DeviceType = new Property(4, String.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property VersionType = new Property(5, String.class, "versionType", false, "VERSION_TYPE");
    }

    /**
     * Built once, on the first call of _queryDeviceGroupBean_DeviceList, then shared; each thread
     * works on its own copy obtained through forCurrentThread.
     */
    private Query<DeviceBean> deviceGroupBean_DeviceListQuery;

    public DeviceBeanDao(DaoConfig config) {
        super(config);
    }
    
    public DeviceBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left alone, so repeated calls on the same
        // database do not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"GROUP_ID\" INTEGER," + // 1: groupId
                "\"MAC\" TEXT," + // 2: mac
                "\"NAME\" TEXT," + // 3: name
                "\"DEVICE_TYPE\" TEXT," + // 4: deviceType
                "\"VERSION_TYPE\" TEXT);"); // 5: versionType
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeviceBean entity) {
        // A reused statement keeps its earlier bindings, so they are cleared first; a null field
        // is then simply left unbound and written as SQL NULL. Bind indexes are one-based, so
        // column ordinal 0 binds at index 1.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(2, groupId);
        }
 
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(3, mac);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(5, deviceType);
        }
 
        String versionType = entity.getVersionType();
        if (versionType != null) {
            stmt.bindString(6, versionType);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeviceBean entity) {
        // Same binding as the DatabaseStatement variant, for a raw Android SQLiteStatement; both
        // variants must bind the same columns at the same indexes.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(2, groupId);
        }
 
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(3, mac);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(5, deviceType);
        }
 
        String versionType = entity.getVersionType();
        if (versionType != null) {
            stmt.bindString(6, versionType);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, so the key is read at
        // offset + 0, and a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DeviceBean readEntity(Cursor cursor, int offset) {
        // The argument order must match the DeviceBean constructor's parameter order; a NULL
        // column becomes a null field, never 0 or an empty string.
        DeviceBean entity = new DeviceBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // groupId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mac
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // deviceType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // versionType
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DeviceBean entity, int offset) {
        // Overwrites an existing object in place, so an instance already held by a cache keeps its
        // identity while taking the stored values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setMac(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDeviceType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setVersionType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DeviceBean entity, long rowId) {
        // The row id SQLite assigned on insert becomes the entity's id, so later updates and
        // deletes of this object find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DeviceBean entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DeviceBean entity) {
        // An entity with no id counts as not yet stored; greenDAO's save uses this to choose
        // between an insert and an update.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * Internal query to resolve the "deviceList" to-many relationship of DeviceGroupBean.
     */
    public List<DeviceBean> _queryDeviceGroupBean_DeviceList(Long groupId) {
        // The lock only guards the lazy build, so two threads cannot both create the query; the
        // per-call parameter is set outside the lock on a thread-local copy.
        synchronized (this) {
            if (deviceGroupBean_DeviceListQuery == null) {
                QueryBuilder<DeviceBean> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0, which setParameter fills with the real group
                // id on each call.
                queryBuilder.where(Properties.GroupId.eq(null));
                // Ordering by _id returns a group's lamps in the order they were inserted.
                queryBuilder.orderRaw("T.'_id' ASC");
                deviceGroupBean_DeviceListQuery = queryBuilder.build();
            }
        }
        Query<DeviceBean> query = deviceGroupBean_DeviceListQuery.forCurrentThread();
        query.setParameter(0, groupId);
        return query.list();
    }

}
