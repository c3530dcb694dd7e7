/*
 * Defines and creates a private SQLite table for call records, used when the system call log
 * cannot be written or read. SQLiteOpenHelper calls onCreate on first open and onUpgrade when the
 * stored version is below DB_VERSION. The upgrade drops the table, so stored rows are lost
 * whenever the version rises.
 */
package app.calllog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallLogDbHelper extends SQLiteOpenHelper
{
    public static final String DB_NAME = "calllog_database";
    public static final int DB_VERSION = 2;
    public static final String TABLE_CALLLOG = "calllog_table";

    /**
     * The column names other than _id and raw_contact_id equal the CallLog.Calls column names
     * (number, date, type, name, duration, numberlabel, photo_id). That lets one ContentValues go
     * to either store and one reader parse either cursor.
     */
    public static final String KEY_ID = "_id";
	public static final String KEY_NAME = "name";
    public static final String KEY_NUMBER = "number";
	public static final String KEY_NUMBER_LABEL = "numberlabel";
    public static final String KEY_DURATION = "duration";
    /**
     * The value stored here is a contact photo id. The reader fetches it back through
     * CallLog.Calls.CACHED_PHOTO_ID, whose column name is the same.
     */
    public static final String KEY_CONTACT_ID = "photo_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_DATE = "date";
	public static final String KEY_RAW_CONTACT_ID = "raw_contact_id";

    public CallLogDbHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

	// Creating tables
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String CREATE_CALLLOG_TABLE = "CREATE TABLE " + TABLE_CALLLOG + " ("
		        + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, "
		        + KEY_NUMBER + " TEXT, "
				+ KEY_NUMBER_LABEL + " TEXT, "
                + KEY_DURATION + " LONG, "
                + KEY_CONTACT_ID + " INTEGER, "
                + KEY_TYPE + " INTEGER, "
                + KEY_DATE + " LONG, "
                + KEY_RAW_CONTACT_ID + " TEXT)";

		db.execSQL(CREATE_CALLLOG_TABLE);
    }

	// Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Rows are discarded rather than migrated; onCreate then rebuilds the current schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALLLOG);
        onCreate(db);
    }
}
