/*
 * Maps DeviceGroupBean objects to rows of the DEVICE_GROUP_BEAN SQLite table for greenDAO's
 * AbstractDao. Each Properties ordinal fixes one column position, and that position is shared by
 * createTable, by bindValues (as parameter index ordinal plus one) and by both readEntity methods
 * (as cursor offset plus ordinal). Five converter fields turn the structured fields into TEXT on
 * write and back into objects on read. After an insert the generated row id is written back into
 * the entity, and attachEntity gives each loaded entity the session so it can resolve its
 * relations. A lazily built, cached query loads the groups that belong to one aquariumsId.
 */
package com.ixreno.qunchen.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixreno.qunchen.aquariumlamp.entity.DeviceGroupBean;
import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig;
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent;
import com.ixreno.qunchen.aquariumlamp.entity.converter.CustomCacheDataCoverter;
import com.ixreno.qunchen.aquariumlamp.entity.converter.DeviceStateDataCoverter;
import com.ixreno.qunchen.aquariumlamp.entity.converter.FFF1DataCoverter;
import com.ixreno.qunchen.aquariumlamp.entity.converter.FromContentListCoverter;
import com.ixreno.qunchen.aquariumlamp.util.ble.DeviceStateData;
import com.ixreno.qunchen.aquariumlamp.util.ble.FFF1Data;

import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "DEVICE_GROUP_BEAN".
*/
public class DeviceGroupBeanDao extends AbstractDao<DeviceGroupBean, Long> {

    /**
     * The createTable and dropTable SQL repeats this name as a literal instead of using the
     * constant, so renaming the table means editing all three places.
     */
    public static final String TABLENAME = "DEVICE_GROUP_BEAN";

