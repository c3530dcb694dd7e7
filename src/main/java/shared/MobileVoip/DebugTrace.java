package shared.MobileVoip;

import GarleLin.CLock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.log.TraceGuard;
import app.log.TraceLog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Persistent debug event log. Events from any thread are queued, passed to listeners, and written
 * to SQLite by one worker thread. Access goes through the static instance.
 */
public class DebugTrace {
    /**
     * Codes are stored in the type column. Changing one changes how stored rows read back.
     */
    public enum LogCategory {
        Application(0),        /** Generic Application logs */
        Connectivity(1),    /** Internet connectivity */
        Phone(2),            /** Phone/IME events */
        User(3),            /** User specific actions or settings*/
        Creation(4),        /** Create account logs */
        VoipOut(5),            /** Outgoing voip call */
        P2P(6),                /** P2P calls **/
        C2DM(7),            /** C2DM notifications */
        VCCB(8),            /** Trace from VoipCoreCodeBase **/
        Unspecified(404);    /** Unknown */

        private final int code;

        LogCategory(int code) {
            this.code = code;
        }

        /**
         * Any unknown code, including 404, maps to Unspecified.
         */
        public static LogCategory fromCode(int code) {
            switch (code) {
                case 0:
                    return Application;
                case 1:
                    return Connectivity;
                case 2:
                    return Phone;
                case 3:
                    return User;
                case 4:
                    return Creation;
                case 5:
                    return VoipOut;
                case 6:
                    return P2P;
                case 7:
                    return C2DM;
                case 8:
                    return VCCB;
                default:
                    return Unspecified;
            }
        }

