/*
 * Defines one SQLite table, its column names and a shared helper per process. getInstance creates
 * the helper lazily under a lock. New databases get the full schema from onCreate. Databases older
 * than version 2 get only the username column added by onUpgrade, so both paths must end with the
 * same columns.
 */
package data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class NotiboxDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "notibox_database";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases with their stored
     * version.
     */
    private static final int DB_VERSION = 2;
    public static final String DB_TABLE_NAME = "notibox_table";

    public static final String COL_ID = BaseColumns._ID;
    /**
     * The column name is used exactly as spelled, so renaming it would break existing databases.
     */
    public static final String COL_MASSAGE_STATUS_ID = "massagestatusid";
    public static final String COL_CREATED = "created";
    public static final String COL_RECEIVED = "received";
    public static final String COL_CONTENT = "content";
    public static final String COL_STATUS = "status";
    public static final String COL_LC_USERNAME = "lc_username";

    /**
     * Shared by every caller; guarded by the synchronized getInstance.
     */
    private static NotiboxDatabaseHelper instance;

    private NotiboxDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * returns the ({@link NotiboxDatabaseHelper}) instance
     *
     * @param context a context whose application context is used on first creation
     * @return the ({@link NotiboxDatabaseHelper}) instance
     */
    public static synchronized NotiboxDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context outlives any Activity, so the singleton does not pin a
            // short-lived context.
            instance = new NotiboxDatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists yet and already includes the username column.
        db.execSQL(
                "CREATE TABLE " + DB_TABLE_NAME + " (" +
                        COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COL_MASSAGE_STATUS_ID + " INTEGER DEFAULT 0, " +
                        COL_CREATED + " LONG NOT NULL, " +
                        COL_RECEIVED + " LONG NOT NULL, " +
                        COL_CONTENT + " TEXT, " +
                        COL_STATUS + " INTEGER DEFAULT 0," +
                        COL_LC_USERNAME + " TEXT " +
                        ")");
    }

    /**
     * Steps are keyed on oldVersion, so a database created at version 1 gains the column once and
     * a version 2 database is left untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DB has been already exist so we need only to attach to that a new column
        if (oldVersion < 2) {
            // added the username column! for versions < 2
            db.execSQL("ALTER TABLE " + DB_TABLE_NAME + " ADD COLUMN " + COL_LC_USERNAME + " string;");
        }
    }
}
