/*
 * A launch step that starts the configured main activity in a new task on its first resume and
 * finishes itself on any later resume. The resume counter is static, so it outlives instances
 * until onDestroy resets it, which lets the next creation launch the main activity again.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.log.TraceGuard;
import app.log.TraceLog;

import shared.MobileVoip.MobileApplication;

public class EntryActivity extends Activity {

    public static EntryActivity instance = null;

    private static int resumeCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TraceLog.verbose("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
        super.onCreate(savedInstanceState);

        instance = this;

        TraceLog.debug("ACTIVITY", "1. Entry Activity = " + toString());
    }

    @Override
    protected void onDestroy() {
        TraceLog.debug("ACTIVITY", "4. Entry Activity = " + toString());
        TraceLog.verbose("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
        resumeCount = 0;
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        TraceLog.verbose("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
        TraceLog.debug("ACTIVITY", "2. Entry Activity = " + toString());
        // The first resume gives 1 and launches MobileApplication.mainActivityClass; returning to
        // this screen gives 2, and it finishes instead.
        resumeCount++;

        if (resumeCount > 1) {
            // Only the log call is made under the lock; finish runs after the lock is released.
            CLock.getInstance().myLock();
            try {
                TraceGuard.logFormatted(this, "onResume - FINISH after mResumed (" + Integer.toString(resumeCount) + ") > 1");
            }
            finally {
                CLock.getInstance().myUnlock();
            }
            finish();
        }
        else {
            Intent theIntent = new Intent(this, MobileApplication.mainActivityClass);
            theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(theIntent);
        }
        TraceLog.debug("ACTIVITY", "3. Entry Activity = " + toString());
        super.onResume();
    }

}