        /**
         * Unspecified (404) falls to the default "???".
         */
        public String getLabel() {
            switch (code) {
                default:
                    return "???";
                case 0:
                    return "APP";
                case 1:
                    return "CON";
                case 2:
                    return "PHN";
                case 3:
                    return "USR";
                case 4:
                    return "CRT";
                case 5:
                    return "VOP";
                case 6:
                    return "P2P";
                case 7:
                    return "C2D";
                case 8:
                    return "VCB";
            }
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * A basic content record entry from the database.
     */
    public class EventRecord {
        /**
         * -1 marks a record not read from the database.
         */
        public int id;
        public Date time;
        public LogCategory type;
        public String info;

        public EventRecord(LogCategory type, String info) {
            set(-1, new Date(), type, info);
        }

        private void set(int id, Date time, LogCategory type, String info) {
            this.id = id;
            this.time = time;
            this.type = type;
            this.info = info;
        }

        /**
         * Used when reading rows back. Unknown type codes become Unspecified.
         */
        public EventRecord(int id, Date time, int type, String info) {
            set(id, time, LogCategory.fromCode(type), info);
        }

        public EventRecord(Date time, int type, String info) {
            set(-1, time, LogCategory.fromCode(type), info);
        }
    }

    /**
     * Events are posted to the worker from arbitrary threads and queued
     * here. A helper thread pops them off the queue and writes them into
     * the persistent database store.
     */
    private class EventWriter implements Runnable {
        /**
         * This is the list containing the enqueued entries
         */
        private LinkedBlockingQueue<EventRecord> queue = new LinkedBlockingQueue<EventRecord>();

        /**
         * Starts true so items can queue before the thread runs. It becomes false after the stop
         * marker or a failure, and enqueue then drops items.
         */
        private boolean running = true;

        /**
         * This is a stub entry which will effectively cause dispatch to quit.
         * Posting this
         * entry into the list is called at exit.
         */
        public final EventRecord stopMarker = new EventRecord(null, 0, null);

        /**
         * Put an item into the queue
         *
         * @param item
         */
        public void enqueue(EventRecord item) {
            // Null items, and items after the worker has ended, are dropped silently.
            if (item != null && running)
                queue.add(item);
        }

        /**
         * Causes the dispatch thread to gracefully self-terminate on the
         * next cycle
         */
        public void stop() {
            // run compares the marker by identity. Everything queued before it is processed first.
            queue.add(stopMarker);
        }

        @Override
        public void run() {
            SQLiteDatabase db = null;
            try {
                // The database is opened once for the worker's lifetime and closed in finally,
                // however the loop exits.
                db = openDatabase();
                running = true;
                int counter = 0;
                while (running) {
                    // Blocks until an entry is available.
                    EventRecord entry = queue.take();
                    if (entry == stopMarker) {
                        running = false;
                    } else {

                        CLock.getInstance().myLock();
                        try {
                            TraceGuard.logFormatted(this,"run - %s, %s, %s", DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(entry.time), entry.type, entry.info);
                        } finally {
                            CLock.getInstance().myUnlock();
                        }

                        // Make sure no other threads try to modify the
                        // list
                        // while this thread is active
                        LogListener[] array = snapshotListeners();

                        // Pass this entry to all connected listeners
                        for (LogListener listener : array) {
                            // Listeners run on this thread before the insert. An exception from
                            // one ends the worker through the catch below.
                            listener.onEntryAdded(entry);
                        }

                        // Post the entry to the database
                        ContentValues values = new ContentValues();
                        // Stored as milliseconds since the epoch.
                        values.put("whn", entry.time.getTime());
                        values.put("type", entry.type.getCode());
                        values.put("info", entry.info);

                        // insert returns -1 on failure. The prune below then deletes rowid < -101,
                        // which is nothing.
                        long rowId = db.insert(tableName, null, values);
                        counter++;
                        // Prunes after every 51 inserts and keeps about the last 101 rows. For
                        // example, rowId 500 deletes rowid < 400 and leaves 400..500. Between
                        // prunes the table grows by up to 51 rows.
                        if(counter > 50) {
                            counter = 0;
                            long oldLog = rowId-100;
                            int nbElements = db.delete(tableName, "rowid < " + Long.toString(oldLog), null);

                            CLock.getInstance().myLock();
                            try {
                                TraceGuard.logFormatted(this,"run - deleting %d logs old than %d", nbElements, oldLog);
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure, including opening the database, ends the worker for good. Later
                // enqueue calls then drop their items.
                TraceLog.debugWithCause("MobileVoip", "", t);
                running = false;
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Singleton instance of the datadase handler
     */
    public static final DebugTrace instance = new DebugTrace();

    // =========================================================================
    // Listener
    public interface LogListener {
        public void onEntryAdded(EventRecord entry);
    }

    /**
     * The worker is responsible for queueing incoming events and dispatching
     * them in a background thread to the database.
     */
    private EventWriter worker = new EventWriter();

    /**
     * The dispatcher thread which handles pushing events into the database.
     */
    private Thread thread = null;

    private Context context;

    // =========================================================================
    // Consants
    /**
     * The name of the database file, including extension
     */
    private final String dbName = "scydoDbs";

    /**
     * The name of the table within the database.
     */
    private final String tableName = "events";

    /**
     * List of listeners currently waiting for event updates
     */
    private final ArrayList<LogListener> listeners = new ArrayList<LogListener>();

    /**
     * Copying under the lock lets listeners be added or removed while the worker iterates over the
     * copy.
     */
    private LogListener[] snapshotListeners() {
        // Make sure no other threads try to modify the list
        // while this thread is active
        synchronized (listeners) {
            LogListener[] array = new LogListener[listeners.size()];
            listeners.toArray(array);
            return array;
        }
    }

    private SQLiteDatabase openDatabase() {
        // Uses the context set by start. Before start this throws, and the callers' catch blocks
        // handle it.
        return context.openOrCreateDatabase(
                dbName,
                SQLiteDatabase.CREATE_IF_NECESSARY,
                null);
    }

    // =========================================================================
    // Methods
    /**
     * This will schedule the entry to be written into the database by the
     * worker thread, which passes it to the registered listeners before
     * writing it. Entries are dropped while the worker thread is not started.
     *
     * @param entry <b>Non Zero</b> the entry to add
     */
    public void enqueue(EventRecord entry) {
        // Entries are dropped before start and after stop.
        if (thread != null)
            worker.enqueue(entry);
    }

    public void addEvent(LogCategory category, String message) {
        TraceLog.verbose("EVENTDBS", "[EventDbs::Add] info: " + message);
        EventRecord r = new EventRecord(category, message);
        enqueue(r);
    }

    public void addListener(LogListener listener) {
        synchronized (this.listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Returns a snapshot of recent event records from the database. This call
     * may block the calling thread for some time, so it's advisable not to
     * use it
     * on the main UI thread.
     *
     * @param nrEvents <b>Unsigned Non Zero</b> the number of events to load,
     *                 starting with the most recently added one in the database.
     * @return a list of events with max length of nrEvents, or null if loading failed.
     */
    public ArrayList<EventRecord> loadRecent(int nrEvents) {
        ArrayList<EventRecord> events = new ArrayList<EventRecord>();
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            Cursor c = null;

            // The table argument carries ORDER BY and LIMIT because every other clause is null.
            // For example, nrEvents 200 gives "events ORDER BY id desc LIMIT 200;", newest first.
            c = db.query(tableName + " ORDER BY id desc LIMIT " + Integer.toString(nrEvents) + ";", null, null, null, null, null, null);

            int id = c.getColumnIndex("id");
            int time = c.getColumnIndex("whn");
            int type = c.getColumnIndex("type");
            int info = c.getColumnIndex("info");

            if (c.moveToFirst()) {
                do {
                    EventRecord r = new EventRecord(c.getInt(id), new Date(c.getLong(time)), c.getInt(type), c.getString(info));
                    events.add(r);
                } while (c.moveToNext());
            }
            c.close();

        } catch (Throwable t) {
            TraceLog.debugWithCause("MobileVoip", "", t);
            // Failure returns null, not an empty list.
            events = null;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return events;
    }

    public void removeListener(LogListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Starts the worker thread and creates the internal storage structure in
     * the database.
     */
    public void start(Context context) {
        // Only the first call, or the first after stop, takes effect. The context is kept for
        // every later database open.
        if (thread == null) {
            this.context = context;
            SQLiteDatabase db = null;
            try {
                db = openDatabase();
                String sqlCreate = "CREATE TABLE IF NOT EXISTS "
                        + "events ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "whn TIMESTAMP, "
                        + "type INTEGER, "
                        + "info VARCHAR "
                        + ");";
                // A failure here is only logged. The thread still starts, and its first insert
                // failure ends it.
                db.execSQL(sqlCreate);
            } catch (Throwable t) {
                TraceLog.debugWithCause("MobileVoip", "", t);
            } finally {
                try {
                    if (db != null) {
                        db.close();
                    }
                } catch (Throwable t) {
                    TraceLog.debugWithCause("MobileVoip", "", t);
                }
            }

            worker = new EventWriter();
            thread = new Thread(worker);
            thread.start();
        }
    }

    public void stop() {
        // Entries already queued are written before the marker is reached. Clearing thread makes
        // enqueue drop new entries at once. This does not wait for the worker.
        worker.stop();
        thread = null;
    }

}
