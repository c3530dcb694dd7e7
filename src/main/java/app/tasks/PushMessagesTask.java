/*
 * Each execute runs on a new thread. run finds the largest created timestamp among the cached
 * messages and passes it, together with the package name, to the core's user account while the
 * core lock is held.
 */
package app.tasks;

import GarleLin.CLock;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.UserAccount;

import app.log.TraceLog;

import shared.MobileVoip.MobileApplication;

/**
 * Asks the core, on a worker thread, for the push messages the server holds for this app that
 * are newer than the newest one already cached. The messages come back through the core's notibox
 * callback.
 */
public class PushMessagesTask implements Runnable {
    private final MobileApplication application;

    public PushMessagesTask(MobileApplication application) {
        this.application = application;
    }

    public void execute() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        // With no cached messages the value stays 0, and the request asks from 0.
        long lastModified = 0;
        for (NotiboxMessage message : application.contactsHandler.getAllCachedPushMessages()) {
            lastModified = Math.max(lastModified, message.m_MessageStatusCreatedTimestamp);
        }

        TraceLog.verbose("PUSHMESSAGES", "Request new push messages since: " + lastModified);
        CLock.getInstance().myLock();
        try {
            UserAccount.getInstance().getNewPushMessages(application.getPackageName(), lastModified);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }
}
