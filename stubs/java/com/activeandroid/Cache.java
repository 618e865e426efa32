// Small replacement of the ActiveAndroid ORM, written for this project from its callers:
// holds the open SQLite database, makes each model's table when the model class is first used, and
// runs statements with bound arguments, and keeps one model object per stored row as the ORM does.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
    private static final String DEFAULT_DATABASE_NAME = "eTrack.db";

    private static SQLiteDatabase database;
    /** Model classes whose table exists in the open database. */
    private static final Set<Class<?>> TABLES = ConcurrentHashMap.newKeySet();
    /** The model object of each row read or saved since the database was opened, by table and Id. */
    private static final Map<String, Model> ENTITIES = new ConcurrentHashMap<>();

    private Cache() {
    }

    /** Opens the database named by the manifest meta-data AA_DB_NAME (eTrack.db by default). */
    public static synchronized void initialize(Context context) {
        if (database != null) {
            // A new start of the app (a new Application) opens its database anew.
            database.close();
        }
        database = context.openOrCreateDatabase(getDatabaseName(context), Context.MODE_PRIVATE, null);
        // Needed for the ON DELETE CASCADE / SET NULL of Model-typed columns.
        database.setForeignKeyConstraintsEnabled(true);
        TABLES.clear();
        ENTITIES.clear();
    }

    private static String getDatabaseName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("AA_DB_NAME") != null) {
                return info.metaData.getString("AA_DB_NAME");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed; fall back to the default name.
        }
        return DEFAULT_DATABASE_NAME;
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (database == null) {
            throw new IllegalStateException("Database not open: Cache.initialize was not called");
        }
        return database;
    }

    public static synchronized void dispose() {
        if (database != null) {
            database.close();
            database = null;
        }
        TABLES.clear();
        ENTITIES.clear();
    }

    static Model getEntity(Class<? extends Model> type, long id) {
        return ENTITIES.get(entityKey(type, id));
    }

    static void addEntity(Model model) {
        ENTITIES.put(entityKey(model.getClass(), model.getId()), model);
    }

    static void removeEntity(Model model) {
        ENTITIES.remove(entityKey(model.getClass(), model.getId()));
    }

    private static String entityKey(Class<? extends Model> type, Long id) {
        return TableInfo.of(type).getTableName() + "#" + id;
    }

    /**
     * The class's table information, creating its table (and those of the models it refers to) if it
     * does not exist yet. No lock is held while the SQL runs, so a thread inside a transaction is
     * never blocked here by another thread waiting for the database.
     */
    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = TableInfo.of(type);
        if (!TABLES.contains(type)) {
            createTable(info, new HashSet<Class<?>>());
        }
        return info;
    }

    private static void createTable(TableInfo info, Set<Class<?>> visiting) {
        if (TABLES.contains(info.getType()) || !visiting.add(info.getType())) {
            return;
        }
        for (Class<? extends Model> referenced : info.getReferencedTypes()) {
            createTable(TableInfo.of(referenced), visiting);
        }
        SQLiteDatabase db = openDatabase();
        db.execSQL(info.getCreateSql());
        // Made inside a transaction, the table goes away if the transaction is rolled back, so it
        // is only remembered when made outside one (CREATE TABLE IF NOT EXISTS runs again otherwise).
        if (!db.inTransaction()) {
            TABLES.add(info.getType());
        }
    }

    /** Runs a SELECT with the arguments bound by type (see {@link TableInfo#bind}). */
    public static Cursor query(String sql, final Object[] args) {
        return openDatabase().rawQueryWithFactory((db, driver, editTable, query) -> {
            TableInfo.bind(query, args);
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    /** Runs an UPDATE or DELETE and returns the number of rows changed. */
    public static int execute(String sql, Object[] args) {
        SQLiteStatement statement = openDatabase().compileStatement(sql);
        try {
            TableInfo.bind(statement, args);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /** Runs an INSERT and returns the new row's Id. */
    static long insert(String sql, Object[] args) {
        SQLiteStatement statement = openDatabase().compileStatement(sql);
        try {
            TableInfo.bind(statement, args);
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }
}
