/*
 * Runs update checks through JobScheduler. schedule() registers an hourly persisted job and, when
 * a check is due, a one-shot job with backoff. Each run goes to a single worker thread, which
 * restores the cache and calls UpdateManager.refresh, then posts back to the main thread to
 * finish. The work map pairs each job id with a flag that is both the cancel signal and refresh's
 * owner token, so a stopped run cannot cancel or finish the run that replaced it.
 */
package dev.aldefen.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Per-job owner prevents a stopped job from cancelling or finishing its replacement. */
public final class UpdateJobService extends JobService {
    private static final int PERIODIC = 2101, ON_OPEN = 2102;
    private static final long FLEX = 15L * 60L * 1000L;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, AtomicBoolean> work = new HashMap<>();
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        ComponentName component = new ComponentName(context, UpdateJobService.class);
        JobInfo current = scheduler.getPendingJob(PERIODIC);
        // Scheduling an existing id replaces the pending job, so the periodic job is re-registered
        // only when it is missing or its interval or flex of 900,000 ms no longer match.
        if (current == null || current.getIntervalMillis() != UpdateManager.INTERVAL
                || current.getFlexMillis() != FLEX)
            scheduler.schedule(new JobInfo.Builder(PERIODIC, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(UpdateManager.INTERVAL, FLEX).setPersisted(true).build());
        // When a run ends with jobFinished(params, true), the system retries after 60 s, then 120
        // s, 240 s and so on.
        if (UpdateManager.due(context) && scheduler.getPendingJob(ON_OPEN) == null)
            scheduler.schedule(new JobInfo.Builder(ON_OPEN, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(0).setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    }
    @Override public boolean onStartJob(JobParameters params) {
        AtomicBoolean cancelled = new AtomicBoolean();
        work.put(params.getJobId(), cancelled);
        worker.execute(() -> {
            UpdateManager.restore(this);
            // Periodic runs always refresh; one-shot runs refresh only while still due.
            boolean reschedule = !cancelled.get()
                    && (params.getJobId() == PERIODIC || UpdateManager.due(this)) && UpdateManager.refresh(this,
                    new SecretStore(this).bootstrap(), null, cancelled, cancelled);
            main.post(() -> {
                // A stop or newer start for this id removes or replaces the entry; the identity
                // check stops a stale run from finishing a job it no longer owns.
                if (work.get(params.getJobId()) == cancelled) {
                    work.remove(params.getJobId());
                    jobFinished(params, reschedule);
                }
            });
        });
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) {
        AtomicBoolean cancelled = work.remove(params.getJobId());
        if (cancelled != null) {
            cancelled.set(true);
            UpdateManager.cancel(cancelled);
        }
        // Returning true asks the system to reschedule the interrupted job.
        return true;
    }
    @Override public void onDestroy() {
        for (AtomicBoolean cancelled : work.values()) {
            cancelled.set(true);
            UpdateManager.cancel(cancelled);
        }
        work.clear();
        worker.shutdownNow();
        super.onDestroy();
    }
}
