package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * STAND-IN for the phone's contacts provider (authority com.android.contacts) and call log provider
 * (authority call_log), which the host (Robolectric) does not have. Rows live in an in-memory SQLite
 * database per provider. Contacts are written the way apps write them: a raw contact (starred),
 * then data rows on it (StructuredName gives the display name, Phone the numbers); every raw contact
 * is its own contact. Read: contacts, contacts/#, contacts/#/photo, raw_contacts, data, data/phones,
 * data/phones/filter/&lt;text&gt; (name or number contains it). Raw contacts carry the account they belong
 * to; settings (per account) and aggregation_exceptions are kept, not applied. Calls: calls (insert, query, delete).
 * Changes are notified to observers. Tests call {@link #install()} before the app starts.
 */
public class PhoneProviders extends ContentProvider {
    private static final String DATA_VIEW = "SELECT d._id, d.raw_contact_id, d.raw_contact_id AS contact_id, d.mimetype,"
            + " d.data1, d.data2, d.data3, d.data15, r.starred,"
            + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '"
            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
            + " (SELECT p._id FROM data p WHERE p.raw_contact_id = d.raw_contact_id AND p.mimetype = '"
            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "') AS photo_id,"
            + " (SELECT 'content://com.android.contacts/contacts/' || p.raw_contact_id || '/photo' FROM data p"
            + " WHERE p.raw_contact_id = d.raw_contact_id AND p.mimetype = '"
            + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "') AS photo_uri"
            + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id";

    private SQLiteDatabase db;

    /** Registers both providers with the host's content resolver. */
    public static void install() {
        Robolectric.buildContentProvider(PhoneProviders.class).create(ContactsContract.AUTHORITY);
        Robolectric.buildContentProvider(PhoneProviders.class).create(CallLog.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER DEFAULT 0, account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER)");
        db.execSQL("CREATE TABLE agg_exceptions (type INTEGER, raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
        db.execSQL("CREATE VIEW view_data AS " + DATA_VIEW);
        db.execSQL("CREATE VIEW view_contacts AS SELECT r._id, r.starred, r._id AS name_raw_contact_id,"
                + " (SELECT display_name FROM view_data v WHERE v.raw_contact_id = r._id LIMIT 1) AS display_name,"
                + " (SELECT photo_id FROM view_data v WHERE v.raw_contact_id = r._id LIMIT 1) AS photo_id,"
                + " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts r");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER,"
                + " type INTEGER, new INTEGER DEFAULT 1, name TEXT, numbertype INTEGER, numberlabel TEXT, photo_id INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table;
        String where = null;
        String[] args = null;
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
            table = "calls";
        } else if (path.get(0).equals("contacts")) {
            if (path.size() > 2 && path.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
                table = "view_data";
                where = "contact_id = ? AND mimetype = ?";
                args = new String[]{path.get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
            } else {
                table = "view_contacts";
                if (path.size() > 1) {
                    where = "_id = ?";
                    args = new String[]{path.get(1)};
                }
            }
        } else if (path.get(0).equals("raw_contacts")) {
            // raw_contacts is answered from view_contacts, so it has no account_name or
            // account_type column and ignores an id in the path. Android's contacts provider
            // returns the raw_contacts rows themselves, and only one row for raw_contacts/#.
            table = "view_contacts";
        } else {
            // An id after data (data/#) is ignored here and every data row is returned, where
            // Android returns only that row.
            table = "view_data";
            if (path.size() > 1 && path.get(1).equals("phones")) {
                where = "mimetype = ?";
                args = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
                if (path.size() > 3) {
                    where += " AND (data1 LIKE ? OR display_name LIKE ?)";
                    args = new String[]{args[0], "%" + path.get(3) + "%", "%" + path.get(3) + "%"};
                }
            }
        }
        if (selection != null && !selection.isEmpty()) {
            where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
            args = concat(args, selectionArgs);
        } else if (where == null) {
            args = selectionArgs;
        }
        Cursor cursor = db.query(table, projection, where, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static String[] concat(String[] a, String[] b) {
        if (a == null) return b;
        if (b == null) return a;
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Inserts, updates and deletes ignore any id in the path and act only on what the selection
     * picks. A delete of raw_contacts/# with no selection therefore empties the whole table, where
     * Android limits it to that id.
     */
    private static String table(Uri uri) {
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) return "calls";
        String first = uri.getPathSegments().get(0);
        if (first.equals("settings")) return "settings";
        if (first.equals("aggregation_exceptions")) return "agg_exceptions";
        return first.equals("raw_contacts") ? "raw_contacts" : "data";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = db.delete(table(uri), selection, selectionArgs);
        if (deleted > 0) getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated = db.update(table(uri), values, selection, selectionArgs);
        if (updated > 0) getContext().getContentResolver().notifyChange(uri, null);
        return updated;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, where Android's contacts and call log providers
        // return the MIME type of the rows.
        return null;
    }
}
