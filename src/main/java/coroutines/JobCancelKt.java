package coroutines;

import java.util.concurrent.CancellationException;

import jobs.Job;

public final class JobCancelKt {
    public static final void cancel(Job job, CancellationException exception) {
        // Passes the job and exception through unchanged to JobCancellation.cancel.
        JobCancellation.cancel(job, exception);
    }
}
