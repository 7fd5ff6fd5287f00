/*
 * Keeps the app's SQLite store of battery-level readings, charging events, app recommendations,
 * per-package auto-run status and per-package notification state, all behind one shared helper.
 * getInstance builds a single instance, and its constructor opens the writable database at once,
 * so the create, upgrade or downgrade callback runs then rather than on the first read or write.
 * Table creation is driven by TABLE_NAMES through createTable, which maps each name to its fixed
 * CREATE statement, and dropping walks the same array backwards. Every public write runs in its
 * own transaction that commits only if setTransactionSuccessful is reached, and each insert
 * replaces on conflict, so a repeated primary key overwrites the stored row. Reads turn cursor
 * rows into model objects or an AppNotifyEntry by looking columns up with the shared name
 * constants.
 */
package com.garrobex.batterycenter.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garrobex.batterycenter.AppNotifyEntry;
import com.garrobex.batterycenter.AppRestrictionEntry;
import com.garrobex.batterycenter.model.AppRecommendation;
import com.garrobex.batterycenter.model.BatteryLevelEvent;
import com.garrobex.batterycenter.model.ChargingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";

    /**
     * File name used by the private constructor; the protected constructor can open a file under
     * another name with the same schema.
     */
    private static final String DATABASE_NAME = "data.db";
    /**
     * Passed to SQLiteOpenHelper. A stored database with a lower version triggers onUpgrade, and
     * one with a higher version triggers onDowngrade. onUpgrade has steps only for versions 1 and
     * 2, so raising this number needs a matching case there.
     */
    private static final int SCHEMA_VERSION = 3;

    /**
     * Column shared by battery_history, charging_history and app_recommendations. The
     * deletePriorTo methods build their filters from it.
     */
    public static final String TIMESTAMP = "timestamp";

    public static final String BATTERY_HISTORY_TABLE = "battery_history";
    public static final String BATTERY_EVENT_ID = "battery_event_id";
    /**
     * Also a column of charging_history, so both history readers look it up with this one
     * constant.
     */
    public static final String BATTERY_LEVEL = "battery_level";

    public static final String CHARGING_HISTORY_TABLE = "charging_history";
    public static final String CHARGING_EVENT_ID = "charging_event_id";
    public static final String MAX_CHARGER_CURRENT = "max_current";
    public static final String EVENT_TYPE = "event_type";

    public static final String APP_RECOMMENDATIONS_TABLE = "app_recommendations";
    public static final String APP_RECOMMENDATION_ID = "recommendation_id";
    public static final String RECOMMENDATION_TYPE = "recommendation_type";
    public static final String USER_ID = "user_id";

    public static final String BRIGHTNESS_MODIFIER = "brightness_modifier";
    public static final String FRAMERATE_MODIFIER = "frameRate_modifier";
    public static final String RESOLUTION_MODIFIER = "resolution_modifier";

    public static final String AUTO_RUN_MANAGER_TABLE="auto_run_manager";
    public static final String PACKAGE_ID="package_name_id";
    /**
     * This column appears in app_recommendations, auto_run_manager and notification_table. Only in
     * notification_table is it the primary key.
     */
    public static final String PACKAGE_NAME= "package_name";
    public static final String PACKAGE_STATUS= "package_status";

    public static final String NOTIFICATION_TABLE="notification_table";
    public static final String BATTERY_DRAIN_FG_NOTIFY_ID = "battery_drain_fg_notif_id";
    public static final String BATTERY_DRAIN_BG_NOTIFY_ID = "battery_drain_bg_notif_id";
    /**
     * The value must match the column name in CREATE_NOTIFICATION_TABLE character for character.
     * getNotificationEntry looks the column up by this string, and insertNotificationEntry writes
     * to it.
     */
    public static final String MEMORY_LOW_NOTIFY_ID = "memroy_low_notif_id";
    public static final String BATTERY_DRAIN_DO_NOT_NOTIFY = "battery_drain_do_not_notify";
    public static final String MEMORY_LOW_DO_NOT_NOTIFY = "memory_low_do_not_notify";
    public static final String BATTERY_DRAIN_FG_EVENT_COUNT = "battery_drain_fg_event_count";
    public static final String BATTERY_DRAIN_BG_EVENT_COUNT = "battery_drain_bg_event_count";
    public static final String MEMORY_LOW_EVENT_COUNT = "memory_low_event_count";
    public static final String BATTERY_DRAIN_NOTIFY_TIMESTAMP = "battery_drain_notif_timestamp";
    public static final String MEMORY_LOW_NOTIFY_TIMESTAMP = "memory_low_notif_timestamp";

    public static final String BASIC_LEVEL ="basic_level";
    public static final String ADVANCED_MODE = "advanced_mode";
    public static final String ENABLED="enabled";

    /**
     * Order matters: createTables creates the tables in this order and dropTables drops them in
     * reverse. Every name here needs a case in createTable; otherwise it is only logged as unknown
     * and no table is made.
     */
    private static final String TABLE_NAMES[] =
            {BATTERY_HISTORY_TABLE, CHARGING_HISTORY_TABLE, APP_RECOMMENDATIONS_TABLE,
            AUTO_RUN_MANAGER_TABLE, NOTIFICATION_TABLE
    };

    /**
     * The CREATE and select statements spell column names out literally instead of using the
     * constants, so renaming a constant alone breaks the cursor lookups.
     */
    private static final String CREATE_BATTERY_HISTORY_TABLE =
            "CREATE TABLE battery_history(battery_event_id INTEGER PRIMARY KEY, timestamp INTEGER,battery_level INTEGER)";

    /**
     * There is no ORDER BY, so readBatteryHistory returns rows in whatever order SQLite yields
     * them.
     */
    private static final String LOAD_BATTERY_HISTORY =
            "select battery_event_id, timestamp, battery_level FROM battery_history";

    private static final String CREATE_CHARGING_HISTORY_TABLE =
            "CREATE TABLE charging_history(charging_event_id INTEGER PRIMARY KEY, timestamp INTEGER, event_type INTEGER, max_current INTEGER, battery_level INTEGER)";

    private static final String LOAD_CHARGING_HISTORY =
            "select charging_event_id, timestamp, event_type, max_current, battery_level FROM charging_history";

    private static final String CREATE_APP_RECOMMENDATIONS_TABLE =
            "CREATE TABLE app_recommendations(recommendation_id INTEGER PRIMARY KEY, timestamp INTEGER, recommendation_type INTEGER, package_name TEXT, user_id INTEGER )";

    private static final String CREATE_AUTO_RUN_MANAGER_TABLE =
            "CREATE TABLE auto_run_manager(package_name_id INTEGER PRIMARY KEY, package_name TEXT, package_status INTEGER )";

    private static final String LOAD_AUTO_RUN_APP_STATUS =
            "select package_name_id, package_name, package_status FROM auto_run_manager";

    private static final String LOAD_APP_RECOMMENDATIONS =
            "select recommendation_id, timestamp, recommendation_type, package_name, user_id FROM app_recommendations";

    private static final String CREATE_NOTIFICATION_TABLE =
            "CREATE TABLE notification_table(package_name TEXT PRIMARY KEY, battery_drain_fg_notif_id INTEGER, "
            + "battery_drain_bg_notif_id INTEGER, memroy_low_notif_id INTEGER, battery_drain_do_not_notify INTEGER, "
            + "memory_low_do_not_notify INTEGER, battery_drain_fg_event_count INTEGER, battery_drain_bg_event_count INTEGER, "
            + "memory_low_event_count INTEGER, battery_drain_notif_timestamp INTEGER, memory_low_notif_timestamp INTEGER )";

    /**
     * The single ? is bound to the package name. Because package_name is the primary key, at most
     * one row matches.
     */
    private static final String NOTIFICATION_ENTRY =
            "select * FROM notification_table WHERE package_name = ?";

    /**
     * The trailing space separates the keyword from the table name that dropTable appends.
     */
    private static final String DROP_IF_EXISTS =
            "DROP TABLE IF EXISTS ";

    /**
     * Set once by getInstance and never cleared, so every caller shares one helper and its open
     * database.
     */
    private static DatabaseHelper sDatabaseHelper = null;

    /**
     * Synchronized so that two threads cannot both see null and build two helpers. Only the
     * context from the first call is kept; contexts passed later are ignored.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sDatabaseHelper == null) {
            sDatabaseHelper = new DatabaseHelper(context);
        }
        return sDatabaseHelper;
    }

    private DatabaseHelper(Context ctxt) {
        this(ctxt, DATABASE_NAME);
    }

    /**
     * Calls getWritableDatabase immediately, so the file is opened and onCreate, onUpgrade or
     * onDowngrade runs inside this constructor. An exception from opening propagates out of the
     * constructor and out of getInstance.
     */
    protected DatabaseHelper(Context ctxt, String databaseName) {
        super(ctxt, databaseName, null, SCHEMA_VERSION);
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file has no schema yet, and builds every table listed in
        // TABLE_NAMES.
        createTables(db);
    }

    /**
     * All CREATE statements share one transaction. createTable catches its own SQLiteException, so
     * the loop always finishes and the transaction commits whichever tables were created.
     */
    private void createTables(SQLiteDatabase db){
        Log.i(TAG,"creating database");
        db.beginTransaction();
        try {
            for (String table : TABLE_NAMES) {
                createTable(db, table);
            }
            db.setTransactionSuccessful();
            Log.i(TAG,"created database");
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Walks TABLE_NAMES from last to first, so notification_table is dropped first and
     * battery_history last. Each drop uses IF EXISTS, so a table that was never created causes no
     * error.
     */
    private void dropTables(SQLiteDatabase db){
        Log.i(TAG,"dropping tables");
        db.beginTransaction();
        try {
            int count = TABLE_NAMES.length;
            for(int i = count - 1; i >= 0; i--){
                dropTable(db, TABLE_NAMES[i]);
            }
            db.setTransactionSuccessful();
            Log.i(TAG,"dropped tables");
        }finally {
            db.endTransaction();
        }
    }

    /**
     * A failed DROP is logged and swallowed so that the remaining drops in dropTables still run.
     */
    private void dropTable(SQLiteDatabase db, String table){
        try {
            db.execSQL(DROP_IF_EXISTS + table);
        }catch(SQLiteException e){
            e.printStackTrace();
            Log.e(TAG,"failed to drop table: " + table);
        }
    }

    /**
     * Maps a table name to its fixed CREATE statement. A name with no case only logs an error. A
     * create failure is caught and logged here, so callers are never told of it.
     */
    protected void createTable(SQLiteDatabase db, String table){
        try {
            switch (table){
                case BATTERY_HISTORY_TABLE:
                    db.execSQL(CREATE_BATTERY_HISTORY_TABLE);
                    break;
                case CHARGING_HISTORY_TABLE:
                    db.execSQL(CREATE_CHARGING_HISTORY_TABLE);
                    break;
                case APP_RECOMMENDATIONS_TABLE:
                    db.execSQL(CREATE_APP_RECOMMENDATIONS_TABLE);
                    break;
                case AUTO_RUN_MANAGER_TABLE:
                    db.execSQL(CREATE_AUTO_RUN_MANAGER_TABLE);
                    break;
                case NOTIFICATION_TABLE:
                    db.execSQL(CREATE_NOTIFICATION_TABLE);
                    break;
                default:
                    Log.e(TAG,"unknown table: " + table);
                    break;
            }
        }catch (SQLiteException e){
            e.printStackTrace();
            Log.e(TAG,"failed to create tables: " + table);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(TAG,"old version: "+ oldVersion + " new version: "+newVersion);
        db.beginTransaction();
        try {
            // The cases have no break and fall through. From version 1, both auto_run_manager and
            // notification_table are created; from version 2, only notification_table; from
            // version 3 upward, nothing changes. Existing tables keep their rows.
            switch (oldVersion){
                case 1:
                    createTable(db,AUTO_RUN_MANAGER_TABLE);
                case 2:
                    createTable(db,NOTIFICATION_TABLE);
                default:
                    break;
            }
            // The transaction is ended here on success, and in the catch block when an
            // SQLiteException is thrown before this point.
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch(SQLiteException e){
            db.endTransaction();
            Log.e(TAG,"Failed to upgrade the database");
            dropTables(db);
            createTables(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion,
                            int newVersion) {
        // Nothing is migrated on downgrade: every table is dropped in reverse order and recreated
        // empty.
        Log.e(
                TAG, "Downgrading database should not occur normally, resetting database.");
        Log.e( TAG, String.format("Old version: %d\tNew Version: %d",
                oldVersion, newVersion));
        dropTables(db);
        createTables(db);
    }

    /**
     * Reads every row of battery_history into BatteryLevelEvent objects. An empty table yields an
     * empty list, never null.
     */
    public List<BatteryLevelEvent> readBatteryHistory() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<BatteryLevelEvent> events = new ArrayList<BatteryLevelEvent>();
        try (Cursor cursor = db.rawQuery(LOAD_BATTERY_HISTORY, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(BATTERY_EVENT_ID));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
                    int batteryLevel = cursor.getInt(cursor.getColumnIndex(BATTERY_LEVEL));
                    BatteryLevelEvent nextBatteryLevelEvent =
                            new BatteryLevelEvent(id, timestamp, batteryLevel);
                    events.add(nextBatteryLevelEvent);
                }
            }
        }
        return events;
    }

    /**
     * Uses a half-open range, with tsStart inclusive and tsEnd exclusive, sorted by timestamp
     * ascending. For example, tsStart 1000 and tsEnd 2000 return rows at 1000 and 1999 but not at
     * 2000, so the adjacent windows [1000,2000) and [2000,3000) never both return the same row.
     */
    public List<BatteryLevelEvent> readBatteryHistoryBetween(long tsStart, long tsEnd) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<BatteryLevelEvent> stats = new ArrayList<>();
        String columns[] = {BATTERY_EVENT_ID, TIMESTAMP, BATTERY_LEVEL};
        try (Cursor cursor = db.query(BATTERY_HISTORY_TABLE, columns, "timestamp >= ? AND timestamp < ?",
                new String[] { String.valueOf(tsStart), String.valueOf(tsEnd) },
                null, null, "timestamp")) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(BATTERY_EVENT_ID));
                long timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
                int batteryLevel = cursor.getInt(cursor.getColumnIndex(BATTERY_LEVEL));
                BatteryLevelEvent nextBatteryLevelEvent =
                        new BatteryLevelEvent(id, timestamp, batteryLevel);
                stats.add(nextBatteryLevelEvent);
            }
        }
        return stats;
    }

    /**
     * Works like readBatteryHistory on charging_history, carrying event type, max charger current
     * and battery level per row. There is no ORDER BY.
     */
    public List<ChargingEvent> readChargingHistory() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<ChargingEvent> events = new ArrayList<ChargingEvent>();
        try (Cursor cursor = db.rawQuery(LOAD_CHARGING_HISTORY, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(CHARGING_EVENT_ID));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
                    int type = cursor.getInt(cursor.getColumnIndex(EVENT_TYPE));
                    int maxCurrent = cursor.getInt(cursor.getColumnIndex(MAX_CHARGER_CURRENT));
                    int batteryLevel = cursor.getInt(cursor.getColumnIndex(BATTERY_LEVEL));
                    ChargingEvent nextChargingEvent =
                            new ChargingEvent(id, timestamp, type, maxCurrent, batteryLevel);
                    events.add(nextChargingEvent);
                }
            }
        }
        return events;
    }

    /**
     * Applies the same half-open, timestamp-ordered window as readBatteryHistoryBetween to
     * charging_history. No match gives an empty list.
     */
    public List<ChargingEvent> readChargingHistoryBetween(long tsStart, long tsEnd) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<ChargingEvent> stats = new ArrayList<>();
        String columns[] = {CHARGING_EVENT_ID, TIMESTAMP, EVENT_TYPE, MAX_CHARGER_CURRENT, BATTERY_LEVEL};
        try (Cursor cursor =
                     db.query(CHARGING_HISTORY_TABLE, columns, "timestamp >= ? AND timestamp < ?",
                             new String[] { String.valueOf(tsStart), String.valueOf(tsEnd) },
                             null, null, "timestamp")) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(CHARGING_EVENT_ID));
                long timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
                int type = cursor.getInt(cursor.getColumnIndex(EVENT_TYPE));
                int maxCurrent = cursor.getInt(cursor.getColumnIndex(MAX_CHARGER_CURRENT));
                int batteryLevel = cursor.getInt(cursor.getColumnIndex(BATTERY_LEVEL));
                ChargingEvent nextChargingEvent =
                        new ChargingEvent(id, timestamp, type, maxCurrent, batteryLevel);
                stats.add(nextChargingEvent);
            }
        }
        return stats;
    }

    /**
     * Builds a map keyed by package name; the TreeMap keeps keys in natural String order. If two
     * rows share a package name, the row read later overwrites the earlier one.
     */
    public Map<String,AppRestrictionEntry> readAutoStartAppUserListMap() {
        SQLiteDatabase db = getReadableDatabase();
        Map<String,AppRestrictionEntry> map = new TreeMap<String,AppRestrictionEntry>();
        try (Cursor cursor = db.rawQuery(LOAD_AUTO_RUN_APP_STATUS, null)) {
            while (cursor.moveToNext()) {
                // package_status is read as text and parsed. insertAutoRunApp only stores 0 or 1,
                // so 1 becomes restricted = true and 0 becomes false.
                boolean restricted =
                        Integer.parseInt(cursor.getString(cursor.getColumnIndex(PACKAGE_STATUS)))
                                != 0;
                // The third constructor argument is false for every entry read from this table.
                map.put(cursor.getString(cursor.getColumnIndex(PACKAGE_NAME)),
                        new AppRestrictionEntry(
                                cursor.getString(cursor.getColumnIndex(PACKAGE_NAME)),
                                restricted, false));
            }
        }
        return map;
    }

    /**
     * The ids are user ids given as strings, and they also serve as the bind arguments. For
     * example, {"0"} appends " WHERE user_id =?", and {"0","10","11"} appends " WHERE user_id IN
     * (?,?,?)". Results have no ORDER BY.
     */
    public List<AppRecommendation> readAppRecommendations(String... ids) {
        SQLiteDatabase db = getReadableDatabase();
        String query = LOAD_APP_RECOMMENDATIONS;

        // Null and empty ids are treated alike: no WHERE clause is added, so every recommendation
        // is returned.
        if (ids != null && ids.length > 0) {
            String where = " WHERE " + USER_ID;
            if (ids.length == 1) {
                where += " =?";
            } else {
                where += " IN (" + makeUsersList(ids.length) + ")";
            }
            query += where;
        }

        ArrayList<AppRecommendation> recommendations = new ArrayList<AppRecommendation>();
        // In every branch, the number of ? placeholders equals ids.length, which rawQuery needs in
        // order to bind each id in sequence.
        try (Cursor cursor = db.rawQuery(query, ids)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(APP_RECOMMENDATION_ID));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
                    int recommendationType =
                            cursor.getInt(cursor.getColumnIndex(RECOMMENDATION_TYPE));
                    String packageName =
                            cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));
                    long userId = cursor.getLong(cursor.getColumnIndex(USER_ID));

                    AppRecommendation nextAppRecommendation =
                            new AppRecommendation(id, timestamp, recommendationType, packageName,
                                    userId);
                    recommendations.add(nextAppRecommendation);
                }
            }
        }
        return recommendations;
    }

    /**
     * Builds len comma-joined placeholders and is called only when len is at least 2. For example,
     * len 3 gives "?,?,?", five characters, which is exactly the initial capacity len * 2 - 1.
     */
    private String makeUsersList(int len) {
        StringBuilder sb = new StringBuilder(len * 2 - 1);

        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }

        return sb.toString();
    }

    /** Inserts any number of battery events in a single transaction. */
    public void insertBatteryEvents(BatteryLevelEvent... readings) {
        // A null or empty array does nothing and does not open the database.
        if (readings != null && readings.length != 0) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction(); // transaction open
            try {
                // If any insert throws, setTransactionSuccessful is skipped, and endTransaction
                // rolls back every row of this call.
                for (BatteryLevelEvent reading : readings) {
                    ContentValues cv = new ContentValues();
                    cv.put(BATTERY_EVENT_ID, reading.getId());
                    cv.put(TIMESTAMP, reading.getTimestamp());
                    cv.put(BATTERY_LEVEL, reading.level);

                    // Replaces on the battery_event_id primary key, so an event whose id is
                    // already stored overwrites that row instead of failing.
                    db.insertWithOnConflict(BATTERY_HISTORY_TABLE, null, cv,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful(); // commit transaction
            }finally {
                db.endTransaction();
            }
        }
    }

    /** Inserts one Auto Run application entry in a single transaction. */
    public void insertAutoRunApp(String packageName, boolean isChecked) {
        // A null package is ignored before any transaction is opened.
        if (packageName == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction(); // transaction open
        ContentValues cv;
        try {
            cv = new ContentValues();
            cv.put(PACKAGE_NAME, packageName);
            // Boolean.compare(isChecked, false) gives 1 when checked and 0 otherwise.
            // readAutoStartAppUserListMap turns these values back into restricted.
            cv.put(PACKAGE_STATUS, Boolean.compare(isChecked, false));
            // No package_name_id is put, so SQLite assigns the row id. The package has no
            // unique key, so its earlier row is deleted first and one row stays per package.
            db.delete(AUTO_RUN_MANAGER_TABLE, PACKAGE_NAME + "=?", new String[] {packageName});
            // The delete and the insert share one transaction, so if the insert throws, the delete
            // is rolled back too and the old row stays.
            db.insertWithOnConflict(AUTO_RUN_MANAGER_TABLE, null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful(); // commit transaction
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The update has no where clause, so it resets the drain flag to 0 on every row of
     * notification_table, whatever the package. Other columns are untouched.
     */
    public void clearDrainDoNotNotify() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues cv;
        try {
            cv = new ContentValues();
            cv.put(BATTERY_DRAIN_DO_NOT_NOTIFY, 0);
            db.update(NOTIFICATION_TABLE, cv, null, null);
            Log.d(TAG, "clearing battery drain do not notify flags");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Like clearDrainDoNotNotify, but resets only the memory-low flag on every row.
     */
    public void clearMemoryDoNotNotify() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues cv;
        try {
            cv = new ContentValues();
            cv.put(MEMORY_LOW_DO_NOT_NOTIFY, 0);
            db.update(NOTIFICATION_TABLE, cv, null, null);
            Log.d(TAG, "clearing memory do not notify flags");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null for a null or empty package name and when no row exists for it, so callers must
     * check for null before using the result.
     */
    public AppNotifyEntry getNotificationEntry(String packageName) {
        AppNotifyEntry entry = null;
        if(packageName != null && packageName.length() != 0) {
            String[] queryArgs = {packageName};
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor cursor = db.rawQuery(NOTIFICATION_ENTRY, queryArgs)) {
                if (cursor != null) {
                    // moveToFirst reads the only row that can match, since package_name is the
                    // primary key.
                    if (cursor.moveToFirst()) {
                        entry = new AppNotifyEntry(packageName);
                        entry.setDrainForegroundId(
                                cursor.getInt(cursor.getColumnIndex(BATTERY_DRAIN_FG_NOTIFY_ID)));
                        entry.setDrainBackgroundId(
                                cursor.getInt(cursor.getColumnIndex(BATTERY_DRAIN_BG_NOTIFY_ID)));
                        entry.setMemoryLowId(
                                cursor.getInt(cursor.getColumnIndex(MEMORY_LOW_NOTIFY_ID)));
                        // insertNotificationEntry stores this flag as 1 or 0. Any non-zero value
                        // reads back as true.
                        entry.setDrainDoNotNotify(
                                cursor.getInt(cursor.getColumnIndex(BATTERY_DRAIN_DO_NOT_NOTIFY))
                                        != 0);
                        entry.setMemoryLowDoNotNotify(
                                cursor.getInt(cursor.getColumnIndex(MEMORY_LOW_DO_NOT_NOTIFY))
                                        != 0);
                        entry.setDrainFgEventCount(
                                cursor.getInt(cursor.getColumnIndex(BATTERY_DRAIN_FG_EVENT_COUNT)));
                        entry.setDrainBgEventCount(
                                cursor.getInt(cursor.getColumnIndex(BATTERY_DRAIN_BG_EVENT_COUNT)));
                        entry.setMemoryLowEventCount(
                                cursor.getInt(cursor.getColumnIndex(MEMORY_LOW_EVENT_COUNT)));
                        entry.setDrainNotifyTimestamp(
                                cursor.getLong(cursor.getColumnIndex(BATTERY_DRAIN_NOTIFY_TIMESTAMP)));
                        entry.setMemoryLowNotifyTimestamp(
                                cursor.getLong(cursor.getColumnIndex(MEMORY_LOW_NOTIFY_TIMESTAMP)));
                    }
                }
            }
        }
        return entry;
    }

    /**
     * Upserts the whole row: package_name is the primary key, so REPLACE removes any existing row
     * for the package and writes all eleven columns from the entry. A null entry or package name
     * is ignored.
     */
    public void insertNotificationEntry(AppNotifyEntry entry) {
        if (entry == null || entry.getPackageName() == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction(); // transaction open
        ContentValues cv;
        try {
            cv = new ContentValues();
            cv.put(PACKAGE_NAME, entry.getPackageName());
            cv.put(BATTERY_DRAIN_FG_NOTIFY_ID, entry.getDrainForegroundId());
            cv.put(BATTERY_DRAIN_BG_NOTIFY_ID, entry.getDrainBackgroundId());
            cv.put(MEMORY_LOW_NOTIFY_ID, entry.getMemoryLowId());
            // Booleans are written as 1 or 0, the form getNotificationEntry converts back with !=
            // 0.
            cv.put(BATTERY_DRAIN_DO_NOT_NOTIFY, entry.isDrainDoNotNotify() ? 1 : 0);
            cv.put(MEMORY_LOW_DO_NOT_NOTIFY, entry.isMemoryLowDoNotNotify() ? 1 : 0);
            cv.put(BATTERY_DRAIN_FG_EVENT_COUNT, entry.getDrainFgEventCount());
            cv.put(BATTERY_DRAIN_BG_EVENT_COUNT, entry.getDrainBgEventCount());
            cv.put(MEMORY_LOW_EVENT_COUNT, entry.getMemoryLowEventCount());
            cv.put(BATTERY_DRAIN_NOTIFY_TIMESTAMP,entry.getDrainTimestamp());
            cv.put(MEMORY_LOW_NOTIFY_TIMESTAMP, entry.getMemoryLowTimestamp());

            db.insertWithOnConflict(NOTIFICATION_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful(); // commit transaction
        } finally {
            db.endTransaction();
        }
    }

    /** Inserts any number of charging events in a single transaction. */
    public void insertChargingEvents(ChargingEvent... readings) {
        // As in insertBatteryEvents, a null or empty array is a no-op. REPLACE on
        // charging_event_id overwrites a stored event that has the same id.
        if (readings != null && readings.length != 0) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction(); // transaction open
            try {
                for (ChargingEvent reading : readings) {
                    ContentValues cv = new ContentValues();
                    cv.put(CHARGING_EVENT_ID, reading.getId());
                    cv.put(TIMESTAMP, reading.getTimestamp());
                    cv.put(EVENT_TYPE, reading.type);
                    cv.put(MAX_CHARGER_CURRENT, reading.maxCurrent);
                    cv.put(BATTERY_LEVEL, reading.level);

                    db.insertWithOnConflict(CHARGING_HISTORY_TABLE, null, cv,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful(); // commit transaction
            }finally {
                db.endTransaction();
            }
        }
    }

    /** Inserts any number of app recommendations in a single transaction. */
    public void insertAppRecommendations(AppRecommendation... recommendations) {
        // Replaces only on recommendation_id. Package and user are not a key, so two
        // recommendations for the same package and user with different ids are both kept.
        if (recommendations != null && recommendations.length != 0) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction(); // transaction open
            try {
                for (AppRecommendation recommendation : recommendations) {
                    ContentValues cv = new ContentValues();
                    cv.put(APP_RECOMMENDATION_ID, recommendation.getId());
                    cv.put(TIMESTAMP, recommendation.getTimestamp());
                    cv.put(RECOMMENDATION_TYPE, recommendation.type);
                    cv.put(PACKAGE_NAME, recommendation.packageName);
                    cv.put(USER_ID, recommendation.userId);

                    db.insertWithOnConflict(APP_RECOMMENDATIONS_TABLE, null, cv,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful(); // commit transaction
            }finally {
                db.endTransaction();
            }
        }
    }

    /**
     * The id is concatenated into the where clause. A null event throws NullPointerException
     * inside the try, and finally ends the transaction without committing. Deleting an id that is
     * not stored removes nothing and is no error.
     */
    public void delete(ChargingEvent event) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(CHARGING_HISTORY_TABLE, CHARGING_EVENT_ID + "=" + event.getId(), null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the one battery_history row whose id matches the event, under the same rules as the
     * charging delete.
     */
    public void delete(BatteryLevelEvent event) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(BATTERY_HISTORY_TABLE, BATTERY_EVENT_ID + "=" + event.getId(), null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The cutoff is inclusive: with ts 1000, a row stamped exactly 1000 is also removed, whereas
     * tsEnd is exclusive in readBatteryHistoryBetween.
     */
    public void deleteBatteryEventsPriorTo(long ts) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(BATTERY_HISTORY_TABLE, TIMESTAMP + "<=" + ts, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Uses the same inclusive cutoff on charging_history; all rows at or before ts are removed in
     * one statement.
     */
    public void deleteChargingEventsPriorTo(long ts) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(CHARGING_HISTORY_TABLE, TIMESTAMP + "<=" + ts, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Uses the same inclusive cutoff on app_recommendations, whatever the user or package.
     */
    public void deleteAppRecommendationsPriorTo(long ts) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(APP_RECOMMENDATIONS_TABLE, TIMESTAMP + "<=" + ts, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the single recommendation whose recommendation_id equals the given object's id,
     * which is concatenated into the where clause.
     */
    public void delete(AppRecommendation recommendation) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(APP_RECOMMENDATIONS_TABLE, APP_RECOMMENDATION_ID + "=" + recommendation.getId(),
                    null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Both package and user must match, and the user id is bound as its decimal string, so userId
     * 10 binds "10". Rows for the same package under other users are kept.
     */
    public void deleteAppRecommendations(String packageName, long userId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = PACKAGE_NAME + "=? AND " + USER_ID + "=?";
            String[] whereArgs = {packageName, String.valueOf(userId)};
            db.delete(APP_RECOMMENDATIONS_TABLE, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}
