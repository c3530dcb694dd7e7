package coroutines;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public final class JobCancelKt {
    public static final void cancel(Job job, CancellationException exception) {
        // Passes the job and exception through unchanged to JobKt.cancel.
        JobKt.cancel(job, exception);
    }
}
