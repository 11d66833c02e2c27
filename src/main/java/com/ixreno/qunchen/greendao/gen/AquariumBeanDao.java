/*
 * Maps AquariumBean objects to rows of the AQUARIUM_BEAN table for greenDAO's AbstractDao. The
 * bindValues methods write an entity's fields into insert and update statements by position, and
 * readKey and readEntity read them back from a cursor row. updateKeyAfterInsert copies the new row
 * id into the entity. One column order is shared by the Properties ordinals, the CREATE TABLE
 * list, the bind indexes (ordinal + 1) and the cursor columns (offset + ordinal), so a column
 * added or moved in one place must change in all of them.
 */
package com.ixreno.qunchen.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Stands in for the greenDAO generator's AquariumBeanDao.
 * DAO for table "AQUARIUM_BEAN".
*/
public class AquariumBeanDao extends AbstractDao<AquariumBean, Long> {

    public static final String TABLENAME = "AQUARIUM_BEAN";

    /**
     * Properties of entity AquariumBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the column position: ordinal 0 is bound at index 1 and
         * read at offset + 0; the id field is stored in the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Length = new Property(2, int.class, "length", false, "LENGTH");
        public final static Property Width = new Property(3, int.class, "width", false, "WIDTH");
        public final static Property Height = new Property(4, int.class, "height", false, "HEIGHT");
        public final static Property Power = new Property(5, double.class, "power", false, "POWER");
        public final static Property Index = new Property(6, int.class, "index", false, "INDEX");
    }

    /**
     * Only the two-argument constructor sets this; with the one-argument constructor it stays null
     * and attachEntity passes null to each entity.
     */
    private DaoSession daoSession;


    public AquariumBeanDao(DaoConfig config) {
        super(config);
    }
    
    public AquariumBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id and NAME may hold NULL, which is why only those two are null-checked when bound
        // and when read; INDEX is quoted because it is an SQL keyword.
        db.execSQL("CREATE TABLE " + constraint + "\"AQUARIUM_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"LENGTH\" INTEGER NOT NULL ," + // 2: length
                "\"WIDTH\" INTEGER NOT NULL ," + // 3: width
                "\"HEIGHT\" INTEGER NOT NULL ," + // 4: height
                "\"POWER\" REAL NOT NULL ," + // 5: power
                "\"INDEX\" INTEGER NOT NULL );"); // 6: index
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AQUARIUM_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AquariumBean entity) {
        // Clearing first stops a reused statement from keeping the previous entity's id or name
        // when this entity's are null; an unbound id is NULL, so SQLite assigns the row id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        // The primitive fields are always bound, at indexes 3 to 7, matching ordinals 2 to 6.
        stmt.bindLong(3, entity.getLength());
        stmt.bindLong(4, entity.getWidth());
        stmt.bindLong(5, entity.getHeight());
        stmt.bindDouble(6, entity.getPower());
        stmt.bindLong(7, entity.getIndex());
    }

    /**
     * The same bindings for plain SQLiteStatement; the two overloads must be kept identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AquariumBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        stmt.bindLong(3, entity.getLength());
        stmt.bindLong(4, entity.getWidth());
        stmt.bindLong(5, entity.getHeight());
        stmt.bindDouble(6, entity.getPower());
        stmt.bindLong(7, entity.getIndex());
    }

    @Override
    protected final void attachEntity(AquariumBean entity) {
        super.attachEntity(entity);
        // Gives the entity the session this DAO was built with.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public AquariumBean readEntity(Cursor cursor, int offset) {
        // The constructor arguments follow the column order, so the entity constructor's parameter
        // order has to match it.
        AquariumBean entity = new AquariumBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.getInt(offset + 2), // length
            cursor.getInt(offset + 3), // width
            cursor.getInt(offset + 4), // height
            cursor.getDouble(offset + 5), // power
            cursor.getInt(offset + 6) // index
        );
        return entity;
    }
     
    /**
     * Fills an existing entity in place instead of creating one, using the same column offsets as
     * the method above.
     */
    @Override
    public void readEntity(Cursor cursor, AquariumBean entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLength(cursor.getInt(offset + 2));
        entity.setWidth(cursor.getInt(offset + 3));
        entity.setHeight(cursor.getInt(offset + 4));
        entity.setPower(cursor.getDouble(offset + 5));
        entity.setIndex(cursor.getInt(offset + 6));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(AquariumBean entity, long rowId) {
        // For example, an entity inserted with a null id that SQLite stores as row 5 gets id 5,
        // and 5 is returned as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(AquariumBean entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AquariumBean entity) {
        // A null id marks an entity that has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
