package data;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.log.TraceLog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * open must succeed before any query, because database is null until then.
 */
public class NotiboxDatabase {

    private SQLiteDatabase database;
    private NotiboxDatabaseHelper dbHelper;
    private Context context;


    public NotiboxDatabase(Context context) {
        this.context = context;
    }

    /**
     * The helper is a shared singleton, so this closes it for every NotiboxDatabase instance.
     */
    public void close() {
        TraceLog.verbose("NOTIBOXDBSACTIONS","[" + getClass().getName() + "] Close()");
        dbHelper.close();
    }

    /**
     * Returns false instead of throwing on failure, and the cause is logged.
     */
    public boolean open() {
        try {
            dbHelper = NotiboxDatabaseHelper.getInstance(context);
            this.database = dbHelper.getWritableDatabase();
            TraceLog.verbose("NOTIBOXDBSACTIONS","[" + getClass().getName() + "] Open()");
            return true;
        } catch (Throwable e) {
            TraceLog.debugWithCause("NOTIBOXDBSACTIONS", "Open Failed", e);
            return false;
        }
    }

    /**
     * Returns 0 both when no row matched and when the delete failed.
     */
    public int deleteByStatusId(int messageStatusId) {
        int deleted=0;
        synchronized (NOTIBOX_DB_LOCK) {
            try {
                deleted = database.delete(NotiboxDatabaseHelper.DB_TABLE_NAME, NotiboxDatabaseHelper.COL_MASSAGE_STATUS_ID + "=" + messageStatusId, null);
            } catch (Throwable e) {
                TraceLog.debugWithCause("NOTIBOXDBSACTIONS", "", e);
            }
        }

        return deleted;
    }

