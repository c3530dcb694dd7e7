/*
 * Queues message-box database work for one context and reports results to one NotiboxListener.
 * Each public method wraps its arguments in a task and hands it to a single-thread executor, so
 * callers never block. Each task then holds the shared lock, opens a fresh NotiboxDatabase, runs
 * one query and reports to the listener on the worker thread, not the caller's.
 */
package app.comms;

import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;

import app.contacts2.NotiboxListener;
import app.log.TraceLog;
import data.NotiboxDatabase;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs every database operation on one worker thread, in the order they are asked for, so a count
 * asked for after an insert or update sees it.
 */
@SuppressWarnings("FieldCanBeLocal")
public class NotiboxWriter {

    private NotiboxListener callback;
    private Context context;

    /**
     * Every task holds this lock for its whole database session, so no two tasks touch the
     * database at the same time.
     */
    private final Object lock = new Object();
    /**
     * A single thread runs the queued tasks one at a time, and listener callbacks arrive on this
     * thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Initializes a new instance of the {@link NotiboxWriter} class.
     *
     * @param context  The current application context.
     * @param callback The {@link NotiboxListener} that will receive the result.
     */
    public NotiboxWriter(Context context, NotiboxListener callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Deletes a {@link NotiboxMessage}.
     *
     * @param message The {@link NotiboxMessage} that should be deleted.
     */
    public void deleteMessage(NotiboxMessage message) {
        worker.execute(new DeleteTask(this.context, this.callback, message));
    }

    /**
     * Loads a collection of {@link NotiboxMessage}s using the specified query.
     *
     * @param query The query used to load the {@link NotiboxMessage}s.
     */
    public void loadMessages(String query) {
        worker.execute(new LoadTask(this.context, this.callback, query));
    }

    /**
     * Loads the number of {@link NotiboxMessage}s using the specified query.
     *
     * @param query The query counts the number of {@link NotiboxMessage}s.
     */
    public void countMessages(String query) {
        worker.execute(new CountTask(this.context, this.callback, query));
    }

    /**
     * Inserts a new {@link NotiboxMessage}.
     *
     * @param message The {@link NotiboxMessage} that should be inserted.
     */
    public void insertMessage(NotiboxMessage message) {
        worker.execute(new InsertTask(this.context, this.callback, message));
    }

    /**
     * Updates a {@link NotiboxMessage}.
     *
     * @param message The {@link NotiboxMessage} that should be updated.
     * @param status  The new {@link IUserAccount.OutboxStatus} of the message.
     */
    public void updateMessage(NotiboxMessage message, IUserAccount.OutboxStatus status) {
        worker.execute(new UpdateTask(this.context, this.callback, message, status));
    }

    /**
     * Reports the unread count for the query through onMessageCountChanged.
     */
    private class CountTask implements Runnable {

        String query;
        NotiboxListener callback;
        private Context context;

        public CountTask(Context context, NotiboxListener callback, String query) {
            this.context = context;
            this.callback = callback;
            this.query = query;
        }

        @Override
        public void run() {
            synchronized ((NotiboxWriter.this.lock)) {
                NotiboxDatabase db = new NotiboxDatabase(this.context);

                if (db.open()) {
                    int count;

                    count = db.getUnreadCount(this.query);

                    // The listener is called before close, so it runs while the database is still
                    // open.
                    this.callback.onMessageCountChanged(count);
                    db.close();
                } else {
                    // A failed open is reported as a count of 0, so the listener cannot tell an
                    // empty box from a failed open.
                    this.callback.onMessageCountChanged(0);
                }
            }
        }
    }

    private class LoadTask implements Runnable {

        String query;
        NotiboxListener callback;

        private Context context;

        public LoadTask(Context context, NotiboxListener callback, String query) {
            this.context = context;
            this.callback = callback;
            this.query = query;
        }

        @Override
        public void run() {
            synchronized ((NotiboxWriter.this.lock)) {
                NotiboxDatabase db = new NotiboxDatabase(this.context);

                if (db.open()) {
                    ArrayList<NotiboxMessage> messages;

                    messages = db.getAllMessages(this.query);

                    this.callback.onMessagesLoaded(messages);
                    db.close();
                } else {
                    // A failed open is reported as a null list, so listeners must handle null
                    // here.
                    this.callback.onMessagesLoaded(null);
                }
            }
        }
    }

    /**
     * Deletes by status ID and reports how many rows were removed through onUnreadChanged.
     */
    private class DeleteTask implements Runnable {

        NotiboxListener callback;
        int messageStatusId;

        private Context context;

        public DeleteTask(Context context, NotiboxListener callback, NotiboxMessage message) {
            this.context = context;
            this.callback = callback;
            // Only the status ID is copied at construction, so later changes to the message object
            // don't affect which rows are deleted. A null message throws here, on the caller's
            // thread.
            this.messageStatusId = message.m_MessageSatusID;
        }

        @Override
        public void run() {
            synchronized ((NotiboxWriter.this.lock)) {
                NotiboxDatabase db = new NotiboxDatabase(this.context);

                if (db.open()) {
                    try {
                        int affected = 0;
                        // The number of deleted rows goes to onUnreadChanged. Any exception,
                        // including one thrown by the listener, is logged and reported as 0, and
                        // finally closes the database either way.
                        affected = db.deleteByStatusId(this.messageStatusId);

                        this.callback.onUnreadChanged(affected);
                    } catch (Throwable t) {
                        TraceLog.verboseWithCause("NOTIBOXSTORAGE", "DeletePushMessage -> Exception: ", t);
                        this.callback.onUnreadChanged(0);
                    } finally {
                        db.close();
                    }
                } else {
                    this.callback.onUnreadChanged(0);
                }
            }
        }
    }

    /**
     * Writes the new outbox status and reports success through onSyncStateChanged.
     */
    private class UpdateTask implements Runnable {

        NotiboxMessage message;
        NotiboxListener callback;

        IUserAccount.OutboxStatus status;

        private Context context;

        public UpdateTask(Context context, NotiboxListener callback, NotiboxMessage message, IUserAccount.OutboxStatus status) {
            this.context = context;
            this.message = message;
            this.callback = callback;
            this.status = status;
        }

        @Override
        public void run() {
            synchronized ((NotiboxWriter.this.lock)) {
                // A negative status ID is reported as failure before the database is even opened.
                if (this.message.m_MessageSatusID < 0) {
                    this.callback.onSyncStateChanged(false);
                    return;
                }

                NotiboxDatabase db = new NotiboxDatabase(this.context);

                if (db.open()) {
                    try {
                        int affected = 0;
                        affected = db.updateStatus(this.message, this.status);

                        // Success means exactly one row changed, so 0 rows, or 2 rows sharing the
                        // status ID, both report false.
                        this.callback.onSyncStateChanged((affected == 1));
                    } catch (Throwable t) {
                        TraceLog.verboseWithCause("NOTIBOXSTORAGE", "UpdatePushMessage -> Exception: ", t);
                        this.callback.onSyncStateChanged(false);
                    } finally {
                        db.close();
                    }
                } else {
                    this.callback.onSyncStateChanged(false);
                }
            }
        }
    }

    private class InsertTask implements Runnable {

        NotiboxMessage message;
        NotiboxListener callback;

        private Context context;

        public InsertTask(Context context, NotiboxListener callback, NotiboxMessage message) {
            this.context = context;
            this.message = message;
            this.callback = callback;
        }

        @Override
        public void run() {
            synchronized ((NotiboxWriter.this.lock)) {
                try {
                    NotiboxDatabase db = new NotiboxDatabase(this.context);

                    if (db.open()) {
                        // Any ID above -1 counts as inserted, while -1 reports failure to the
                        // listener.
                        long id = db.insertMessage(this.message);
                        this.callback.onMessageChanged(message, (id > -1));
                    } else {
                        // Unlike the other tasks, a failed open only logs and never calls the
                        // listener, so no result arrives for this insert.
                        TraceLog.verbose("NOTIBOXSTORAGE", "Unable to open Database");
                    }

                    // close runs after the open check whether or not open succeeded.
                    db.close();
                } catch (Throwable t) {
                    // Any exception, from the database or from the listener, is only logged, and
                    // the listener gets no result.
                    TraceLog.verboseWithCause("NOTIBOXSTORAGE", "InsertPushMessage -> Exception: ", t);
                }
            }
        }
    }
}