    /**
     * Properties of entity DeviceGroupBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks this as the primary key, stored in the "_id" column. Ordinal 0 means
         * cursor offset+0 and bind index 1, and every other property follows the same
         * ordinal-to-position rule.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AquariumsId = new Property(1, Long.class, "aquariumsId", false, "AQUARIUMS_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        /**
         * This column and the deviceCount and temporarryMode columns use primitive types, so they
         * are declared NOT NULL and bound with no null check.
         */
        public final static Property OpenStartTime = new Property(3, long.class, "openStartTime", false, "OPEN_START_TIME");
        public final static Property DeviceCount = new Property(4, int.class, "deviceCount", false, "DEVICE_COUNT");
        public final static Property Power = new Property(5, String.class, "power", false, "POWER");
        public final static Property CustomColorModel = new Property(6, String.class, "customColorModel", false, "CUSTOM_COLOR_MODEL");
        /**
         * The boolean is stored in an INTEGER column as 1 or 0.
         */
        public final static Property TemporarryMode = new Property(7, boolean.class, "temporarryMode", false, "TEMPORARRY_MODE");
        /**
         * Ordinals 8 through 12 hold TEXT produced by the converter fields below, not the raw Java
         * objects.
         */
        public final static Property StateData = new Property(8, String.class, "stateData", false, "STATE_DATA");
        public final static Property TripList = new Property(9, String.class, "tripList", false, "TRIP_LIST");
        public final static Property OpenList = new Property(10, String.class, "openList", false, "OPEN_LIST");
        public final static Property TempDataCache = new Property(11, String.class, "tempDataCache", false, "TEMP_DATA_CACHE");
        public final static Property CacheList = new Property(12, String.class, "cacheList", false, "CACHE_LIST");
        public final static Property ModeType = new Property(13, String.class, "modeType", false, "MODE_TYPE");
        public final static Property OpenTripModeType = new Property(14, String.class, "openTripModeType", false, "OPEN_TRIP_MODE_TYPE");
    }

    /**
     * Each converter serves one column in both directions. tripList and openList share a converter
     * class but each gets its own instance.
     */
    private final DeviceStateDataCoverter stateDataConverter = new DeviceStateDataCoverter();
    private final FromContentListCoverter tripListConverter = new FromContentListCoverter();
    private final FromContentListCoverter openListConverter = new FromContentListCoverter();
    private final FFF1DataCoverter tempDataCacheConverter = new FFF1DataCoverter();
    private final CustomCacheDataCoverter cacheListConverter = new CustomCacheDataCoverter();

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then passes null to
     * the entity.
     */
    private DaoSession daoSession;

    /**
     * Built on first use in _queryAquariumBean_DeviceGroupList and reused afterwards, with its
     * creation guarded by synchronized(this).
     */
    private Query<DeviceGroupBean> aquariumBean_DeviceGroupListQuery;

    public DeviceGroupBeanDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Use this constructor when entities must reach the session to resolve relations.
     */
    public DeviceGroupBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins "CREATE TABLE IF NOT EXISTS
        // "DEVICE_GROUP_BEAN" (", and with false creating an existing table fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals, because reads use positional
        // cursor offsets. AUTOINCREMENT lets SQLite assign _id when none is bound.
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE_GROUP_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"AQUARIUMS_ID\" INTEGER," + // 1: aquariumsId
                "\"NAME\" TEXT," + // 2: name
                "\"OPEN_START_TIME\" INTEGER NOT NULL ," + // 3: openStartTime
                "\"DEVICE_COUNT\" INTEGER NOT NULL ," + // 4: deviceCount
                "\"POWER\" TEXT," + // 5: power
                "\"CUSTOM_COLOR_MODEL\" TEXT," + // 6: customColorModel
                "\"TEMPORARRY_MODE\" INTEGER NOT NULL ," + // 7: temporarryMode
                "\"STATE_DATA\" TEXT," + // 8: stateData
                "\"TRIP_LIST\" TEXT," + // 9: tripList
                "\"OPEN_LIST\" TEXT," + // 10: openList
                "\"TEMP_DATA_CACHE\" TEXT," + // 11: tempDataCache
                "\"CACHE_LIST\" TEXT," + // 12: cacheList
                "\"MODE_TYPE\" TEXT," + // 13: modeType
                "\"OPEN_TRIP_MODE_TYPE\" TEXT);"); // 14: openTripModeType
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true this gives DROP TABLE IF EXISTS "DEVICE_GROUP_BEAN", which does not
        // fail when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE_GROUP_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeviceGroupBean entity) {
        // The statement may be reused across entities, so old bindings are cleared first. Any
        // parameter left unbound after a null check then reads as SQL NULL, not a value from the
        // previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so on insert SQLite generates the key.
            stmt.bindLong(1, id);
        }
 
        Long aquariumsId = entity.getAquariumsId();
        if (aquariumsId != null) {
            stmt.bindLong(2, aquariumsId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        // Primitive getters cannot return null, so these bind directly.
        stmt.bindLong(4, entity.getOpenStartTime());
        stmt.bindLong(5, entity.getDeviceCount());
 
        String power = entity.getPower();
        if (power != null) {
            stmt.bindString(6, power);
        }
 
        String customColorModel = entity.getCustomColorModel();
        if (customColorModel != null) {
            stmt.bindString(7, customColorModel);
        }
        // Example: true binds 1 and false binds 0, and readEntity turns any nonzero value back
        // into true.
        stmt.bindLong(8, entity.getTemporarryMode() ? 1L: 0L);
 
        DeviceStateData stateData = entity.getStateData();
        if (stateData != null) {
            // Null means the stored column stays NULL, and readEntity then gives back null instead
            // of calling the converter.
            stmt.bindString(9, stateDataConverter.convertToDatabaseValue(stateData));
        }
 
        List<FramContent> tripList = entity.getTripList();
        if (tripList != null) {
            stmt.bindString(10, tripListConverter.convertToDatabaseValue(tripList));
        }
 
        List<FramContent> openList = entity.getOpenList();
        if (openList != null) {
            stmt.bindString(11, openListConverter.convertToDatabaseValue(openList));
        }
 
        FFF1Data tempDataCache = entity.getTempDataCache();
        if (tempDataCache != null) {
            stmt.bindString(12, tempDataCacheConverter.convertToDatabaseValue(tempDataCache));
        }
 
        Map<String, AllConfig> cacheList = entity.getCacheList();
        if (cacheList != null) {
            stmt.bindString(13, cacheListConverter.convertToDatabaseValue(cacheList));
        }
 
        String modeType = entity.getModeType();
        if (modeType != null) {
            stmt.bindString(14, modeType);
        }
 
        String openTripModeType = entity.getOpenTripModeType();
        if (openTripModeType != null) {
            stmt.bindString(15, openTripModeType);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeviceGroupBean entity) {
        // Same bindings as the DatabaseStatement overload, for the raw Android statement. Keep
        // both in step whenever a column changes.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long aquariumsId = entity.getAquariumsId();
        if (aquariumsId != null) {
            stmt.bindLong(2, aquariumsId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        stmt.bindLong(4, entity.getOpenStartTime());
        stmt.bindLong(5, entity.getDeviceCount());
 
        String power = entity.getPower();
        if (power != null) {
            stmt.bindString(6, power);
        }
 
        String customColorModel = entity.getCustomColorModel();
        if (customColorModel != null) {
            stmt.bindString(7, customColorModel);
        }
        stmt.bindLong(8, entity.getTemporarryMode() ? 1L: 0L);
 
        DeviceStateData stateData = entity.getStateData();
        if (stateData != null) {
            stmt.bindString(9, stateDataConverter.convertToDatabaseValue(stateData));
        }
 
        List<FramContent> tripList = entity.getTripList();
        if (tripList != null) {
            stmt.bindString(10, tripListConverter.convertToDatabaseValue(tripList));
        }
 
        List<FramContent> openList = entity.getOpenList();
        if (openList != null) {
            stmt.bindString(11, openListConverter.convertToDatabaseValue(openList));
        }
 
        FFF1Data tempDataCache = entity.getTempDataCache();
        if (tempDataCache != null) {
            stmt.bindString(12, tempDataCacheConverter.convertToDatabaseValue(tempDataCache));
        }
 
        Map<String, AllConfig> cacheList = entity.getCacheList();
        if (cacheList != null) {
            stmt.bindString(13, cacheListConverter.convertToDatabaseValue(cacheList));
        }
 
        String modeType = entity.getModeType();
        if (modeType != null) {
            stmt.bindString(14, modeType);
        }
 
        String openTripModeType = entity.getOpenTripModeType();
        if (openTripModeType != null) {
            stmt.bindString(15, openTripModeType);
        }
    }

    @Override
    protected final void attachEntity(DeviceGroupBean entity) {
        super.attachEntity(entity);
        // Hands over the session stored by the two-argument constructor so the entity can load
        // related data on its own.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reading at offset, not at 0, lets the key be taken from rows whose columns for this
        // entity start partway along the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DeviceGroupBean readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order, which matches the column ordinals.
        // Nullable columns are checked with isNull first, while primitive columns are read
        // directly.
        DeviceGroupBean entity = new DeviceGroupBean(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // aquariumsId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.getLong(offset + 3), // openStartTime
            cursor.getInt(offset + 4), // deviceCount
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // power
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // customColorModel
            cursor.getShort(offset + 7) != 0, // temporarryMode
            cursor.isNull(offset + 8) ? null : stateDataConverter.convertToEntityProperty(cursor.getString(offset + 8)), // stateData
            cursor.isNull(offset + 9) ? null : tripListConverter.convertToEntityProperty(cursor.getString(offset + 9)), // tripList
            cursor.isNull(offset + 10) ? null : openListConverter.convertToEntityProperty(cursor.getString(offset + 10)), // openList
            cursor.isNull(offset + 11) ? null : tempDataCacheConverter.convertToEntityProperty(cursor.getString(offset + 11)), // tempDataCache
            cursor.isNull(offset + 12) ? null : cacheListConverter.convertToEntityProperty(cursor.getString(offset + 12)), // cacheList
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // modeType
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // openTripModeType
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DeviceGroupBean entity, int offset) {
        // Fills an existing instance in place, using the same offsets and converter rules as the
        // constructing readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAquariumsId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOpenStartTime(cursor.getLong(offset + 3));
        entity.setDeviceCount(cursor.getInt(offset + 4));
        entity.setPower(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCustomColorModel(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // Stored as INTEGER 1 or 0, so any nonzero value becomes true.
        entity.setTemporarryMode(cursor.getShort(offset + 7) != 0);
        // A NULL column becomes a null field without calling the converter, mirroring the null
        // check in bindValues.
        entity.setStateData(cursor.isNull(offset + 8) ? null : stateDataConverter.convertToEntityProperty(cursor.getString(offset + 8)));
        entity.setTripList(cursor.isNull(offset + 9) ? null : tripListConverter.convertToEntityProperty(cursor.getString(offset + 9)));
        entity.setOpenList(cursor.isNull(offset + 10) ? null : openListConverter.convertToEntityProperty(cursor.getString(offset + 10)));
        entity.setTempDataCache(cursor.isNull(offset + 11) ? null : tempDataCacheConverter.convertToEntityProperty(cursor.getString(offset + 11)));
        entity.setCacheList(cursor.isNull(offset + 12) ? null : cacheListConverter.convertToEntityProperty(cursor.getString(offset + 12)));
        entity.setModeType(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setOpenTripModeType(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DeviceGroupBean entity, long rowId) {
        // Example: inserting an entity with a null id that SQLite stores as row 7 sets the id to 7
        // and returns 7 as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DeviceGroupBean entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DeviceGroupBean entity) {
        // True when the entity carries an id, whether generated by an insert or set by the caller.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update calls on this entity type.
        return true;
    }
    
    /** Internal query to resolve the "deviceGroupList" to-many relationship of AquariumBean. */
    public List<DeviceGroupBean> _queryAquariumBean_DeviceGroupList(Long aquariumsId) {
        // The lock only covers building the shared query once, so two threads racing on first use
        // do not both build and assign it.
        synchronized (this) {
            if (aquariumBean_DeviceGroupListQuery == null) {
                QueryBuilder<DeviceGroupBean> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slot 0. The real aquariumsId is set on each
                // call below.
                queryBuilder.where(Properties.AquariumsId.eq(null));
                aquariumBean_DeviceGroupListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own query copy, so setting the parameter here
        // does not affect another thread's concurrent call.
        Query<DeviceGroupBean> query = aquariumBean_DeviceGroupListQuery.forCurrentThread();
        query.setParameter(0, aquariumsId);
        // Returns every row whose AQUARIUMS_ID equals the given value, or an empty list when none
        // match.
        return query.list();
    }

}