    /**
     * Returns rows newest first by created time. Rows with a null id are skipped. On error,
     * whatever was read so far is returned.
     */
    public ArrayList<NotiboxMessage> getAllMessages(String username) {
        TraceLog.verbose("NOTIBOXDBSACTIONS", "[" + getClass().getName() + "] getAllCachedPushMessages() -> Query the database for all messages");

        ArrayList<NotiboxMessage> allPushMessageList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = database.query(true,
                    NotiboxDatabaseHelper.DB_TABLE_NAME,
                    null, //columns
                    null, //selection
                    null, //selectionArgs
                    null, //groupBy
                    null, //having
                    NotiboxDatabaseHelper.COL_CREATED + " desc", //orderBy
                    null //limit
            );

            int count = 0;
            if (cursor != null && cursor.moveToFirst()) {

                int idColIdx = cursor.getColumnIndex(NotiboxDatabaseHelper.COL_ID);
                int messageStatusIdColIdx = cursor.getColumnIndex(NotiboxDatabaseHelper.COL_MASSAGE_STATUS_ID);
                int createdColIdx = cursor.getColumnIndex(NotiboxDatabaseHelper.COL_CREATED);
                int receivedColIdx = cursor.getColumnIndex(NotiboxDatabaseHelper.COL_RECEIVED);
                int messageContentColIdx = cursor.getColumnIndex(NotiboxDatabaseHelper.COL_CONTENT);
                int statusColIdx = cursor.getColumnIndex(NotiboxDatabaseHelper.COL_STATUS);
                int userNameIndx = cursor.getColumnIndex(NotiboxDatabaseHelper.COL_LC_USERNAME);

                do {
                    String usernameStr = cursor.getString(userNameIndx);

                    if (!cursor.isNull(idColIdx)) {
                        NotiboxMessage message = new NotiboxMessage(
                                cursor.getLong(createdColIdx),
                                cursor.getInt(messageStatusIdColIdx),
                                cursor.getString(messageContentColIdx),
                                cursor.getLong(receivedColIdx),
                                cursor.getInt(statusColIdx),
                                cursor.getString(userNameIndx)
                        );
                        allPushMessageList.add(message);
                        count++;
                    }
                } while (cursor.moveToNext());
            }

            TraceLog.verbose("NOTIBOXDBSACTIONS", "[" + getClass().getName() + "] getAllCachedPushMessages() -> Found: " + count + " messages in database (local)");

        } catch (Throwable e) {
            TraceLog.debugWithCause("NOTIBOXDBSACTIONS", "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return allPushMessageList;
    }

    /**
     * Counts rows whose status is New or Unread. Returns 0 if the query fails.
     */
    public int getUnreadCount(String username) {
        int nrOfUnreadMessages = 0;
        synchronized (NOTIBOX_DB_LOCK) {
            TraceLog.verbose("NOTIBOXDBSACTIONS", "[" + getClass().getName() + "] getNrOfUnreadPushMessages() -> Query the database for all unread messages");

            Cursor cursor = null;
            try {
                String whereCondition = NotiboxDatabaseHelper.COL_STATUS + " in (" + IUserAccount.OutboxStatus.New.getId() + "," + IUserAccount.OutboxStatus.Unread.getId() + ")";
                cursor = database.query(true,
                        NotiboxDatabaseHelper.DB_TABLE_NAME,
                        null, //columns
                        whereCondition, //selection
                        null, //selectionArgs
                        null, //groupBy
                        null, //having
                        NotiboxDatabaseHelper.COL_CREATED + " desc", //orderBy
                        null //limit
                );

                nrOfUnreadMessages = cursor.getCount();

                TraceLog.verbose("NOTIBOXDBSACTIONS", "[" + getClass().getName() + "] getNrOfUnreadPushMessages() -> Found: " + nrOfUnreadMessages + " messages in database (local)");

            } catch (Throwable e) {
                TraceLog.debugWithCause("NOTIBOXDBSACTIONS", "[" + getClass().getName() + "] getNrOfUnreadPushMessages() -> Error: ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return nrOfUnreadMessages;
    }

    /**
     * The duplicate check and the insert share one lock, so two inserts with the same status id
     * through these methods cannot both pass the check.
     */
    public long insertMessage(NotiboxMessage message) {
        long id;
        synchronized (NOTIBOX_DB_LOCK) {
            if (!isDuplicate(message.m_MessageSatusID)) {
                TraceLog.verbose("NOTIBOXDBSACTIONS", "[" + getClass().getName() + "] insertPushMessage() -> messageStatusId: " + message.m_MessageSatusID + ", status: " + message.m_OutboxStatus);

                long now = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                values.put(NotiboxDatabaseHelper.COL_MASSAGE_STATUS_ID, message.m_MessageSatusID);
                values.put(NotiboxDatabaseHelper.COL_CREATED, message.m_MessageStatusCreatedTimestamp);
                // received is the local time of storing, while created comes from the message
                // itself.
                values.put(NotiboxDatabaseHelper.COL_RECEIVED, now);
                values.put(NotiboxDatabaseHelper.COL_CONTENT, message.m_MessageContent);
                values.put(NotiboxDatabaseHelper.COL_STATUS, message.m_OutboxStatus);
                values.put(NotiboxDatabaseHelper.COL_LC_USERNAME, message.m_Username);

                // SQLiteDatabase.insert returns -1 on failure. Together with the -2 below, a
                // negative result means nothing was stored.
                id = database.insert(NotiboxDatabaseHelper.DB_TABLE_NAME, null, values);
            } else {
                id = -2;
            }
        }
        return id;
    }

    /**
     * Unlike the other methods, this lets query exceptions reach the caller. It returns true when
     * at least one row has this status id.
     */
    public boolean isDuplicate(int messageStatusId) {
        TraceLog.verbose("NOTIBOXDBSACTIONS", "[" + getClass().getName() + "] isDuplicate() -> Query the database for duplicated message");

        Cursor cursor = null;
        try {
            // Locale.US keeps the bound digits ASCII whatever the default locale is. For example,
            // 42 is bound as "42".
            cursor = database.rawQuery("select count(*) from " + NotiboxDatabaseHelper.DB_TABLE_NAME + " where " + NotiboxDatabaseHelper.COL_MASSAGE_STATUS_ID + " = ?", new String[]{String.format(Locale.US, "%d", messageStatusId)});
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    TraceLog.verbose("NOTIBOXDBSACTIONS", "[isDuplicate] -> messageStatusId: " + messageStatusId + ", count: " + count + " -> " + "TRUE");
                    return true;
                }
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Updates every row with the message's status id and returns how many changed. Exceptions
     * reach the caller.
     */
    public int updateStatus(NotiboxMessage message, IUserAccount.OutboxStatus newStatus) {

        int numberOfRowsAffected = 0;
        synchronized (NOTIBOX_DB_LOCK) {
            ContentValues values = new ContentValues();
            values.put(NotiboxDatabaseHelper.COL_STATUS, newStatus.getId());

            numberOfRowsAffected = this.database.update(
                    NotiboxDatabaseHelper.DB_TABLE_NAME,
                    values,
                    NotiboxDatabaseHelper.COL_MASSAGE_STATUS_ID + "=" + message.m_MessageSatusID,
                    null
            );
        }
        return numberOfRowsAffected;
    }


    /**
     * Because this is a string literal, every instance locks the same interned object.
     */
    private Object NOTIBOX_DB_LOCK = "notibox_database";
}
